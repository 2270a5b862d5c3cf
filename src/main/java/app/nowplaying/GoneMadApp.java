/*
 * Pairs one fixed player package name with the Static playback mode.
 */
package app.nowplaying;

public class GoneMadApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.Static;
    }

    @Override
    public String getPackageName() {
        return "gonemad.gmmp";
    }
}
