/*
 * Broadcast target for this trial package, with the same string as its key prefix.
 */
package app.mediaplayers;

public class PlayerProTrial extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.tbig.playerprotrial";
	}

	public String getKeyPrefix()
	{
		return "com.tbig.playerprotrial";
	}
}
