/*
 * Generic service-driven target configured entirely by subclass constructors, which fill the
 * protected fields. Media keys become startService calls with an explicit component and a
 * per-command action. Label, activity, icon and receiver component are cached per instance after
 * the first lookup. Every field starts null, so a subclass must set packageName and serviceClass
 * before getServiceIntent or sendMediaKey is used.
 */
package app.mediaplayers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

public class ServiceMediaTarget extends BroadcastMediaTarget
{
	protected String nextAction = null;
	protected String packageName = null;
	protected String keyPrefix = null;
	protected String previousAction = null;
	protected String serviceClass = null;
	protected String playPauseAction = null;

	public String getPackageName()
	{
		return packageName;
	}

	public String getKeyPrefix()
	{
		return keyPrefix;
	}

	// Caches of this player's values.
	public String cachedLabel = null;
	public String cachedActivity = null;
	public String cachedReceiver = null;
	public ComponentName cachedComponent = null;
	public Drawable cachedIcon = null;

	public Drawable getIcon(Context context)
	{
		// Each cache is loaded on first use and then kept for the process lifetime.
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
		return new Intent().setClassName(packageName, serviceClass);
	}

	public boolean usesService()
	{
		return true;
	}

	/**
	 * Key codes other than play/pause, next and previous leave intent null and send nothing. Any
	 * exception from building or starting the intent is swallowed.
	 */
	public void sendMediaKey(Context context, int keyEvent)
	{
		try
		{
			ComponentName component = new ComponentName(packageName, serviceClass);

			Intent intent = null;
			switch (keyEvent)
			{
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					intent = new Intent(playPauseAction);
					break;

				case KeyEvent.KEYCODE_MEDIA_NEXT:
					intent = new Intent(nextAction);
					break;

				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					intent = new Intent(previousAction);
					break;
			}
			if (intent != null)
			{
				intent.setComponent(component);
				context.startService(intent);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Builds the component once from packageName and the stored receiver, so this instance never
	 * picks up a later change to the stored receiver.
	 */
	public ComponentName getComponentName(Context context)
	{
		if (cachedComponent == null)
		{
			if (cachedReceiver == null)
			{
				cachedReceiver = loadReceiverName(context);
			}
			cachedComponent = new ComponentName(packageName, cachedReceiver);
		}
		return cachedComponent;
	}
}
