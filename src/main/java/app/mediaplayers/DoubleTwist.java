/*
 * Broadcast target for one package, with that package reused as its key prefix.
 */
package app.mediaplayers;

public class DoubleTwist extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.doubleTwist.androidPlayer";
	}

	public String getKeyPrefix()
	{
		return "com.doubleTwist.androidPlayer";
	}
}
