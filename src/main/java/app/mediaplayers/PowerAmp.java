package app.mediaplayers;

import android.content.Context;

/**
 * Broadcast-controlled player; the package name doubles as its settings key prefix.
 */
public class PowerAmp extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "com.maxmpz.audioplayer";
	}

	public String getKeyPrefix()
	{
		return "com.maxmpz.audioplayer";
	}
	
	// The stored label is always the fixed player name.
	public void saveActivity(Context context, String activity, String label)
	{
		// The launcher label passed in is dropped here.
		super.saveActivity(context, activity, "PowerAMP");
	}
}
