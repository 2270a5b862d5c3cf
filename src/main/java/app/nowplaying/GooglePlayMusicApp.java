/*
 * Pairs one fixed player package name with the NowPlaying playback mode, unconditionally.
 */
package app.nowplaying;

public class GooglePlayMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.google.android.music";
    }
}
