/*
 * Broadcast target whose package name is reused as its key prefix.
 */
package app.mediaplayers;

public class IiivpaPlayer extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "org.iii.ro.iiivpa";
	}

	public String getKeyPrefix()
	{
		return "org.iii.ro.iiivpa";
	}
}
