/*
 * Pairs the platform's stock music package name with playback mode None.
 */
package app.nowplaying;

public class AndroidMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return "com.android.music";
    }
}
