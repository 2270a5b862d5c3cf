/*
 * Builds and posts the app's status notifications. createBuilder returns a Notification.Builder;
 * where DeviceCapabilities.supportsNotificationChannels() is true, it first registers a
 * low-importance channel and binds the builder to that channel's id. The two show methods fill in
 * icon, ticker, title, text, timestamp and a PendingIntent, then post through NotificationQueue.
 * Both use ViewIds.notificationId, so each replaces the other, and cancelNotification removes
 * whichever one is showing.
 */
package app.settings;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valrezo.tools.ResourceStrings;

import app.velvetec.NotificationQueue;
import app.velvetec.DeviceCapabilities;

public class NotificationHelper
{
	public static Notification.Builder createBuilder(Context context)
	{
		// The channel-less builder is used on devices where channels are not supported.
		Notification.Builder builder = new Notification.Builder(context);
		// The channel must exist before a notification is posted on it; createNotificationChannel
		// with an id that is already registered does not add a second channel, so repeating this
		// on every build is harmless.
		if (DeviceCapabilities.supportsNotificationChannels())
		{
			// Create the channel first
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id of the channel.
			String id = "my_channel_02";
			// The user-visible name of the channel.
			CharSequence name = "Notifications";
			NotificationChannel mChannel = null;
			int importance = NotificationManager.IMPORTANCE_LOW;
			if (mNotificationManager != null)
			{
				// If the manager is null no channel is created, but the builder below is still
				// bound to the id.
				mChannel = new NotificationChannel(id, name, importance);
				mNotificationManager.createNotificationChannel(mChannel);
			}

			// Now create the builder
			builder = new Notification.Builder(context, id);
		}

		return builder;
	}

	@TargetApi(21)
	public static void showTroubleshootingNotification(Context context)
	{
		// Nothing is shown unless SyncSettings enables manual notifications.
		if (SyncSettings.isManualNotificationEnabled(context))
		{

			int icon = DrawableIds.troubleshootingIcon;
			CharSequence tickerText = ResourceStrings.get(StringResIds.troubleshootingTitle);
			long when = System.currentTimeMillis();
			CharSequence contentText = ResourceStrings.get(StringResIds.troubleshootingText);

			// Tapping opens a web support page through ACTION_VIEW.
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.support.example/Troubleshooting/USB-Sync-Hung"));
			// Request code 0 and FLAG_IMMUTABLE, so the receiving side cannot fill in or change
			// the intent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);


			Notification.Builder builder = NotificationHelper.createBuilder(context);


			builder.setSmallIcon(icon);
			builder.setTicker(tickerText);
			builder.setWhen(when);
			builder.setContentIntent(contentIntent);

			builder.setContentText(contentText);
			// The ticker text doubles as the title.
			builder.setContentTitle(tickerText);

			DeviceCapabilities.prepareNotification();
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			Notification notif = builder.build();

			NotificationQueue.showNotification(ViewIds.notificationId, notif);
		}
	}

	public static void cancelNotification(Context context)
	{
		NotificationQueue.cancelNotification(ViewIds.notificationId);
	}

	@TargetApi(21)
	public static void showSyncNotification(Context context)
	{
		int icon = DrawableIds.syncIcon;
		CharSequence tickerText = ResourceStrings.get(StringResIds.syncTitle);
		long when = System.currentTimeMillis();
		CharSequence contentText = ResourceStrings.get(StringResIds.syncText);


		// An empty intent, so tapping the notification opens nothing.
		Intent notificationIntent = new Intent(); // do nothing
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);


		Notification.Builder builder = NotificationHelper.createBuilder(context);


		builder.setSmallIcon(icon);
		builder.setTicker(tickerText);
		builder.setWhen(when);

		builder.setContentTitle(tickerText);
		builder.setContentText(contentText);
		builder.setContentIntent(contentIntent);

		DeviceCapabilities.prepareNotification();
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		Notification notif = builder.build();
		// The same id as the troubleshooting notification, so this one replaces it.
		NotificationQueue.showNotification(ViewIds.notificationId, notif);

	}
}
