/*
 * Broadcast target for one player package, which also serves as its key prefix.
 */
package app.mediaplayers;

public class RomulusMeridian extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "org.iii.romulus.meridian";
	}

	public String getKeyPrefix()
	{
		return "org.iii.romulus.meridian";
	}
}
