/*
 * Broadcast target whose package name doubles as its key prefix.
 */
package app.mediaplayers;

public class Avs234 extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "net.avs234";
	}

	public String getKeyPrefix()
	{
		return "net.avs234";
	}
}
