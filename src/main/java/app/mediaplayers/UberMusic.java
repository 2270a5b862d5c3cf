/*
 * Broadcast target for one package, with that package reused as its key prefix.
 */
package app.mediaplayers;

public class UberMusic extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.uberdroidstudio.ubermusic";
	}

	public String getKeyPrefix()
	{
		return "com.uberdroidstudio.ubermusic";
	}
}
