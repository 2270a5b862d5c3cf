/*
 * Service target for the same package as SamsungMusicService but a different service class. It
 * stores settings under the plain package name as prefix.
 */
package app.mediaplayers;

public class SamsungMusicVariant extends ServiceMediaTarget
{
	public SamsungMusicVariant()
	{
		packageName = "com.sec.android.app.music";
		serviceClass = "com.sec.android.app.music.player.service.CorePlayerService";
		playPauseAction = "com.sec.android.app.music.musicservicecommand.togglepause";
		nextAction = "com.sec.android.app.music.musicservicecommand.next";
		previousAction = "com.sec.android.app.music.musicservicecommand.previous";
		keyPrefix = "com.sec.android.app.music";
	}
}
