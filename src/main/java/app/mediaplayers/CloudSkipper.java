/*
 * Broadcast target whose package name is reused as its key prefix.
 */
package app.mediaplayers;

public class CloudSkipper extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "cloudtv.cloudskipper";
	}

	public String getKeyPrefix()
	{
		return "cloudtv.cloudskipper";
	}
}
