/*
 * Sets up a service target for this player: the package, the service class each command starts,
 * the three command actions, and a key prefix kept separate from the package name.
 */
package app.mediaplayers;

public class AospMusicService extends ServiceMediaTarget
{
	public AospMusicService()
    {
        packageName = "com.android.music";
        serviceClass = "com.android.music.player.service.CorePlayerService";
        playPauseAction = "com.android.music.musicservicecommand.togglepause";
        nextAction = "com.android.music.musicservicecommand.next";
        previousAction = "com.android.music.musicservicecommand.previous";
        keyPrefix = "com.android.music.CorePlayer";
    }
}
