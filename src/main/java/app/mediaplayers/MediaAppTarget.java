/*
 * Base for every player target: each subclass names a package and a key prefix. Its receiver
 * class, main activity and label are stored under keys made of that prefix plus a fixed suffix.
 * detectMainActivity and saveReceiver write these, the protected loaders read them back, and
 * static helpers fetch the player chosen in SyncSettings to launch it or send it a key.
 */
package app.mediaplayers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import java.util.List;

import app.velvetec.PreferenceStore;
import app.settings.ErrorLogger;
import app.settings.SyncSettings;

public abstract class MediaAppTarget
{
	/**
	 * Every stored key derives from this prefix, so two targets that return the same prefix share
	 * one set of stored settings.
	 */
	public abstract String getKeyPrefix();
	
	public abstract Drawable getIcon(Context context);
	public abstract String getPackageName();
	public abstract String getLabel(Context context);
	public abstract String getMainActivity(Context context);
	public abstract void sendMediaKey(Context context, int keyCode);

	/**
	 * Null by default; service-based targets override this and usesService.
	 */
	public Intent getServiceIntent()
	{
		return null;
	}

	public boolean usesService()
	{
		return false;
	}
	
	public String getFallbackPackage()
	{
		return null;
	}
	
	/**
	 * Scans every launcher activity and saves the first one in getPackageName together with its
	 * label. When none matches, nothing is written, and any exception is logged as non-fatal
	 * instead of thrown.
	 */
	public void detectMainActivity(Context context)
	{	
		try
		{

			PackageManager pm = context.getPackageManager();
			Intent mainIntent = new Intent();
			mainIntent.setAction(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);

			String searchPackage = getPackageName();
			if (apps != null && apps.size() > 0)
			{
				for (ResolveInfo info : apps)
				{
					if (info.activityInfo.packageName.equals(searchPackage))
					{
						String label = (String) info.loadLabel(pm);
						saveActivity(context, info.activityInfo.name, label);
						return;
					}
				}
			}

		}
		catch (Exception ex)
		{
			ErrorLogger.logNonFatal(ex);
		}
	}

	protected String loadMainActivity(Context context)
	{
		return SyncSettings.getPrefs().getString(getKeyPrefix() + ".mainActivity", "");
	}

	protected String loadLabel(Context context)
	{
		return SyncSettings.getPrefs().getString(getKeyPrefix() + ".label", "");
	}

	/**
	 * This suffix must stay identical to the one saveReceiver writes, or the stored receiver is
	 * never found.
	 */
	protected String loadReceiverName(Context context)
	{
		return SyncSettings.getPrefs().getString(getKeyPrefix() + ".reciever", "");
	}

	/**
	 * Resolves the media button receiver from the package and the stored receiver class. Returns
	 * the icon of the first matching receiver's application, or null when nothing resolves.
	 */
	protected Drawable loadAppIcon(Context context)
	{
		String recieverName = getPackageName();
		PackageManager packageManager = context.getPackageManager();
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		String rcv = loadReceiverName(context);
		mediaButtonIntent.setClassName(recieverName, rcv);

		List<ResolveInfo> list = packageManager.queryBroadcastReceivers(mediaButtonIntent, 0);
		if (list != null && list.size() > 0)
		{
			return list.get(0).activityInfo.applicationInfo.loadIcon(packageManager);
		}
		else
		{
			return null;
		}
	}
	
	public void saveReceiver(Context context, ActivityInfo receiverInfo)
    {
        SyncSettings.getPrefs().putString(getKeyPrefix() + ".reciever", receiverInfo.name);
    }

	public void saveActivity(Context context, String activity, String label)
	{
		PreferenceStore settings = SyncSettings.getPrefs();
        String labelKey = getKeyPrefix() + ".label";
        String mainActivityKey = getKeyPrefix() + ".mainActivity";
		
		settings.putString(labelKey, label);
		settings.putString(mainActivityKey, activity);
	}
	
	/**
	 * Returns null when no player is configured. The new-task flag is needed to start an activity
	 * from a non-activity context.
	 */
	public static Intent createLaunchIntent(Context context)
	{
		MediaAppTarget mediaPlayer = SyncSettings.getMediaPlayer(context);
		if (mediaPlayer == null)
		{
			return null;
		}
		Intent launch = new Intent();
		
		launch.setComponent(new ComponentName(mediaPlayer.getPackageName(), mediaPlayer.getMainActivity(context)));
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return launch;
	}
	
	/**
	 * Each sender does nothing when no player is configured. The chosen subclass decides whether
	 * the key goes out as broadcasts or as a service command.
	 */
	public static void sendPlayPauseKey(Context context)
	{
		MediaAppTarget mediaPlayer = SyncSettings.getMediaPlayer(context);

		if (mediaPlayer != null)
		{
			mediaPlayer.sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		}
	}
	
	public static void sendNextKey(Context context)
	{
		MediaAppTarget mediaPlayer = SyncSettings.getMediaPlayer(context);

		if (mediaPlayer != null)
		{
			mediaPlayer.sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
		}
	}
	
	public static void sendPreviousKey(Context context)
	{
		MediaAppTarget mediaPlayer = SyncSettings.getMediaPlayer(context);

		if (mediaPlayer != null)
		{
			mediaPlayer.sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		}
	}
}
