/*
 * Broadcast target whose package name doubles as its key prefix.
 */
package app.mediaplayers;

public class RbMPlayer extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.rb.mplayer";
	}

	public String getKeyPrefix()
	{
		return "com.rb.mplayer";
	}
}
