/*
 * Describes a vendor music player as a service-driven app in NowPlaying mode. Its constructor
 * fills in the package, the service class, the toggle-pause, next and previous actions, and a
 * player component equal to the package.
 */
package app.nowplaying;

public class SamsungMusicApp extends ServiceMusicApp {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    public SamsungMusicApp() {
        this.packageName = "com.sec.android.app.music";
        this.serviceName = "com.sec.android.app.music.player.service.CorePlayerService";
        this.togglePauseAction = "com.sec.android.app.music.musicservicecommand.togglepause";
        this.nextAction = "com.sec.android.app.music.musicservicecommand.next";
        this.previousAction = "com.sec.android.app.music.musicservicecommand.previous";
        this.playerComponent = "com.sec.android.app.music";
    }
}
