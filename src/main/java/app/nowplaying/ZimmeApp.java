/*
 * Pairs one fixed player package name with playback mode None.
 */
package app.nowplaying;

public class ZimmeApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return "nc.zimme";
    }
}
