/*
 * Pairs one fixed vendor player package name with playback mode None.
 */
package app.nowplaying;

public class SonyEricssonMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return "com.sonyericsson.music";
    }
}
