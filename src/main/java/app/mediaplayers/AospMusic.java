/*
 * Targets this player by package, stores its settings under the same prefix, and names its
 * playback service so callers can start it directly.
 */
package app.mediaplayers;

import android.content.Intent;

public class AospMusic extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.android.music";
	}

	public String getKeyPrefix()
	{
		return "com.android.music";
	}

	@Override
	public Intent getServiceIntent()
	{
		return new Intent().setClassName("com.android.music", "com.android.music.MediaPlaybackService");
	}

	public boolean usesService()
	{
		return true;
	}
}
