/*
 * Describes the stock music player as a service-driven app with playback mode None. Its
 * constructor sets the package, the service class, the toggle-pause, next and previous command
 * actions, and the player component.
 */
package app.nowplaying;

public class AndroidMusicServiceApp extends ServiceMusicApp {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.None;
    }

    public AndroidMusicServiceApp() {
        this.packageName = "com.android.music";
        this.serviceName = "com.android.music.player.service.CorePlayerService";
        this.togglePauseAction = "com.android.music.musicservicecommand.togglepause";
        this.nextAction = "com.android.music.musicservicecommand.next";
        this.previousAction = "com.android.music.musicservicecommand.previous";
        this.playerComponent = "com.android.music.CorePlayer";
    }
}
