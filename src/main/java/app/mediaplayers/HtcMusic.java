/*
 * Drives this player by starting its playback service with a command action, not by broadcasting a
 * key, while label, activity and icon still come from stored settings. Those three lookups go
 * through static caches shared by every instance and filled on first call.
 */
package app.mediaplayers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

public class HtcMusic extends MediaAppTarget
{
	public String getPackageName()
	{
		return "com.htc.music";
	}

	public String getKeyPrefix()
	{
		return "com.htc.music";
	}

	/**
	 * These are static, so a value cached by one instance serves them all. Once a value is
	 * non-null it is never read again, so a later saveActivity goes unseen until the process
	 * restarts.
	 */
	public static String cachedLabel = null;
	public static String cachedActivity = null;
	public static Drawable cachedIcon = null;

	public Drawable getIcon(Context context)
	{
		if (cachedIcon == null)
		{
			cachedIcon = loadAppIcon(context);
		}
		return cachedIcon;
	}

	public String getLabel(Context context)
	{
		if (cachedLabel == null)
		{
			cachedLabel = loadLabel(context);
		}
		return cachedLabel;
	}

	public String getMainActivity(Context context)
	{
		if (cachedActivity == null)
		{
			cachedActivity = loadMainActivity(context);
		}
		return cachedActivity;
	}

	public Intent getServiceIntent()
	{
		return new Intent().setClassName("com.htc.music", "com.htc.music.MediaPlaybackService");
	}

	public boolean usesService()
	{
		return true;
	}

	public void sendMediaKey(Context context, int keyEvent)
	{
		// Any exception, including one from startService, is swallowed, so a failed command gives
		// the caller no sign.
		try
		{
			ComponentName component = new ComponentName("com.htc.music",
					"com.htc.music.MediaPlaybackService");

			Intent intent = null;
			switch (keyEvent)
			{
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					intent = new Intent("com.htc.music.musicservicecommand.togglepause");
					break;

				case KeyEvent.KEYCODE_MEDIA_NEXT:
					intent = new Intent("com.htc.music.musicservicecommand.next");
					break;

				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					intent = new Intent("com.htc.music.musicservicecommand.previous");
					break;
			}
			intent.setComponent(component);
			context.startService(intent);
		}
		catch (Exception ex)
		{
		}
	}
}
