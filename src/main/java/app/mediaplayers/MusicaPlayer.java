/*
 * Broadcast target for one player package, which also serves as its key prefix.
 */
package app.mediaplayers;

public class MusicaPlayer extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "music.musica.musicplayer";
	}

	public String getKeyPrefix()
	{
		return "music.musica.musicplayer";
	}
}
