/*
 * Service target for this package: each command starts the named service class with its action.
 * Settings are stored under a prefix equal to that service class name, not the package.
 */
package app.mediaplayers;

public class SamsungMusicService extends ServiceMediaTarget
{
	public SamsungMusicService()
    {
        packageName = "com.sec.android.app.music";
        serviceClass = "com.sec.android.app.music.CorePlayerService";
        playPauseAction = "com.sec.android.app.music.musicservicecommand.togglepause";
        nextAction = "com.sec.android.app.music.musicservicecommand.next";
        previousAction = "com.sec.android.app.music.musicservicecommand.previous";
        keyPrefix = "com.sec.android.app.music.CorePlayerService";
    }
}
