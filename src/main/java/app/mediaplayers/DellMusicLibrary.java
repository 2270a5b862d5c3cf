/*
 * Broadcast target for one package, with the same string as its key prefix.
 */
package app.mediaplayers;

public class DellMusicLibrary extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.dell.musiclibrary";
	}

	public String getKeyPrefix()
	{
		return "com.dell.musiclibrary";
	}
}
