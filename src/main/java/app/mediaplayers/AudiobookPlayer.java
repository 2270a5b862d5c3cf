/*
 * Broadcast target for one player package, which also serves as its key prefix.
 */
package app.mediaplayers;

public class AudiobookPlayer extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "de.stohelit.audiobookplayer";
	}

	public String getKeyPrefix()
	{
		return "de.stohelit.audiobookplayer";
	}
}
