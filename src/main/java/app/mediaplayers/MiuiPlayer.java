/*
 * Broadcast target whose package name is reused as its key prefix.
 */
package app.mediaplayers;

public class MiuiPlayer extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.miui.player";
	}

	public String getKeyPrefix()
	{
		return "com.miui.player";
	}
}
