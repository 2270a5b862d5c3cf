/*
 * Broadcast target that sends media keys in the base pattern, an ordered down broadcast and then
 * an up broadcast to the stored receiver, but with a shorter gap between the two events.
 */
package app.mediaplayers;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

public class RockOnPlayer extends BroadcastMediaTarget
{
	public String getPackageName()
	{
		return "org.abrantix.rockon.rockonnggl";
	}

	public String getKeyPrefix()
	{
		return "org.abrantix.rockon.rockonnggl";
	}

	public void sendMediaKey(final Context context, int keyEvent)
	{
		long eventTime = SystemClock.uptimeMillis();

		Intent downIntent = new Intent();
		downIntent.setComponent(this.getComponentName(context));
		downIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		// Down is stamped 100 ms before up: at an uptime of 50000 ms, down is at 49900 and up is
		// at 50000.
		KeyEvent downEvent = new KeyEvent(eventTime - 100, eventTime - 100, KeyEvent.ACTION_DOWN, keyEvent, 0);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
		context.sendOrderedBroadcast(downIntent, null);

		Intent upIntent = new Intent();
		upIntent.setComponent(this.getComponentName(context));
		upIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyEvent, 0);
		upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		context.sendOrderedBroadcast(upIntent, null);
	}
}
