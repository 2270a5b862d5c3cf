/*
 * Broadcast target whose package name is reused as its key prefix.
 */
package app.mediaplayers;

public class PlayerPro extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.tbig.playerpro";
	}

	public String getKeyPrefix()
	{
		return "com.tbig.playerpro";
	}
}
