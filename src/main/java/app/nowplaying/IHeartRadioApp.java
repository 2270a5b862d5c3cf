/*
 * Gives one fixed radio player package the NowPlaying mode when DeviceCapabilities reports
 * now-playing support, and None otherwise; the check is made on each call.
 */
package app.nowplaying;

import app.velvetec.DeviceCapabilities;

public class IHeartRadioApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        if (DeviceCapabilities.supportsNowPlaying()) {
            return PlaybackMode.NowPlaying;
        }
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return "com.clearchannel.iheartradio.controller";
    }
}
