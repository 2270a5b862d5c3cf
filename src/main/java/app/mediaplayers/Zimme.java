/*
 * Broadcast target whose package name is reused as its key prefix.
 */
package app.mediaplayers;

public class Zimme extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "nc.zimme";
	}

	public String getKeyPrefix()
	{
		return "nc.zimme";
	}
}
