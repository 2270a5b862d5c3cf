/*
 * A ContentProvider that serves three XML files from the app's private files directory, choosing
 * each by the URI's last path segment. openFile stages bmf.xml and pta.xml by copying the file
 * that BookmarkStore or PlaylistXmlSync reports into filesDir, or by creating an empty one, and
 * returns a read-write descriptor; Ratings.xml is only opened read-only. delete on the same names
 * commits: it copies the staged file back over that source and resets the staged copy. A caller is
 * expected to open, write and then delete. query runs a song query on a background thread and
 * waits at most about ten seconds for it.
 */
package app.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valrezo.tools.ThreadRunner;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.StorageDirs;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileSyncProvider extends ContentProvider
{
	/**
	 * Static and assigned only in onCreate, so it stays null until the provider has been created.
	 */
	public static Uri contentUri;
	/**
	 * Created on the first query by the background thread and released in shutdown.
	 */
	SongDatabase2 dataSource;

	public FileSyncProvider()
	{
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Context context = getContext();
		String fileName = uri.getLastPathSegment();
		// Commit step: the staged copy overwrites the source file, and only if the source is
		// usable afterwards is the staged file reset and 1 returned; otherwise the staged file is
		// kept and the method falls through.
		if (fileName.equals("bmf.xml"))
		{
			File filesDir = context.getFilesDir();
			if (filesDir != null)
			{
				File bf = BookmarkStore.findBookmarkFile();

				if (bf != null)
				{

					File path = new File(filesDir, "bmf.xml");
					try
					{
						StorageDirs.copyFile(path, bf);
						if (FileUtils.isUsable(bf))
						{
							// if successfull
							StorageDirs.resetFile(path, false);
							return 1;
						}
					}
					catch (IOException e)
					{
						Logger.logError(e);
					}
				}
			}
		}

		// The same commit as above, for the playlist file.
		if (fileName.equals("pta.xml"))
		{
			File filesDir = context.getFilesDir();
			if (filesDir != null)
			{
				File bf = PlaylistXmlSync.getPlaylistFile();

				if (bf != null)
				{

					File path = new File(filesDir, "pta.xml");
					try
					{
						StorageDirs.copyFile(path, bf);
						if (FileUtils.isUsable(bf))
						{
							// if successfull
							StorageDirs.resetFile(path, false);
							return 1;
						}
					}
					catch (IOException e)
					{
						Logger.logError(e);
					}
				}
			}
		}
		// 0 for any other name, a missing source or a failed copy.
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{

		return null;
	}

	@Override
	public boolean onCreate()
	{

		// The authority string comes from resources, so contentUri is fixed per build.
		contentUri = Uri.parse(getContext().getString(StringResIds.contentAuthority));

		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		try
		{
			Context context = getContext();
			String fileName = uri.getLastPathSegment();
			// Ratings.xml is served in place and read-only, and only when FileUtils.isUsable
			// accepts it; nothing is copied.
			if (fileName.equals("Ratings.xml"))
			{
				File filesDir = context.getFilesDir();
				if (filesDir != null)
				{
					File file = new File(filesDir, "Ratings.xml");
					if (FileUtils.isUsable(file))
					{
						int accessMode = ParcelFileDescriptor.MODE_READ_ONLY;
						ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, accessMode);
						return pfd;
					}
				}
			}

			if (fileName.equals("bmf.xml"))
			{
				File filesDir = context.getFilesDir();
				if (filesDir != null)
				{
					File bf = BookmarkStore.findBookmarkFile();

					// The source is copied into filesDir so the caller writes to the staged copy,
					// never to the source, until delete commits it.
					if ((bf != null) && FileUtils.isUsable(bf))
					{

						File path = new File(filesDir, "bmf.xml");
						StorageDirs.copyFile(bf, path);
						if (FileUtils.isUsable(path))
						{
							// if successfull
							int accessMode = ParcelFileDescriptor.MODE_READ_WRITE;
							ParcelFileDescriptor pfd = ParcelFileDescriptor.open(path, accessMode);
							return pfd;
						}

					}
					else
					{
						// With no usable source the staged file is reset and recreated empty, so
						// the caller still gets a writable file to fill.
						File path = new File(filesDir, "bmf.xml");
						StorageDirs.resetFile(path, false);
						path.createNewFile();
						if (FileUtils.isUsable(path))
						{
							// if successfull
							int accessMode = ParcelFileDescriptor.MODE_READ_WRITE;
							ParcelFileDescriptor pfd = ParcelFileDescriptor.open(path, accessMode);
							return pfd;
						}

					}
				}
			}

			if (fileName.equals("pta.xml"))
			{
				File filesDir = context.getFilesDir();
				if (filesDir != null)
				{
					File bf = PlaylistXmlSync.getPlaylistFile();

					if ((bf != null) && FileUtils.isUsable(bf))
					{

						File path = new File(filesDir, "pta.xml");
						StorageDirs.copyFile(bf, path);
						if (FileUtils.isUsable(path))
						{
							// if successfull
							int accessMode = ParcelFileDescriptor.MODE_READ_WRITE;
							ParcelFileDescriptor pfd = ParcelFileDescriptor.open(path, accessMode);
							return pfd;
						}

					}
					else
					{
						File path = new File(filesDir, "pta.xml");
						StorageDirs.resetFile(path, false);
						path.createNewFile();
						if (FileUtils.isUsable(path))
						{
							// if successfull
							int accessMode = ParcelFileDescriptor.MODE_READ_WRITE;
							ParcelFileDescriptor pfd = ParcelFileDescriptor.open(path, accessMode);
							return pfd;
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a copy IOException, is logged to both loggers and ends with a
			// null return.
			ErrorLogger.logNonFatal(e);
			Logger.logError(e);
		}

		// null for an unknown name or when the staged file ends up unusable.
		return null;
	}

	/**
	 * The one-element arrays act as mutable holders shared with query; completed is set in finally
	 * so the waiting loop ends as soon as the query finishes or throws.
	 */
	private void queryInBackground(final Cursor[] c, final String[] projection, final String selection, final boolean[] completed)
	{
		try
		{
			if (dataSource == null)
			{
				dataSource = new SongDatabase2();
			}
			c[0] = dataSource.querySongs(projection, selection);
		}
		catch (Throwable e)
		{
			Logger.logError(e);
		}
		finally
		{
			completed[0] = true;
		}
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder)
	{
		// run the query on a background thread and wait for it with a time limit
		final boolean[] completed = new boolean[1];
		completed[0] = false;
		final Cursor[] c = new Cursor[1];
		c[0] = null;
		ThreadRunner.runInBackground(() -> queryInBackground(c, projection, selection, completed));
		LogSink sink = new LogSink();
		LogSink sink2 = new LogSink();
		// Polls in steps of pause(20) until the query completes or sink2 reports 10 elapsed
		// seconds; on timeout c[0] may still be null, and the background query keeps running.
		while (!completed[0] && sink2.elapsedSeconds() < 10L)
		{
			ActivityResults.pause(20, sink);
		}
		return c[0];
	}

	@Override
	public void shutdown()
	{
		// Clearing the field makes the next query build a fresh SongDatabase2.
		if (dataSource != null)
		{
			dataSource.close();
		}
		dataSource = null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
	                  String[] selectionArgs)
	{
		return 0;
	}

}
