/*
 * Pairs one fixed player package name with the NowPlaying playback mode.
 */
package app.nowplaying;

public class HtcMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.htc.music";
    }
}
