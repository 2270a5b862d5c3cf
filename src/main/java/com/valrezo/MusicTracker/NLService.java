/*
 * Notification listener that marks itself as listening while alive and routes posted and removed
 * notifications by their source package. Packages registered in PlayerRegistry go to
 * NotificationMusicApp or FullMusicApp, whichever one's sourcePackage matches, and two Google
 * packages go to NotificationTrackHelper. A posted notification is parsed for its track, while a
 * removal sends a playback event for that source.
 */
package com.valrezo.MusicTracker;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.valrezo.tools.Logger;

import app.velvetec.LogCategories;

import org.json.JSONException;

import app.nowplaying.FullMusicApp;
import app.nowplaying.NotificationMusicApp;
import app.nowplaying.NotificationTrackHelper;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService
{
	/**
	 * True from onCreate until onDestroy; it is static so other code can read it without a
	 * reference to the service.
	 */
	public static boolean listening = false;
	private int postCount = 0;

	@Override
	public void onCreate()
	{
		getApplicationContext();
		super.onCreate();
		listening = true;
		LogCategories.logChannelG("Notification listener active");

		try
		{
			// A SecurityException here is only logged, and listening stays true because it was set
			// above.
			MetadataRouter.checkPlaybackSupport(() -> LogCategories.logChannelG("failed to start notification listener"));
		}
		catch (SecurityException ex)
		{
			LogCategories.logChannelG("no permission to listen to notifications");
		}
 	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		listening = false;
		LogCategories.logChannelG("Notification listener destroyed");
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn)
	{
		postCount = 0;
		if (sbn != null)
		{
			LogCategories.logChannelG("processing notification");



			String packageName = sbn.getPackageName();
			// A package registered in PlayerRegistry that matches neither sourcePackage is
			// ignored, and JSON errors from the parsers are dropped without logging.
			if (PlayerRegistry.playersByPackage.containsKey(packageName))
			{
				try
				{
					if (packageName.equals(NotificationMusicApp.sourcePackage))
					{
						NotificationMusicApp.handleRemoteViews(this, sbn);
					}
					else if (packageName.equals(FullMusicApp.sourcePackage))
					{
						FullMusicApp.handleRemoteViews(this, sbn);
					}
				}
				catch (JSONException e) {
				}
			}
			else if ("com.google.intelligence.sense".equals(packageName))
			{
				NotificationTrackHelper.handleNotification(sbn, "com.google.intelligence.sense");
			}
			else if ( "com.google.android.as".equals(packageName))
			{
				NotificationTrackHelper.handleNotification(sbn, "com.google.android.as");
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn)
	{
		super.onNotificationRemoved(sbn);
		if (sbn != null)
		{
			String packageName = sbn.getPackageName();
			// Removal mirrors posting but calls handleNotificationEvent, and JSON errors here are
			// printed or logged.
			if (PlayerRegistry.playersByPackage.containsKey(packageName))
			{
				if (packageName.equals(FullMusicApp.sourcePackage))
				{
					try
					{
						FullMusicApp.handleNotificationEvent(this, sbn);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else if (packageName.equals(NotificationMusicApp.sourcePackage))
				{
					try
					{
						NotificationMusicApp.handleNotificationEvent(this, sbn);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if ("com.google.intelligence.sense".equals(packageName))
			{
				try
				{
					NotificationTrackHelper.sendPlaybackEvent("com.google.intelligence.sense");
				}
				catch (JSONException ex)
				{
					Logger.logException(ex);
				}
			}
			else if ("com.google.android.as".equals(packageName))
			{
				try
				{
					NotificationTrackHelper.sendPlaybackEvent("com.google.android.as");
				}
				catch (JSONException ex)
				{
					Logger.logException(ex);
				}
			}

		}

	}
}
