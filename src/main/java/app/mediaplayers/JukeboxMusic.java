/*
 * Broadcast target for one player package, which also serves as its key prefix.
 */
package app.mediaplayers;

public class JukeboxMusic extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.jukebox.music.player";
	}

	public String getKeyPrefix()
	{
		return "com.jukebox.music.player";
	}
}
