/*
 * Broadcast target for this variant package, with the same string reused as its key prefix.
 */
package app.mediaplayers;

public class RomulusMeridianConservative extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "org.iii.romulus.meridian.conservative";
	}

	public String getKeyPrefix()
	{
		return "org.iii.romulus.meridian.conservative";
	}
}
