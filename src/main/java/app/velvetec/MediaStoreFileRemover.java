package app.velvetec;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.valrezo.tools.FileUtils;

import tags.ContentDeleter;

import java.io.File;
import java.io.IOException;

/**
 * Removes a file's entries from the MediaStore.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MediaStoreFileRemover
{
	/**
	 * Fixed to the external volume.
	 */
	private final static Uri filesUri = MediaStore.Files.getContentUri("external");
	private final File file;
	private final Uri imagesUri;
	private ContentResolver resolver;

	public MediaStoreFileRemover(final ContentResolver resolver, final File file)
	{
		this.file = file;
		this.resolver = resolver;
		imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * Removes the file's MediaStore entries and reports whether the file
	 * no longer exists.
	 */
	public boolean deleteFromMediaStore(Context context) throws IOException
	{

		// If it doesn't exist return success.
		if(!file.exists())
			return true;

		// A non-empty directory can't be removed.
		if(FileUtils.isDirectory(file)) {
			// A null listing counts as empty, and the step continues.
			String[] files = file.list();
			if(files != null && files.length > 0)
				return false;
		}

		// Try removing from Files
		final String whereClause = MediaStore.Files.FileColumns.DATA +" = " + DatabaseUtils.sqlEscapeString(file.getAbsolutePath());
		// Matches rows by exact absolute path. sqlEscapeString quotes the path for the where
		// clause.
		ContentDeleter.deleteRows(context, filesUri, whereClause);




        // On pre-modern API levels a file that still exists gets one more attempt. A row is
        // inserted for the path, then deleted through the returned URI.
        if (file.exists() && !DeviceCapabilities.isModernApi())
        {
			// Try removing from Images
			ContentValues values = new ContentValues();
			values.put(MediaStore.Files.FileColumns.DATA,file.getAbsolutePath());

			Uri uri = resolver.insert(imagesUri, values); 

			if (uri != null) 
			{
				resolver.delete(uri, null, null);
			}
		}


		// True only if the file is gone. A file that survives both steps reports false.
		return !file.exists();
	} // deleteFromMediaStore ()


	public void clearResolver() {
		resolver = null;
	}
}
