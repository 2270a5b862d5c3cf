/*
 * Broadcast target whose package name doubles as its key prefix.
 */
package app.mediaplayers;

public class MixzingBasic extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.mixzing.basic";
	}

	public String getKeyPrefix()
	{
		return "com.mixzing.basic";
	}
}
