/*
 * Broadcast-only target for the same package as GoogleMusic, kept under its own key prefix.
 */
package app.mediaplayers;

public class GoogleMusicAlt extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.google.android.music";
	}

	public String getKeyPrefix()
	{
		return "com.google.android.music12345";
	}
}
