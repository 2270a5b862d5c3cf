/*
 * Gives one fixed player package the NowPlaying mode when DeviceCapabilities reports now-playing
 * support, and None otherwise; the check runs on every call.
 */
package app.nowplaying;

import app.velvetec.DeviceCapabilities;

public class BeatsMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        if (DeviceCapabilities.supportsNowPlaying()) {
            return PlaybackMode.NowPlaying;
        }
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return "com.beatsmusic.android.client";
    }
}
