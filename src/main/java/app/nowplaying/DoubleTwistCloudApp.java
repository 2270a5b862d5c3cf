/*
 * Pairs one fixed cloud player package name with the NowPlaying playback mode.
 */
package app.nowplaying;

public class DoubleTwistCloudApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.doubleTwist.cloudPlayer";
    }
}
