/*
 * Broadcast target for one player package, which also serves as its key prefix.
 */
package app.mediaplayers;

public class FolderPlayer extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "de.stohelit.folderplayer";
	}

	public String getKeyPrefix()
	{
		return "de.stohelit.folderplayer";
	}
}
