/*
 * Pairs one fixed video player package name with the NowPlaying playback mode.
 */
package app.nowplaying;

public class YouTubeApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.google.android.youtube";
    }
}
