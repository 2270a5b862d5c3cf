/*
 * Counts music tracks in the media store and, when that count differs from a value kept in
 * SyncSettings, broadcasts a media-scan-finished intent and asks MediaInfoService for an update.
 * isLibraryReady and useNoBackupDatabase both report whether storage access is in use and granted.
 */
package app.settings;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.valrezo.MusicTracker.MediaQueryHelper;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.MediaInfoService;
import com.valrezo.tools.ResourceStrings;

import app.velvetec.DeviceCapabilities;

public class MediaUtils
{
	/**
	 * A null cursor, an empty result or an IllegalStateException all give 0, and the finally block
	 * closes any cursor that was returned.
	 */
	public static long getMusicTrackCount()
	{
		long ret;
		try
		{
			Cursor c = MediaQueryHelper.queryMedia(ISyncrApp.appContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
			try
			{
				ret = c != null && c.getCount() != 0 ? c.getCount() : 0;
			}
			finally
			{
				if (c != null) c.close();
			}
		} catch (IllegalStateException ise)
		{
			ret = 0;
		}
		return ret;
	}

	public static void notifyMediaScanIfChanged()
	{
		// With 120 tracks against a stored 118, both the broadcast and the update run; equal
		// values do nothing.
		if (getMusicTrackCount() != SyncSettings.getAmazonAlbumTime())
		{
			final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			ISyncrApp.appContext.sendBroadcast(intent);
			MediaInfoService.requestUpdate(true);
		}
	}

	/**
	 * True only when storage access is in use and ResourceStrings.instance exists and reports
	 * access; a null instance gives false.
	 */
	public static boolean isLibraryReady()
	{
		if (DeviceCapabilities.usesStorageAccess())
		{
			ResourceStrings current = ResourceStrings.instance;
			if (current != null)
				return current.hasStorageAccess();
		}
		return false;
	}

	/**
	 * The song database moves to the no-backup folder while the library goes through storage
	 * access, where the syncr folder cannot be opened as a plain path.
	 */
	public static boolean useNoBackupDatabase()
	{
		return isLibraryReady();
	}
}
