/*
 * Drives a player by sending media button broadcasts to the receiver recorded in preferences.
 * Icon, label and main activity are read again from stored settings on every call, with no
 * caching. getComponentName pairs the subclass's package with the stored receiver class, so
 * saveReceiver must have run for that key prefix before keys are sent.
 */
package app.mediaplayers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;

public abstract class BroadcastMediaTarget extends MediaAppTarget
{
	public Drawable getIcon(Context context)
	{
		return loadAppIcon(context);
	}

	public String getLabel(Context context)
	{
		return loadLabel(context);
	}

	public String getMainActivity(Context context)
	{
		return loadMainActivity(context);
	}
	
	// Sends a key down and a key up as ordered media button broadcasts to the player's receiver.
	public void sendMediaKey(final Context context, int keyEvent)
	{
		long eventTime = SystemClock.uptimeMillis();

		Intent downIntent = new Intent();
		downIntent.setComponent(this.getComponentName(context));
		downIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		// The down event is stamped one second before the up event: at an uptime of 50000 ms, down
		// is at 49000 and up is at 50000.
		KeyEvent downEvent = new KeyEvent(eventTime - 1000, eventTime - 1000, KeyEvent.ACTION_DOWN, keyEvent, 0);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
		context.sendOrderedBroadcast(downIntent, null);

		Intent upIntent = new Intent();
		upIntent.setComponent(this.getComponentName(context));
		upIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyEvent, 0);
		upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		context.sendOrderedBroadcast(upIntent, null);
	}
	
	public ComponentName getComponentName(Context context)
	{
		return new ComponentName(getPackageName(), loadReceiverName(context));
	}
}
