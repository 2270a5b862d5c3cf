/*
 * Content provider that serves a single file named artwork from the app's private files directory,
 * read-only, whatever URI is requested. Insert, query, update, delete and getType do nothing and
 * return null or 0.
 */
package app.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class ArtworkProvider extends ContentProvider
{
	public static Uri artworkUri = null;

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		// Publishes the provider's URI in a static field once the system creates the provider; it
		// stays null until then.
		artworkUri = Uri.parse(getContext().getString(Strings.artworkContentUri));
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		try
		{
			File newfile = getContext().getFileStreamPath("artwork");
			if (FileUtils.exists(newfile))
			{
				return ParcelFileDescriptor.open(newfile, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (Exception ex)
		{
			ErrorLogger.logNonFatal(ex);

			Logger.log(ex);
		}
		// Reached when the file is absent or opening it failed. The exception is logged to both
		// loggers, and null is returned instead of throwing FileNotFoundException.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

}
