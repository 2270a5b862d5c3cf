/*
 * Broadcast target that can also reach the player's playback service. Its key prefix differs from
 * its package, so its stored settings stay apart from GoogleMusicAlt, which shares the package.
 */
package app.mediaplayers;

import android.content.Intent;

public class GoogleMusic extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.google.android.music";
	}

	public String getKeyPrefix()
	{
		return "com.google.android.music1234";
	}

	@Override
	public Intent getServiceIntent()
	{
		return new Intent().setClassName("com.google.android.music", "com.android.music.MediaPlaybackService");
	}

	public boolean usesService()
	{
		return true;
	}
}
