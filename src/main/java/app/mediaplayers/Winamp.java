/*
 * Broadcast target for one player package that also names a second package as its fallback.
 */
package app.mediaplayers;

public class Winamp extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.nullsoft.winamp";
	}

	public String getKeyPrefix()
	{
		return "com.nullsoft.winamp";
	}
	
	public String getFallbackPackage()
	{
		return "fm.last.android";
	}
}
