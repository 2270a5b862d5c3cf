/*
 * Broadcast target for one package, with the same string as its key prefix.
 */
package app.mediaplayers;

public class LithiumPlayer extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.haramitare.lithiumplayer";
	}

	public String getKeyPrefix()
	{
		return "com.haramitare.lithiumplayer";
	}
}
