/*
 * Broadcast target for one player package, which also serves as its key prefix.
 */
package app.mediaplayers;

public class SonyEricssonMusic extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.sonyericsson.music";
	}

	public String getKeyPrefix()
	{
		return "com.sonyericsson.music";
	}
}
