/*
 * Keeps the media store's audio playlists in step with playlist files on storage, and mirrors them
 * between the external, phone-storage and music-playlists stores. onStorageMounted is the entry
 * point. On relative-path devices it only gathers playlist files and strips leading slashes from
 * their entries. Elsewhere it can import playlist files found beside songs, prune playlist rows
 * whose files are gone or repeated, and reconcile the music store against external playlist names.
 * Song paths resolve to media ids through the static mediaIds, emmcIds and videoIds caches, which
 * refreshCache fills lazily and reloads when the joined storage roots change. Member lists are
 * rewritten by diffing current play orders against wanted ones into batched deletes, updates and
 * inserts, and most media store calls hold ContentDeleter.LOCK.
 */
package com.valrezo.iSyncr;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import app.mediastore.MediaStoreUtils;
import app.mediastore.TrackInfoWithIds;

import app.library.StorageLocation;
import app.library.SyncStorage;

import velvetec.BomInputStream;
import app.velvetec.CaseInsensitiveMap;
import app.velvetec.ConnectivityCheck;
import app.velvetec.DeviceCapabilities;
import app.velvetec.LogCategories;
import app.velvetec.StringUtils;

import tags.ContentDeleter;

import com.valrezo.iSyncr.MediaSyncManager.LongList;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.DeviceStates.DeviceState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;

import state.LibraryState;
import state.LibraryStateProvider;

import app.settings.AppException;
import app.settings.FileOps;
import app.settings.PlaylistFileFilter;
import app.settings.SongDatabase2;
import app.settings.SyncManager;
import app.settings.SyncSettings;

/**
 * NewApi lint is suppressed for the whole class; the relative-path column is chosen only at run
 * time, when DeviceCapabilities.usesRelativePath is true.
 */
@SuppressLint("NewApi")
public class MediaPlaylistSync
{

	private static final String[] WILDCARD_PROJECTION = new String[] { "*" };
	/**
	 * Playlist and media tables of a separate phone-storage volume; the code here queries them
	 * only after ConnectivityCheck.isPhoneMediaAvailable reports that volume present.
	 */
	public static final Uri PHONE_PLAYLISTS_URI = Uri.parse("content://media/phoneStorage/audio/playlists");
	public static final Uri PHONE_MEDIA_URI = Uri.parse("content://media/phoneStorage/audio/media");
	/**
	 * Third playlist store that external playlists are mirrored into; its member rows are keyed by
	 * the audio path column and a hash of it rather than by audio id.
	 */
	public static final Uri MUSIC_PLAYLISTS_URI = Uri.parse("content://media/external/audio/music_playlists/");
	/**
	 * Column holding a media row's location. It is not final because the static block may swap it
	 * to the relative-path column, in which case the value is a folder below the volume and the
	 * file name comes from DISPLAY_NAME.
	 */
	public static String DATA_COLUMN = MediaStore.Audio.Playlists.Members.DATA;

	/**
	 * Runs once at class load, so the column choice is fixed for the life of the process and every
	 * projection and where clause built below uses it.
	 */
	static
	{
		if (DeviceCapabilities.usesRelativePath())
		{
			DATA_COLUMN = MediaStore.MediaColumns.RELATIVE_PATH;
		}
	}

	/**
	 * Compared against the manufacturer reported by the build; pruneInvalidEntries uses it to
	 * decide whether playlist rows without a path are deleted.
	 */
	private static final boolean IS_SAMSUNG = "samsung".equalsIgnoreCase(Build.MANUFACTURER);

	/**
	 * Path-to-audio-id cache for the external audio table, matched without regard to case.
	 * refreshCache fills it, and clearCache empties it; an empty map makes the next refresh query
	 * again.
	 */
	private static CaseInsensitiveMap<Long> mediaIds = new CaseInsensitiveMap<Long>();
	/**
	 * Path-to-id cache for the external video table; clearCache leaves it alone, so it is reloaded
	 * only when it is empty or the storage roots change.
	 */
	private static CaseInsensitiveMap<Long> videoIds = new CaseInsensitiveMap<Long>();
	/**
	 * Path-to-audio-id cache for the phone-storage volume; it is filled only while that volume is
	 * available, and lookups for paths containing "/emmc/" use it instead of mediaIds.
	 */
	private static CaseInsensitiveMap<Long> emmcIds = new CaseInsensitiveMap<Long>();
	/**
	 * Storage roots joined as they were at the last reload, e.g. roots "/a" and "/b" give "/a/b";
	 * a different join makes refreshCache reload every cache. It starts empty, and the first
	 * refresh still loads because mediaIds starts empty.
	 */
	private static String lastStorageKey = "";

	/**
	 * Shared filter handed to File.listFiles when playlist files are collected from song folders.
	 */
	private static PlaylistFileFilter scanHelper = new PlaylistFileFilter();

	/**
	 * Does nothing while the media scanner runs; the import, cleanup and entry-update steps each
	 * check the same flag again, so a scan that starts midway stops them.
	 */
	public static void onStorageMounted(Context context) throws AppException
	{
		LogCategories.logMediaSource("Handle Storage Mounted");
		if (MediaScanner.isScanInProgress())
		{
			LogCategories.logMediaSource("Media Scanner is running");
			return;
		}
		else
		{
			LogCategories.logMediaSource("Media Scanner isn't running");
		}

		// Relative-path devices only rewrite playlist files and drop the caches; the import,
		// cleanup and music-store steps are skipped.
		if (DeviceCapabilities.usesRelativePath())
		{
			rebuildPlaylists();
			return;
		}

		LibraryState sis = LibraryStateProvider.getState();
		boolean autoClean = SyncSettings.isAutoClean();
		// Import runs before cleanup, so playlist rows created from files in this pass already
		// exist when duplicate and dead paths are pruned.
		if (SyncSettings.isForcePlaylists(context))
		{
			new LogSink();
			importPlaylists(context);
		}
		if (autoClean)
		{
			new LogSink();
			cleanupPlaylists(context, sis);
		}
		// Mirrors external playlists into the music-playlists store; the call returns early inside
		// when that store is unavailable.
		if (!DeviceCapabilities.usesRelativePath())
			updatePlaylistEntries(context);
		// Drops the audio caches so the next caller reloads them from the media store.
		clearCache();
	}

	/**
	 * Relative-path variant: it gathers every .plb and .m3u path known to the files table, plus
	 * the stored album-artist paths, then rewrites each file that lies under a media root.
	 */
	private static void rebuildPlaylists()
	{
		ArrayList<String> playlistFiles = new ArrayList<String>();
		collectPlaylistPaths(playlistFiles);
		normalizePlaylistFiles(playlistFiles);
		clearCache();
	}

	/**
	 * Looks up a playlist row by exact name in the given table and returns its id, or -1 when the
	 * cursor is null or empty. The name goes through sqlEscapeString, so quotes in it cannot break
	 * the clause. When names repeat, the first row the cursor returns wins.
	 */
	public static int getIdByName(String name, Uri uri)
	{
		int res = -1;

		// Find the playlist by name
		String selectionName = MediaStore.Audio.Playlists.NAME + " = " + DatabaseUtils.sqlEscapeString(name);
		Cursor c;
		synchronized (ContentDeleter.LOCK)
		{
			c = MediaStoreUtils.queryRows(uri, new String[] { MediaStore.Audio.Playlists._ID },
					selectionName);
		}
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{

					res = c.getInt(0);
				}
			}
			finally
			{
				c.close();
			}
		}
		return res;
	}

	/**
	 * The form the caches key a song's full path by: on relative-path devices the path below its
	 * volume, e.g. "/storage/emulated/0/Music/A/One.mp3" gives "Music/A/One.mp3"; elsewhere the
	 * path itself.
	 */
	private static String toCacheKey(String path)
	{
		// Null and non-relative devices pass straight through; a path on neither volume also comes
		// back unchanged, so its lookup just misses the cache.
		if (path == null || !DeviceCapabilities.usesRelativePath())
			return path;
		DeviceState info = SyncManager.getInstance();
		// The internal base is tried before the card volume; the added "/" keeps a volume
		// "/storage/abc" from matching "/storage/abcd/x.mp3".
		for (String volume : new String[] { info.getInternalBase(), info.getSdCardVolumePath() })
			if (volume != null && path.startsWith(volume + "/"))
				return path.substring(volume.length() + 1);
		return path;
	}

	/** Best effort check whether the media store holds a song with the given path. */
	public static boolean containsPath(Context context, String path)
	{
		// The path is turned into a cache key and the caches are refreshed before the lookup;
		// during a scan the refresh empties the audio maps, so the lookup runs against empty maps.
		path = toCacheKey(path);
		refreshCache();
		if (ConnectivityCheck.isPhoneMediaAvailable(context))
		{
			// "/emmc/" paths are routed to the phone cache only while that volume is available;
			// otherwise every path, null included, is checked in mediaIds.
			if (path != null && path.toLowerCase(Locale.US).contains("/emmc/"))
			{
				return emmcIds.containsCaseInsensitive(path);
			}
			else
			{
				return mediaIds.containsCaseInsensitive(path);
			}
		}
		return mediaIds.containsCaseInsensitive(path);
	}

	/**
	 * Reverse of getIdByName: it returns the name of the row with the given id, or an empty string
	 * when none is found, which callers test with length().
	 */
	private static String getPlaylistName(Context context, long playlistId, Uri uri)
	{
		String res = "";

		// Find the playlist by id
		String where = MediaStore.Audio.Playlists._ID + " = " + playlistId;
		Cursor c;
		synchronized (ContentDeleter.LOCK)
		{
			c = MediaStoreUtils.queryRows(uri,
					new String[] { MediaStore.Audio.Playlists.NAME }, where);
		}
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{

					res = c.getString(0);
				}
			}
			finally
			{
				c.close();
			}
		}
		return res;
	}

	/**
	 * Parses one playlist file line by line, resolving each entry through addPlaylistEntry
	 * relative to the file's folder. Accepted entries get consecutive play orders from 0, so a
	 * line that fails to resolve leaves no gap. On relative-path devices only the folder's own
	 * name is the base, e.g. "A" for ".../Music/A/list.plb".
	 */
	private static void readPlaylistFile(File f, LongSparseArray<List<Long>> idListsToUpdate,
			List<String> playlistFiles, Uri MEDIA_URI, boolean exclusiveEMMC)
	{
		if (FileUtils.exists(f))
		{
			String parentFileName = f.getParentFile().getAbsolutePath();
			if (DeviceCapabilities.usesRelativePath())
				parentFileName = f.getParentFile().getName();

			// The order counter is passed boxed, so addPlaylistEntry cannot change it; only this
			// loop advances it, and only on a true return.
			Long order = (long) 0;
			BomInputStream bis = null;
			BufferedReader br = null;
			try
			{
				bis = new BomInputStream(FileUtils.openInputStream(f));
				bis.skipBom();
				br = new BufferedReader(new InputStreamReader(bis), 8192);
				String s = br.readLine();
				while (s != null)
				{
					// Empty lines and lines starting with '#' are skipped without using up an
					// order number.
					if (s.length() > 0 && s.charAt(0) != '#')
					{
						// Refreshed for each entry; after the first load this only rebuilds the
						// joined storage roots. If a scan begins, the maps are emptied and every
						// later entry falls through to a direct query.
						refreshCache();

						// Validate the entry is valid
						if (addPlaylistEntry(s, parentFileName, idListsToUpdate, playlistFiles, order,
								MEDIA_URI, exclusiveEMMC))
						{
							order++;
						}
					}
					s = br.readLine();
				}
			}
			catch (IOException e)
			{
			}
			finally
			{
				// Closing the reader also closes the BomInputStream and the file stream wrapped
				// inside it.
				if (br != null)
				{
					try
					{
						br.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
		else
		{
			LogCategories.logMediaSource("Plb file " + f.getAbsolutePath() + " is missing");
		}
	}

	/**
	 * Copies the members of external playlist fromID into the music-store playlist whose row id is
	 * passed as fileName. It reads each member's path, path hash and play order, groups the orders
	 * by hash, adjusts each group with LongList.reverseDiffs against the highest order seen, and
	 * hands the result to updateMembersForPlaylist.
	 */
	public static void syncPlaylistMembers(Context context, long fromID, long fileName)
	{
		LongSparseArray<LongList> ml = new LongSparseArray<LongList>();
		String[] cols = new String[] { DATA_COLUMN,
				DATA_COLUMN + "_hashcode",
				MediaStore.Audio.Playlists.Members.PLAY_ORDER };
		// Starts at -1 so any member, even one at order 0, sets the maximum; with no members it
		// stays -1 and nothing is written.
		long biggestDiff = -1;

		Cursor c = null;
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", fromID);
		synchronized (ContentDeleter.LOCK)
		{
			c = MediaStoreUtils.queryRows(uri, cols, null);
		}
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					do
					{
						LongList labeled = null;
						String label = c.getString(0);
						long longValue = c.getLong(1);
						Long diff = c.getLong(2);

						// Track the highest play order
						if (diff > biggestDiff)
						{
							biggestDiff = diff;
						}
						// See if we've stored an entry for this hash already
						if (ml.indexOfKey(longValue) >= 0)
						{
							labeled = ml.get(longValue);
							// A repeated hash whose path equals the stored label adds its order to
							// the same list; if the label differs, the new row's order is dropped
							// and the earlier entry kept. The remove-then-put pair that follows
							// leaves the same entry stored.
							if (labeled.label.equals(label))
							{
								labeled.addValue(diff);
							}
							ml.remove(longValue);
						}
						else
						{
							labeled = new LongList();
							labeled.label = label;
							labeled.addValue(diff);
						}

						ml.put(longValue, labeled);
					} while (c.moveToNext());
				}
			}
			finally
			{
				c.close();
			}
		}

		if (ml.size() > 0)
		{
			// Iterates a clone because entries are removed and put back during the loop; keys do
			// not change, so positions in the clone stay valid while ml supplies the list for each
			// key.
			LongSparseArray<LongList> copy = ml.clone();
			for (int i = 0; i < copy.size(); i++)
			{
				long k = copy.keyAt(i);
				LongList diffs = ml.get(k);
				diffs.reverseDiffs(biggestDiff);
				ml.remove(k);
				ml.put(k, diffs);
			}

			// Only a non-empty member set is pushed, so an empty external playlist leaves the
			// music-store copy as it was.
			updateMembersForPlaylist(context, ml, fileName);
		}
	}

	/**
	 * Empties the named playlist's member rows in the external store, and in the phone store when
	 * that volume is available, but keeps the playlist rows themselves; deletePlaylist removes the
	 * rows.
	 */
	public static void removePlaylistByName(Context context, String playlistName)
	{
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		int i = getIdByName(playlistName, uri);
		if (i >= 0)
		{
			deleteRows(Uri.withAppendedPath(uri, i + "/" + MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY));
		}

		// See if we need to delete from the phone storage as well
		if (ConnectivityCheck.isPhoneMediaAvailable(context))
		{
			i = getIdByName(playlistName, MediaPlaylistSync.PHONE_PLAYLISTS_URI);
			if (i >= 0)
			{
				deleteRows(Uri.withAppendedPath(MediaPlaylistSync.PHONE_PLAYLISTS_URI, i + "/"
						+ MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY));
			}
		}
	}

	/**
	 * Two-pass prune: a dry run over each available store first, then a deleting pass over all of
	 * them only if some dry run returned false. The non-short-circuit & keeps every store checked
	 * after one reports false. pruneInvalidEntries returns false whenever it keeps any row or
	 * throws, so the deleting pass runs when at least one store has a row to keep.
	 */
	private static void cleanupPlaylists(Context context, LibraryState sis)
	{
		if (MediaScanner.isScanInProgress())
			return;

		boolean success = true;
		if (ConnectivityCheck.isMusicPlaylistsAvailable(context))
			success = pruneInvalidEntries(context, MUSIC_PLAYLISTS_URI, true);
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		success = success & pruneInvalidEntries(context, uri, true);
		if (ConnectivityCheck.isPhoneMediaAvailable(context))
			success = success & pruneInvalidEntries(context, PHONE_PLAYLISTS_URI, true);

		if (!success)
		{
			if (ConnectivityCheck.isMusicPlaylistsAvailable(context))
				pruneInvalidEntries(context, MUSIC_PLAYLISTS_URI, false);
			pruneInvalidEntries(context, uri, false);
			if (ConnectivityCheck.isPhoneMediaAvailable(context))
				pruneInvalidEntries(context, PHONE_PLAYLISTS_URI, false);
		}
	}

	/**
	 * Walks every playlist row in uri and marks a row for deletion when its path is absent on
	 * matching devices, empty, already held by an earlier kept row, names a file starting "._", or
	 * is a missing or empty .m3u file. With dryRun nothing is deleted. Either way it returns true
	 * only when every row was marked, and false on any exception.
	 */
	private static boolean pruneInvalidEntries(Context context, Uri uri, boolean dryRun)
	{
		try
		{
			boolean success = true;
			List<String> ids = new ArrayList<String>();
			Cursor c = null;
			synchronized (ContentDeleter.LOCK)
			{
				c = MediaStoreUtils.queryRows(
						uri,
						new String[] { MediaStore.Audio.Playlists.DATA, MediaStore.Audio.Playlists.NAME,
								MediaStore.Audio.Playlists._ID }, null);
			}

			if (c != null)
			{
				try
				{
					if (c.moveToFirst())
					{
						int dataCol = c.getColumnIndex(MediaStore.Audio.Playlists.DATA);
						int nameCol = c.getColumnIndex(MediaStore.Audio.Playlists.NAME);
						int idCol = c.getColumnIndex(MediaStore.Audio.Playlists._ID);

						do
						{
							boolean delete = false;
							String path = c.getString(dataCol);
							// Rows without a path are deleted only when both the filter flag and
							// the manufacturer check hold; otherwise they count as kept, and null
							// is recorded as a seen path.
							if (DeviceCapabilities.isMediaFilterNeeded() && path == null
									&& IS_SAMSUNG)
							{
								delete = true;
							}
							else if (path != null)
							{
								// ids holds the paths of rows kept so far, so a later row with the
								// same path counts as a duplicate; List.contains compares
								// case-sensitively.
								if (ids.contains(path))
								{
									delete = true;
								}
								else if (path.length() <= 0)
								{
									delete = true;
								}
								else
								{
									File f = new File(path);
									// A file that exists with content is kept unless its name
									// starts with "._". A missing or zero-length file is deleted
									// only when its path ends in .m3u in any case, so rows for
									// other missing files stay.
									if (FileUtils.exists(f) && FileUtils.length(f) != 0)
									{
										if (f.getName().startsWith("._"))
										{
											delete = true;
										}
									}
									else if (f.getAbsolutePath().toLowerCase(Locale.US).endsWith(".m3u"))
									{
										FileUtils.exists(f);
										delete = true;
									}
								}
							}

							if (delete)
							{
								if (!dryRun)
								{
									c.getString(nameCol);
									// Deletes by the row's own id appended to the table uri rather
									// than by path, so only this row of a set of duplicates goes.
									Uri pathUri = ContentUris.withAppendedId(uri, c.getInt(idCol));
									synchronized (ContentDeleter.LOCK)
									{
										MediaStoreUtils.deleteRowAsync(pathUri, null, null);
									}
								}
							}
							else
							{
								// Any kept row makes the whole result false.
								success = false;
								ids.add(path);
							}
						} while (c.moveToNext());
					}
				}
				finally
				{
					c.close();
				}
			}
			return success;
		}
		catch (Exception ex)
		{
			// Any failure reports false, which in cleanupPlaylists also triggers the deleting
			// pass.
			return false;
		}
	}

	/**
	 * Gathers candidate playlist files into fileExtsToUse unless a scan is running, in which case
	 * the list is left as it was.
	 */
	private static void collectPlaylistFiles(List<File> fileExtsToUse, boolean exclusiveEMMC)
	{
		if (MediaScanner.isScanInProgress())
			return;

		collectDirectoryFiles(fileExtsToUse, exclusiveEMMC);

	}

	/**
	 * Finds playlist files by listing, with scanHelper, every folder that holds a song and each of
	 * that folder's ancestors. Song paths come from the phone-media table when exclusiveEMMC is
	 * set and that volume is available, from the external audio table otherwise, and on
	 * relative-path devices as folder plus display name.
	 */
	private static void collectDirectoryFiles(List<File> fileExtsToUse, boolean exclusiveEMMC)
	{
		List<String> files = new ArrayList<String>();
		// Get a file listing from MediaStore
		if (DeviceCapabilities.usesRelativePath() == false &&
				ConnectivityCheck.isPhoneMediaAvailable(ResourceStrings.context) && exclusiveEMMC)
			collectDataPaths(files, PHONE_MEDIA_URI);
		else if (DeviceCapabilities.usesRelativePath() == false)
			collectDataPaths(files, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		else
			collectDataAndNames(files, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		// A set, so a folder shared by many songs is listed only once.
		Set<File> filesToScan = new HashSet<File>();
		for (String path : files)
		{
			if (path != null)
			{
				File tempFile = new File(path);

				// Collect every parent folder of the song
				File parent = tempFile.getParentFile();
				if (parent != null)
				{
					do
					{
						// Climbing stops at the first folder already in the set, since its
						// ancestors came in with it; e.g. after "/m/A/x.mp3" adds /m/A, /m and /,
						// the song "/m/B/y.mp3" adds /m/B and stops at /m.
						if (!filesToScan.add(parent))
							break;
						parent = parent.getParentFile();
					}
					while (parent != null);
				}
			}
		}

		for (File parent : filesToScan)
		{
			try
			{
				// listFiles returns null for a folder it cannot read; such folders and any thrown
				// exception are passed over, and the loop goes on with the next folder.
				File[] allFiles = parent.listFiles(scanHelper);
				if (allFiles != null && allFiles.length > 0)
				{
					fileExtsToUse.addAll(Arrays.asList(allFiles));
				}
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Queries the files table directly through the content resolver, not through MediaStoreUtils
	 * and without ContentDeleter.LOCK, for display names matching %.plb or %.m3u. SQLite's LIKE
	 * ignores ASCII case, so ".M3U" matches too. Each album-artist path from settings is then
	 * appended if not already present.
	 */
	private static void collectPlaylistPaths(List<String> playlistFiles)
	{
		Cursor query = ResourceStrings.context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
				new String[] { MediaStore.Files.FileColumns.DATA },
				MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE " + DatabaseUtils.sqlEscapeString("%.plb")
						+ " OR " + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE "
						+ DatabaseUtils.sqlEscapeString("%.m3u"), null, null);
		
		if (query != null)
		{
			try 
			{
				if (query.moveToFirst())
				{
					do 
					{
						playlistFiles.add(query.getString(0));
					} while (query.moveToNext());
				}
			}
			finally
			{
				query.close();
			}
		}
		Set<String> albumArtists = SyncSettings.getAlbumArtists();
		if (albumArtists.size() > 0)
		{
			for (String artistPath : albumArtists)
			{
				// List.contains is case-sensitive, so a settings path that differs from a found
				// one only in case is added a second time.
				if (playlistFiles.contains(artistPath) == false)
				{
					playlistFiles.add(artistPath);
				}
			}
		}
	}

	/**
	 * Counts cached audio ids across the external and phone volumes after a refresh; videos are
	 * not counted, and during a scan the refresh empties both maps first.
	 */
	public static int getCachedCount()
	{
		refreshCache();
		return mediaIds.size() + emmcIds.size();
	}

	/**
	 * Writes the songs as the members of the named playlist in the set's iteration order. Each
	 * tieBreakName becomes a cache key and then an audio id, and takes the next play order. A song
	 * missing from the cache is skipped without using up an order, e.g. A, missing, B get 0 and 1.
	 * With the phone volume available, "/emmc/" paths go to the phone-store playlist and the rest
	 * to the external one, numbered from one shared counter.
	 */
	public static void writePlaylistMembers(Context context, Set<MultiKeySortKey> allChoices,
			String playlistName)
	{
		if (MediaScanner.isScanInProgress())
			return;

		Uri ctt = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		int rowId = getIdByName(playlistName, ctt);
		Uri withAppendedId = Uri.withAppendedPath(ctt, rowId + "/" + MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);

		refreshCache();
		LongSparseArray<List<Long>> idList = new LongSparseArray<List<Long>>();

		long pos = 0;
		if (ConnectivityCheck.isPhoneMediaAvailable(context))
		{
			Uri phoneCtt = PHONE_PLAYLISTS_URI;
			int phoneRowId = getIdByName(playlistName, phoneCtt);

			Uri phoneMembersUri = Uri.withAppendedPath(phoneCtt, phoneRowId + "/" + MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);

			LongSparseArray<List<Long>> emmcIdList = new LongSparseArray<List<Long>>();
			for (MultiKeySortKey song : allChoices)
			{
				String fileName = toCacheKey(song.tieBreakName);
				if (fileName == null)
					continue;
				if (fileName.toLowerCase(Locale.US).contains("/emmc/"))
				{
					Long lId = emmcIds.getValue(fileName);
					if (lId == null)
						continue;
					List<Long> mem = null;
					// A song listed twice collects both positions under its id, e.g. id 7 at
					// positions 0 and 3 maps to [0, 3]; the remove-then-put pair stores the same
					// list again.
					if (emmcIdList.get(lId) != null)
					{
						mem = emmcIdList.get(lId);
						emmcIdList.remove(lId);
					}
					else
					{
						mem = new ArrayList<Long>();
					}
					mem.add(pos);
					emmcIdList.put(lId, mem);
				}
				else
				{
					Long lId = mediaIds.getValue(fileName);
					if (lId == null)
						continue;
					List<Long> mem = null;
					if (idList.get(lId) != null)
					{
						mem = idList.get(lId);
						idList.remove(lId);
					}
					else
					{
						mem = new ArrayList<Long>();
					}
					mem.add(pos);
					idList.put(lId, mem);
				}
				pos++;
			}
			// The phone-store list is applied before the external one; only the external call can
			// set off the mirror into the music store.
			updatePlaylistMembers(emmcIdList, phoneMembersUri, phoneRowId);
			updatePlaylistMembers(idList, withAppendedId, rowId);
		}
		else
		{
			for (MultiKeySortKey songPath : allChoices)
			{
				String fileName = toCacheKey(songPath.tieBreakName);

				if (fileName == null)
					continue;

				// Lookup the ID for the corresponding file name
				Long lId = mediaIds.getValue(fileName);

				if (lId == null)
					continue;

				List<Long> mem = null;
				if (idList.get(lId) != null)
				{
					mem = idList.get(lId);
					idList.remove(lId);
				}
				else
				{
					mem = new ArrayList<Long>();
				}
				mem.add(pos);
				idList.put(lId, mem);
				pos++;
			}
			updatePlaylistMembers(idList, withAppendedId, rowId);
		}
	}

	/**
	 * Reconciles the music-playlists store against external playlist names; it is skipped during a
	 * scan or when that store is unavailable.
	 */
	public static void updatePlaylistEntries(Context context)
	{
		if (MediaScanner.isScanInProgress())
			return;

		if (ConnectivityCheck.isMusicPlaylistsAvailable(context) == false)
			return;

		List<PlaylistEntry> phoneList = loadPhonePlaylists(context);

		List<PlaylistInfo> playlistList = loadStoragePlaylistEntries(context);

		applyPlaylistChanges(context, playlistList, phoneList);
	}

	/**
	 * Inserts a row holding only the name when no playlist of that name exists, then looks it up
	 * again to confirm; it returns false only when the row still cannot be found after the insert.
	 */
	private static boolean ensurePlaylist(String playlistName, Uri ctt)
	{
		int rowID = getIdByName(playlistName, ctt);
		if (rowID < 0)
		{
			ContentValues cv2 = new ContentValues(1);
			cv2.put(MediaStore.Audio.Playlists.NAME, playlistName);
			synchronized (ContentDeleter.LOCK)
			{
				MediaStoreUtils.insertRow(ctt, cv2);
			}

			// Verify the playlist was created
			rowID = MediaPlaylistSync.getIdByName(playlistName, ctt);
			if (rowID < 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Reloads the id caches when they are empty or the storage roots changed since the last
	 * reload. The roots are joined in order into one string and compared with lastStorageKey; a
	 * mismatch reloads all three maps even when they are not empty.
	 */
	private static void refreshCache()
	{
		// While the scanner runs, the audio caches are emptied instead of loaded, so lookups made
		// then miss and fall back to direct queries or report absence.
		if (MediaScanner.isScanInProgress())
		{
			clearCache();
			return;
		}

		DeviceState info = SyncManager.getInstance();
		boolean compareKeys = true;
		String storageKey = "";
		for (String location : info.getStorageRoots())
		{
			storageKey += location;
		}
		if (storageKey.equals(lastStorageKey) == false)
		{
			compareKeys = false;
		}

		// An empty mediaIds also takes this branch, so a volume with no audio queries again on
		// every call.
		if (mediaIds.size() == 0 || (compareKeys == false))
		{
			mediaIds.clear();
			emmcIds.clear();
			// lastStorageKey is set before the query, so a null cursor still counts as a reload
			// for the current roots; only the empty map triggers the next attempt.
			lastStorageKey = storageKey;
			String[] cols = new String[] { DATA_COLUMN, MediaStore.Audio.Media._ID };
			// On relative-path devices the display name is fetched as a third column and appended
			// to the folder, giving keys like "Music/A/One.mp3", the form toCacheKey produces.
			if (DeviceCapabilities.usesRelativePath())
				cols = new String[] { DATA_COLUMN, MediaStore.MediaColumns._ID,
						MediaStore.MediaColumns.DISPLAY_NAME };

			Cursor c = null;
			synchronized (ContentDeleter.LOCK)
			{
				c = MediaStoreUtils.queryRows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, null);
			}
			if (c != null)
			{
				try
				{
					mediaIds = new CaseInsensitiveMap<Long>(c.getCount());
					if (c.moveToFirst())
					{
						do
						{
							String dataColumn = c.getString(0);
							// Only this audio cache joins folder and name; videoIds and emmcIds
							// store the column value alone.
							if (DeviceCapabilities.usesRelativePath())
								dataColumn = dataColumn + c.getString(2);
							mediaIds.put(dataColumn, c.getLong(1));
						} while (c.moveToNext());
					}
				}
				finally
				{
					c.close();
				}
			}
		}

		// Video ids follow the same reload rule but are cleared only here, never through
		// clearCache.
		if (videoIds.size() == 0 || (compareKeys == false))
		{
			videoIds.clear();
			String[] cols = new String[] { DATA_COLUMN, MediaStore.Video.Media._ID };

			Cursor c = null;
			synchronized (ContentDeleter.LOCK)
			{
				c = MediaStoreUtils.queryRows(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, null);
			}
			if (c != null)
			{
				try
				{
					if (c.moveToFirst())
					{
						do
						{
							videoIds.put(c.getString(0), c.getLong(1));
						} while (c.moveToNext());
					}
				}
				finally
				{
					c.close();
				}
			}
		}

		// The phone cache loads only while its volume is present; it is already empty here
		// whenever the roots changed, because the audio branch above cleared it.
		if (ConnectivityCheck.isPhoneMediaAvailable(ResourceStrings.context)
				&& (emmcIds.size() == 0 || (compareKeys == false)))
		{
			String[] cols = new String[] { DATA_COLUMN, MediaStore.Audio.Media._ID };
			Cursor c = null;
			synchronized (ContentDeleter.LOCK)
			{
				c = MediaStoreUtils.queryRows(PHONE_MEDIA_URI, cols, null);
			}
			if (c != null)
			{
				try
				{
					if (c.moveToFirst())
					{
						do
						{
							emmcIds.put(c.getString(0), c.getLong(1));
						} while (c.moveToNext());
					}
				}
				finally
				{
					c.close();
				}
			}
		}
	}

	/**
	 * Counts the member rows of playlistUri by fetching their audio ids; a null or empty cursor
	 * gives 0.
	 */
	public static long getMemberCount(Context c, Uri playlistUri)
	{
		Cursor c2 = null;
		synchronized (ContentDeleter.LOCK)
		{
			c2 = MediaStoreUtils.queryRowsWithArgs(
					playlistUri, new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null,
					null, null);
		}
		try
		{
			if (c2 != null && c2.moveToFirst())
			{
				return c2.getCount();
			}
			else
			{
				return 0;
			}
		}
		finally
		{
			if (c2 != null)
			{
				c2.close();
			}
		}
	}

	/**
	 * Deletes every row under pathUri, with no where clause, while holding the shared lock; for a
	 * members uri that empties the playlist.
	 */
	private static void deleteRows(final Uri pathUri)
	{
		synchronized (ContentDeleter.LOCK)
		{
			MediaStoreUtils.deleteRowAsync(pathUri, null, null);
		}
	}

	/**
	 * Makes the members of playlistUri match idList, which maps an audio id to its wanted play
	 * orders. Current rows are grouped by audio id. Ids no longer wanted are deleted outright; ids
	 * on both sides have surplus rows deleted or renumbered and missing orders inserted; new ids
	 * are inserted. idList is edited in place and ends holding only what is inserted.
	 */
	private static void updatePlaylistMembers(LongSparseArray<List<Long>> idList, Uri playlistUri, long playListId)
	{
		String[] cols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER };

		Cursor c2 = null;
		synchronized (ContentDeleter.LOCK)
		{
			c2 = MediaStoreUtils.queryRows(playlistUri, cols, null);
		}

		/* This maps audio ids to the list of play orders they appear at, since a song can be in the playlist more
		 * than once */
		LongSparseArray<List<Long>> iId = new LongSparseArray<List<Long>>();

		// Pull all members for this playlist
		if (c2 != null)
		{
			try
			{
				if (c2.moveToFirst())
				{
					do
					{
						long lId = c2.getLong(0);
						Long diff = c2.getLong(1);
						// see if we already added this audio id
						List<Long> mem = null;
						if (iId.indexOfKey(lId) >= 0)
						{
							mem = iId.get(lId);
							mem.add(diff);
							iId.remove(lId);
							iId.put(lId, mem);
						}
						else
						{
							mem = new ArrayList<Long>();
							mem.add(diff);
							iId.put(lId, mem);
						}
					} while (c2.moveToNext());
				}
			}
			finally
			{
				c2.close();
			}
		}

		List<ContentValues> updates = new ArrayList<ContentValues>();
		List<String> whereUpdates = new ArrayList<String>();
		List<String> whereDeletes = new ArrayList<String>();

		// See which songs are new and which ones are no longer needed
		LongSparseArray<List<Long>> iId2 = iId.clone();
		for (int i = 0; i < iId2.size(); i++)
		{
			long id = iId2.keyAt(i);
			if (idList.indexOfKey(id) >= 0)
			{
				// We've already added this id
				ArrayList<Long> orderInFile = new ArrayList<Long>(iId2.get(id));
				ArrayList<Long> orderToStore = new ArrayList<Long>(idList.get(id));

				// Worked case, device orders [1, 4, 6] against wanted [4, 5]: 4 is in both and
				// drops out, leaving device [1, 6] and wanted [5]; the row at 1 is renumbered to 5
				// and the row at 6 is deleted.
				if (orderInFile.size() > orderToStore.size())
				{
					// There are more entries on the device than we have stored -- delete some
					// Remove extras that are in both lists
					ArrayList<Long> temp = new ArrayList<Long>(orderToStore);
					for (Long tempOrder : temp)
					{
						// tempOrder is a Long, so remove here drops the matching value. The later
						// remove(0) takes an int and drops by position.
						if (orderInFile.contains(tempOrder))
						{
							orderInFile.remove(tempOrder);
							orderToStore.remove(tempOrder);
						}
					}

					if (orderToStore.size() > 0)
					{
						for (Long order : orderToStore)
						{
							Long orderToDelete = orderInFile.get(0);
							orderInFile.remove(0);
							ContentValues cv = new ContentValues();
							cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
							updates.add(cv);
							whereUpdates.add(MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + id
									+ " AND " + MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = "
									+ orderToDelete);
						}
					}

					for (Long order : orderInFile)
					{
						whereDeletes.add(MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + id
								+ " AND " + MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = " + order);
					}

					// Since we've already handled this id, remove it from the list
					idList.remove(id);
				}
				else if (orderToStore.size() > orderInFile.size())
				{
					// We've added more times than there are on the device
					// Remove extras that are in both lists
					ArrayList<Long> temp = new ArrayList<Long>(orderToStore);
					for (Long tempOrder : temp)
					{
						if (orderInFile.contains(tempOrder))
						{
							orderInFile.remove(tempOrder);
							orderToStore.remove(tempOrder);
						}
					}

					// Worked case, device [1] against wanted [2, 3]: nothing matches, the row at 1
					// is renumbered to 2, and idList keeps [3] so one row is inserted. With device
					// [2] against wanted [2, 7], 2 drops out, nothing is renumbered, and 7 is
					// inserted.
					if (orderInFile.size() > 0)
					{
						for (Long order : orderInFile)
						{
							Long orderToDelete = orderToStore.get(0);
							orderToStore.remove(0);
							ContentValues cv = new ContentValues();
							cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, orderToDelete);
							updates.add(cv);
							whereUpdates.add(MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + id
									+ " AND " + MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = " + order);
						}
					}

					// Keep only the remaining orders so the extras get inserted
					idList.remove(id);
					idList.put(id, orderToStore);
				}
				else
				{
					// We had the same number of entries -- try to resolve conflicts first
					ArrayList<Long> temp = new ArrayList<Long>(orderToStore);
					for (Long tempOrder : temp)
					{
						if (orderInFile.contains(tempOrder))
						{
							orderInFile.remove(tempOrder);
							orderToStore.remove(tempOrder);
						}
					}
					// Equal counts: matching orders drop out in pairs, so both lists stay the same
					// size, and each leftover device row moves to a leftover wanted order in list
					// order; e.g. device [0, 9] against wanted [0, 5] renumbers 9 to 5.
					if (orderToStore.size() > 0)
					{
						// still don't match resolve
						if (orderInFile.size() == orderToStore.size())
						{
							for (Long order : orderToStore)
							{
								Long orderToDelete = orderInFile.get(0);
								orderInFile.remove(0);
								ContentValues cv = new ContentValues();
								cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
								updates.add(cv);
								whereUpdates.add(MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + id
										+ " AND " + MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = "
										+ orderToDelete);
							}
						}
					}
					idList.remove(id);
				}
			}
			else
			{
				// Not used, delete all entries
				iId.remove(id);
				whereDeletes.add(MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + id);
			}
		}

		// The batches run as deletes, then updates, then inserts, each only when non-empty; every
		// where clause names an audio id with the play order read earlier, so it targets rows as
		// they stood before this pass.
		if (whereDeletes.size() > 0)
		{
			synchronized (ContentDeleter.LOCK)
			{
				MediaStoreUtils.deleteBatchCompat(playlistUri, whereDeletes, null);
			}
		}

		if (whereUpdates.size() > 0)
		{
			synchronized (ContentDeleter.LOCK)
			{
				MediaStoreUtils.updateBatch(ResourceStrings.context, playlistUri, updates, whereUpdates);
			}
		}

		if (idList.size() > 0)
		{
			// Add the missing rows
			List<ContentValues> inserts = new ArrayList<ContentValues>();
			for (int i = 0; i < idList.size(); i++)
			{
				long id = idList.keyAt(i);
				List<Long> orders = idList.get(id);
				for (Long order : orders)
				{
					ContentValues v = new ContentValues();
					v.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
					v.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
					inserts.add(v);
				}
			}
			// Any exception from the bulk insert is ignored; the mirror step below still runs,
			// because idList is still non-empty.
			try
			{
				synchronized (ContentDeleter.LOCK)
				{
					MediaStoreUtils.bulkInsertAll(ResourceStrings.context, playlistUri, inserts);
				}
			}
			catch (Exception ex)
			{
			}
		}

		// If idList still holds entries, rows were inserted. Any change to an external store
		// playlist is mirrored into the music playlists store, matched by playlist name. When that
		// store has no row with the name, the playlist is exported there first. The mirror reads
		// the external store by id, so a phone store playlist's id is not looked up there.
		if (((whereDeletes.size() > 0) || (whereUpdates.size() > 0) || (idList.size() > 0))
				&& playlistUri.toString().startsWith(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString()))
		{
			if (ConnectivityCheck.isMusicPlaylistsAvailable(ResourceStrings.context))
			{
				// Found modified playlist, apply the changes to the music playlists
				String plName = getPlaylistName(ResourceStrings.context, playListId,
						MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
				long plId = -1;
				if (plName.length() > 0)
				{
					plId = getIdByName(plName, MUSIC_PLAYLISTS_URI);
				}
				if (plId < 0)
				{
					exportPlaylist(ResourceStrings.context, playListId);
					plId = getIdByName(plName, MUSIC_PLAYLISTS_URI);
				}

				// Members are copied only once a music-store id is known; if export and lookup
				// both fail, the music store is left as it was.
				if (plId > -1)
				{
					syncPlaylistMembers(ResourceStrings.context, playListId, plId);
				}
			}
		}
	}

	/**
	 * For each external playlist name: if the playlist still exists, every music-store entry with
	 * a matching name receives it through addToPlaylist, and when none matches it is created
	 * there. If it no longer exists, every matching music-store entry is deleted.
	 */
	private static void applyPlaylistChanges(Context context, List<PlaylistInfo> playlistList,
			List<PlaylistEntry> phoneList)
	{
		for (PlaylistEntry phonePlaylist : phoneList)
		{
			if (phonePlaylist.exists(context))
			{
				boolean contains = false;
				for (PlaylistInfo plInfo : new ArrayList<PlaylistInfo>(playlistList))
				{
					if (plInfo.matchesName(phonePlaylist))
					{
						contains = true;
						plInfo.addToPlaylist(context, phonePlaylist);
					}
				}
				if (contains == false)
				{
					phonePlaylist.create(context);
				}
			}
			else
			{
				// See if we need to delete the playlist
				for (PlaylistInfo plInfo : new ArrayList<PlaylistInfo>(playlistList))
				{
					if (plInfo.matchesName(phonePlaylist))
					{
						plInfo.deletePlaylist(context);
						// The loop walks a copy, so removing from the original is allowed, and a
						// deleted entry can no longer match a later external name.
						playlistList.remove(plInfo);
					}
				}
			}
		}
	}

	/**
	 * Music-store counterpart of updatePlaylistMembers. Rows are keyed by the path-hash column
	 * instead of audio id, and inserts also write the path column from each LongList's label. The
	 * same delete, renumber and insert rules apply, and dataToUpdate is edited in place.
	 */
	private static void updateMembersForPlaylist(Context context,
			LongSparseArray<LongList> dataToUpdate, Long fileName)
	{

		/* ID, PlayOrder */
		Uri uri = Uri.withAppendedPath(MUSIC_PLAYLISTS_URI,
				fileName + "/" + MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
		// Column names are built by prefixing "audio", e.g. "audio_data_hashcode" when DATA_COLUMN
		// is "_data".
		String[] cols = new String[] { "audio" + DATA_COLUMN + "_hashcode",
				MediaStore.Audio.Playlists.Members.PLAY_ORDER };
		Cursor c = null;
		/* This maps path hashes to the list of play orders they appear at, since a song can be in the playlist
		 * more than once */
		LongSparseArray<List<Long>> iId = new LongSparseArray<List<Long>>();

		synchronized (ContentDeleter.LOCK)
		{
			c = MediaStoreUtils.queryRows(uri, cols, null);
		}

		// Pull all members for this playlist
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					do
					{
						long lngHashCode = c.getLong(0);
						Long diff = c.getLong(1);

						// see if we already added this hash
						List<Long> mem = null;
						if (iId.indexOfKey(lngHashCode) >= 0)
						{
							mem = iId.get(lngHashCode);
							mem.add(diff);
							iId.remove(lngHashCode);
						}
						else
						{
							mem = new ArrayList<Long>();
							mem.add(diff);
						}
						iId.put(lngHashCode, mem);
					} while (c.moveToNext());
				}
			}
			finally
			{
				c.close();
			}
		}

		// Ends in "= " so each clause is completed by appending a hash and, where needed, a
		// play-order condition.
		String where = "audio" + DATA_COLUMN + "_hashcode = ";
		List<ContentValues> updates = new ArrayList<ContentValues>();
		List<String> whereUpdates = new ArrayList<String>();
		List<String> whereDeletes = new ArrayList<String>();

		// See which songs are new and which ones are no longer needed
		LongSparseArray<List<Long>> iId2 = iId.clone();
		for (int i = 0; i < iId2.size(); i++)
		{
			long id = iId2.keyAt(i);
			LongList list = dataToUpdate.get(id);
			if (list != null)
			{
				// We've already added this id
				ArrayList<Long> orderInFile = new ArrayList<Long>(iId2.get(id));
				ArrayList<Long> orderToStore = new ArrayList<Long>(list.values);
				Long orderToDelete = null;

				// See if we need to delete (too many on device), update, or insert
				if (orderInFile.size() > orderToStore.size())
				{
					// There are more entries on the device than we have stored -- delete some
					// Remove extras that are in both lists
					ArrayList<Long> temp = new ArrayList<Long>(orderToStore);
					for (Long tempOrder : temp)
					{
						if (orderInFile.contains(tempOrder))
						{
							orderInFile.remove(tempOrder);
							orderToStore.remove(tempOrder);
						}
					}

					if (orderToStore.size() > 0)
					{
						for (Long order : orderToStore)
						{
							orderToDelete = orderInFile.get(0);
							orderInFile.remove(0);
							ContentValues cv = new ContentValues();
							cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
							updates.add(cv);
							whereUpdates.add(where + id + " AND " + MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = "
									+ orderToDelete);
						}
					}

					for (Long order : orderInFile)
					{
						whereDeletes.add(where + id + " AND " + MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = "
								+ order);
					}

					// Since we've already handled this id, remove it from the list
					dataToUpdate.remove(id);
				}
				else if (orderToStore.size() > orderInFile.size())
				{
					// We've added more times than there are on the device
					// Remove extras that are in both lists
					ArrayList<Long> temp = new ArrayList<Long>(orderToStore);
					for (Long tempOrder : temp)
					{
						if (orderInFile.contains(tempOrder))
						{
							orderInFile.remove(tempOrder);
							orderToStore.remove(tempOrder);
						}
					}

					if (iId.size() > 0)
					{
						for (Long order : orderInFile)
						{
							orderToDelete = orderToStore.get(0);
							orderToStore.remove(0);
							ContentValues cv = new ContentValues();
							cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, orderToDelete);
							updates.add(cv);
							whereUpdates.add(where + id + " AND " + MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = "
									+ order);
						}
					}

					// Keep only the remaining orders so the extras get inserted
					dataToUpdate.remove(id);
					// A fresh LongList carries the label forward, so the extra rows are inserted
					// with the same path text.
					LongList remaining = new LongList();
					remaining.label = list.label;
					remaining.values = orderToStore;
					dataToUpdate.put(id, remaining);
				}
				else
				{
					// We had the same number of entries -- try to resolve conflicts first
					ArrayList<Long> temp = new ArrayList<Long>(orderToStore);
					for (Long tempOrder : temp)
					{
						if (orderInFile.contains(tempOrder))
						{
							orderInFile.remove(tempOrder);
							orderToStore.remove(tempOrder);
						}
					}
					if (orderToStore.size() > 0)
					{
						for (Long order : orderToStore)
						{
							orderToDelete = orderInFile.get(0);
							orderInFile.remove(0);
							ContentValues cv = new ContentValues();
							cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
							updates.add(cv);
							whereUpdates.add(where + id + " AND " + MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = "
									+ orderToDelete);
						}
					}
					dataToUpdate.remove(id);
				}
			}
			else
			{
				// Not used, delete all entries
				iId.remove(id);
				whereDeletes.add(where + id);
			}
		}

		if (whereDeletes.size() > 0)
		{
			synchronized (ContentDeleter.LOCK)
			{
				MediaStoreUtils.deleteBatchCompat(uri, whereDeletes, null);
			}
		}

		if (whereUpdates.size() > 0)
		{
			synchronized (ContentDeleter.LOCK)
			{
				MediaStoreUtils.updateBatch(context, uri, updates, whereUpdates);
			}
		}

		// Add the missing rows
		if (dataToUpdate.size() > 0)
		{
			List<ContentValues> inserts = new ArrayList<ContentValues>();
			for (int i = 0; i < dataToUpdate.size(); i++)
			{
				long id = dataToUpdate.keyAt(i);
				LongList list = dataToUpdate.get(id);
				for (Long order : list.values)
				{
					ContentValues v = new ContentValues();
					// One row is written per wanted order, so a song wanted twice gets two rows
					// with the same label and hash.
					v.put("audio" + DATA_COLUMN, list.label);
					v.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
					v.put("audio" + DATA_COLUMN + "_hashcode", id);
					inserts.add(v);
				}
			}
			synchronized (ContentDeleter.LOCK)
			{
				MediaStoreUtils.bulkInsertAll(context, uri, inserts);
			}
		}
	}

	/**
	 * Turns one playlist line into an audio id and records order under it in idListsToUpdate,
	 * returning true only when it did. The line is trimmed of trailing whitespace and joined to
	 * the folder; backslashes become slashes and doubled slashes collapse. On non-relative devices
	 * the file must exist. The id comes from mediaIds, or from emmcIds for exclusiveEMMC, falling
	 * back to a direct query on MEDIA_URI.
	 */
	private static boolean addPlaylistEntry(String s, String parentFileName,
			LongSparseArray<List<Long>> idListsToUpdate, List<String> playlistFiles, Long order,
			Uri MEDIA_URI, boolean exclusiveEMMC)
	{
		// Ignore trailing whitespace
		int len = s.length();
		while (len > 0 && Character.isWhitespace(s.charAt(len - 1)))
		{
			len--;
		}
		// Lines shorter than three characters after trimming are rejected; e.g. "a " trims to
		// length 1.
		if (len < 3)
			return false;

		String filePath = parentFileName + "/";

		if (len < s.length())
		{
			s = s.substring(0, len);
		}

		// Clean up the file path
		filePath += s;
		// Example: folder "/m/P" and line "A\x.mp3" give "/m/P/A/x.mp3"; a line starting with "/"
		// still lands under the folder, since "/m/P//A/x.mp3" collapses to "/m/P/A/x.mp3".
		filePath = filePath.replace("\\", "/");
		filePath = filePath.replace("//", "/");

		if (DeviceCapabilities.usesRelativePath() == false)
		{
			File f = new File(filePath);
			if (FileUtils.exists(f) == false)
			{
				return false;
			}
			else
			{
				filePath = f.getAbsolutePath();
			}
		}

		Long i = null;
		filePath = filePath.replace("//", "/");
		// The exclusiveEMMC flag picks one cache; a miss there goes straight to the query, never
		// to the other cache.
		if (exclusiveEMMC == false && mediaIds.containsCaseInsensitive(filePath))
		{
			i = mediaIds.getValue(filePath);
			playlistFiles.add(filePath);
		}
		else if (exclusiveEMMC && emmcIds.size() > 0
				&& emmcIds.containsCaseInsensitive(filePath))
		{
			i = emmcIds.getValue(filePath);
			playlistFiles.add(filePath);
		}
		else
		{
			// Lookup the ID for the corresponding file name
			String[] vals = new String[] { MediaStore.Audio.Media._ID };
			Cursor c = null;
			synchronized (ContentDeleter.LOCK)
			{
				// On relative-path devices the path is split by StringUtils.splitPath; all
				// segments but the last are rejoined with "/" and matched anywhere inside the
				// relative-path column with LIKE, while the last must equal DISPLAY_NAME exactly.
				// The first matching row's id is taken.
				if (DeviceCapabilities.usesRelativePath())
				{
					String[] files = StringUtils.splitPath(filePath);
					StringBuilder pathSection = new StringBuilder();
					for (int k = 0; k < files.length - 1; k++)
					{
						pathSection.append(files[k]);
						if (k != files.length - 2)
							pathSection.append("/");
					}
					String fileName = files[files.length - 1];
					String where = DATA_COLUMN + " LIKE " + DatabaseUtils.sqlEscapeString("%" + pathSection.toString() + "%");
					where += " AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(fileName);
					c = MediaStoreUtils.queryRows(
							MEDIA_URI, vals, where);
				}
				else
				{
					// Elsewhere the whole path is compared with LIKE and no wildcards added, which
					// in SQLite still ignores ASCII case.
					String where = DATA_COLUMN
							+ " LIKE " + DatabaseUtils.sqlEscapeString(filePath);
					c = MediaStoreUtils.queryRows(
							MEDIA_URI, vals, where);
				}
			}
			// A null or empty cursor rejects the entry without touching idListsToUpdate or
			// playlistFiles.
			if (c == null)
				return false;
			else
			{
				try
				{
					if (c.moveToFirst() == false)
						return false;

					i = c.getLong(0);
					playlistFiles.add(filePath);
				}
				finally
				{
					c.close();
				}
			}
		}

		if (i == null)
			return false;

		try
		{
			// Lookup the order for this file name
			List<Long> mem = null;
			// Repeated lines append their order to the id's existing list, e.g. the same song at
			// orders 2 and 5 yields [2, 5].
			if (idListsToUpdate.get(i) != null)
			{
				mem = idListsToUpdate.get(i);
				idListsToUpdate.remove(i);
			}
			else
			{
				mem = new ArrayList<Long>();
			}
			mem.add(order);

			// Save the result
			idListsToUpdate.put(i, mem);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Imports the playlist files found in one volume's song folders into the given playlist table,
	 * resolving entries against mediaUri.
	 */
	private static void scanPlaylists(Context context, Uri mediaUri, Uri playlistUri,
			boolean exclusiveEMMCPlaylist) throws AppException
	{
		if (MediaScanner.isScanInProgress())
			return;

		List<File> files = new ArrayList<File>();

		collectPlaylistFiles(files, exclusiveEMMCPlaylist);
		if (files.size() > 0)
		{
			// Scan each playlist

			processPlaylistFiles(context, files, mediaUri, playlistUri, exclusiveEMMCPlaylist);

		}
	}

	/**
	 * Empties only the two audio caches; videoIds and lastStorageKey survive, and refreshCache
	 * reloads on the next use because mediaIds is empty.
	 */
	public static void clearCache()
	{
		mediaIds.clear();
		emmcIds.clear();
	}

	/**
	 * Ensures the named playlist exists in the external store and, when that succeeds and the
	 * phone volume is available, in the phone store. It returns true only if every store tried has
	 * it; the phone store is not tried after an external failure.
	 */
	public static boolean createPlaylist(String playlistName)
	{
		boolean ensureEMMC = true;
		boolean ensureRoot = ensurePlaylist(playlistName, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
		if (ensureRoot)
		{
			if (ConnectivityCheck.isPhoneMediaAvailable(ResourceStrings.context))
			{
				ensureEMMC = ensurePlaylist(playlistName, PHONE_PLAYLISTS_URI);
			}
		}
		return ensureRoot && ensureEMMC;
	}

	/**
	 * Copies an external playlist's name and file path into a new music-store row and returns the
	 * insert's uri. It returns null when the id has no name; the path stays "" when its lookup
	 * finds nothing.
	 */
	public static Uri exportPlaylist(Context context, long playListId)
	{
		Uri ctt = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		String name = getPlaylistName(context, playListId, ctt);
		String path = "";

		Cursor c = null;
		synchronized (ContentDeleter.LOCK)
		{
			c = MediaStoreUtils.queryRowsWithArgs(
					ctt, new String[] { MediaStore.Audio.Playlists.DATA }, MediaStore.Audio.Playlists._ID + " = " + playListId, null, null);
		}
		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
					path = c.getString(0);
			}
			finally
			{
				c.close();
			}
		}

		if (name.length() > 0)
		{
			ContentValues cv = new ContentValues();
			cv.put(MediaStore.Audio.Playlists.NAME, name);
			cv.put(MediaStore.Audio.Playlists.DATA, path);
			synchronized (ContentDeleter.LOCK)
			{
				return MediaStoreUtils.insertRow(MUSIC_PLAYLISTS_URI, cv);
			}
		}
		return null;
	}

	/**
	 * Deletes a single row by id under uri; negative ids are ignored, and any exception is
	 * dropped.
	 */
	private static void deleteById(Context context, long id, Uri uri)
	{
		try
		{
			if (id >= 0)
			{
				Uri uri2 = Uri.withAppendedPath(uri, "" + id);
				synchronized (ContentDeleter.LOCK)
				{
					MediaStoreUtils.deleteRowAsync(uri2, null, null);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Removes the named playlist's row from the external store and, where each is available, from
	 * the phone and music stores, looking the name up separately in each store.
	 */
	public static void deletePlaylist(Context context, String playlistName)
	{
		Uri ctt = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		long rowID = getIdByName(playlistName, ctt);
		if (rowID > -1)
			deleteById(context, rowID, ctt);

		if (ConnectivityCheck.isPhoneMediaAvailable(context))
		{
			ctt = PHONE_PLAYLISTS_URI;
			rowID = getIdByName(playlistName, ctt);
			if (rowID > -1)
				deleteById(context, rowID, ctt);
		}

		if (ConnectivityCheck.isMusicPlaylistsAvailable(context))
		{
			ctt = MUSIC_PLAYLISTS_URI;
			rowID = getIdByName(playlistName, ctt);
			if (rowID >= -1)
				deleteById(context, rowID, ctt);
		}
	}

	/**
	 * Imports each playlist file into playlistUri. Entries are resolved first, and a file with
	 * none counts as a failure. A playlist already in the store is skipped when its stored path is
	 * a non-empty file and its members match the resolved paths one by one, ignoring case, in
	 * ascending play order. Any other file is rewritten through updatePlaylistFile. If no failure
	 * is recorded, the auto-add setting is switched off.
	 */
	private static void processPlaylistFiles(Context context, List<File> filesInDir, Uri mediaUri, Uri playlistUri, boolean exclusiveEMMCPlaylist)
	{
		boolean success = true;
		// Returns at once unless the auto-add setting is on, except on relative-path devices,
		// where it runs regardless.
		if (!SyncSettings.isAutoAddIncluded() && !DeviceCapabilities.usesRelativePath())
			return;
		if (MediaScanner.isScanInProgress())
			return;

		for (File playlistFile : filesInDir)
		{
			try
			{
				// Checked again before each file, so a scan starting mid-import stops before the
				// next file; success is then never recorded, and the setting stays on.
				if (MediaScanner.isScanInProgress())
					return;
				LongSparseArray<List<Long>> idListsToUpdate = new LongSparseArray<List<Long>>();
				List<String> playlistFiles = new ArrayList<String>();
				// Collect all song entries for this playlist and the order they're played in
				refreshCache();
				readPlaylistFile(playlistFile, idListsToUpdate, playlistFiles, mediaUri, exclusiveEMMCPlaylist);
				if (idListsToUpdate.size() > 0)
				{
					String plistNameToFind = playlistFile.getName();
					// Drops the last four characters, e.g. "Road.plb" and "Road.m3u" both become
					// "Road".
					plistNameToFind = plistNameToFind.substring(0, plistNameToFind.length() - 4);

					// replaceAll takes a regex; "\\.plb" matches a literal ".plb" anywhere in the
					// path, so an .m3u path comes back unchanged.
					String m3uFileName = playlistFile.getAbsolutePath().replaceAll("\\.plb", ".m3u");

					long playListId = getIdByName(plistNameToFind, playlistUri);

					if (playListId >= 0)
					{
						// Queries the playlist row itself to read its stored file path; a null
						// path means the skip check below is not attempted and the playlist is
						// rewritten.
						Uri playlistSongsUri = Uri.withAppendedPath(playlistUri, playListId + "");
						Cursor c = null;
						synchronized (ContentDeleter.LOCK)
						{
							c = MediaStoreUtils.queryRows(
									playlistSongsUri,
									new String[] { MediaStore.Audio.Playlists.DATA }, null);
						}

						String pathToPlaylistDirectory = null;
						if (c != null)
						{
							try
							{
								if (c.moveToFirst())
								{
									pathToPlaylistDirectory = c.getString(0);
								}
							}
							finally
							{
								c.close();
							}
						}

						// Only skip this step if we've already rebuilt this playlist -- otherwise rebuild it for a
						// tune count anomaly
						if (pathToPlaylistDirectory != null)
						{
							Cursor membersCursor = null;
							Uri uri = Uri.withAppendedPath(playlistUri, playListId + "/" + MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
							String[] cols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID,
									MediaStore.Audio.Playlists.Members.PLAY_ORDER, MediaStore.Audio.Playlists.Members.DATA };

							Integer count = null;
							TreeMap<Long, String> audioIdToPlayOrderMap = new TreeMap<Long, String>();
							List<String> playlistFileNames = new ArrayList<String>();
							synchronized (ContentDeleter.LOCK)
							{
								membersCursor = MediaStoreUtils.queryRows(uri, cols, null);
							}

							if (membersCursor != null)
							{
								try
								{
									if (membersCursor.moveToFirst())
									{
										count = membersCursor.getCount();

										do
										{
											try
											{
												// Only the first row for each play order is kept,
												// and the TreeMap yields paths sorted by order, e.g.
												// orders 3, 0, 1 come back as the paths at 0, 1, 3.
												if (!audioIdToPlayOrderMap.containsKey(membersCursor.getLong(1)))
													audioIdToPlayOrderMap.put(membersCursor.getLong(1),
															membersCursor.getString(2));
											}
											catch (Exception ignored)
											{
												// Skip rows that can't be read
											}
										} while (membersCursor.moveToNext());

										playlistFileNames.addAll(audioIdToPlayOrderMap.values());
									}
								}
								finally
								{
									membersCursor.close();
								}
							}
							if (count != null)
							{
								// count is the number of member rows, while idListsToUpdate counts
								// distinct song ids, so a playlist listing a song twice fails this
								// check and is rewritten.
								if (idListsToUpdate.size() == count && playlistFileNames.size() == playlistFiles.size())
								{
									File f2 = new File(pathToPlaylistDirectory);
									if (FileUtils.exists(f2) && FileUtils.length(f2)>0)
									{
										boolean fileSizesMatch = true;
										int i = 0;
										for (String file1 : playlistFiles)
										{
											// playlistFiles holds paths in file order, so each is
											// compared with the stored path at the same position.
											String file2 = playlistFileNames.get(i);
											if (file2 == null || file2.equalsIgnoreCase(file1) == false)
											{
												fileSizesMatch = false;
												break;
											}
											i++;
										}
										// continue skips updatePlaylistFile and the failure check
										// below, leaving success unchanged for this file.
										if (fileSizesMatch)
											continue;
									}
								}
							}
						}
					}

					updatePlaylistFile(plistNameToFind, playlistUri, playlistFile, m3uFileName, idListsToUpdate);
					// More than twice as many resolved paths as distinct ids counts as a failure,
					// e.g. 7 resolved lines over 3 songs fails while 6 over 3 does not.
					if (playlistFiles.size() > idListsToUpdate.size() * 2)
					{
						success = false;
					}
				}
				else
				{
					LogCategories.logMediaSource("Couldn't ensure a playlist with no resolvable songs");
					success = false;
				}
			}
			catch (Exception ex)
			{
				Logger.logError(ex);
				success = false;
			}
		}
		if (success)
		{
			// With the setting off, later calls return at the first check, except on relative-path
			// devices.
			SyncSettings.setAutoAddIncluded(false);
		}
	}

	/**
	 * Looks up songs whose path matches path with LIKE in the given table and builds a
	 * TrackInfoWithIds from the title, artist and album columns; with several matches the last row
	 * wins, and null comes back when none match.
	 */
	public static TrackInfoWithIds findSongByPath(Uri ALBUM_SERVICE, String path) throws JSONException
	{
		String where = MediaStore.Audio.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(path);
		Cursor c1 = null;
		synchronized (ContentDeleter.LOCK)
		{
			c1 = MediaStoreUtils.queryRows(ALBUM_SERVICE, new String[] {
					MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.DURATION }, where);
		}
		TrackInfoWithIds lastSI = null;
		if (c1 != null)
		{
			try
			{
				if (c1.moveToNext())
				{
					do
					{
						Thread.yield();
						String title = c1.getString(0);
						String artist = c1.getString(1);
						String album = c1.getString(2);
						long duration = c1.getLong(3);
						lastSI = new TrackInfoWithIds(title, artist);
						lastSI.setAlbum(album);
						lastSI.setMediaId(duration);
						lastSI.setFileNameSafe(path);
					} while (c1.moveToNext());
				}
			}
			finally
			{
				c1.close();
			}
		}

		return lastSI;
	}

	/**
	 * Appends the DATA_COLUMN value of every row in uri, nulls included; collectDirectoryFiles
	 * skips null paths itself.
	 */
	private static void collectDataPaths(List<String> pathsToReturn, Uri uri)
	{
		Cursor c = null;
		String[] cols = new String[] { DATA_COLUMN };
		synchronized (ContentDeleter.LOCK)
		{
			c = MediaStoreUtils.queryRows(uri, cols, null);
		}

		if (c != null)
		{
			try
			{
				if (c.moveToNext())
				{
					int colIndex = c.getColumnIndex(DATA_COLUMN);
					do
					{
						pathsToReturn.add(c.getString(colIndex));
					} while (c.moveToNext());
				}
			}
			finally
			{
				c.close();
			}
		}
	}

	/**
	 * Relative-path variant that joins the folder column and display name with File.separator,
	 * e.g. "Music/A/" and "One.mp3" give "Music/A//One.mp3"; java.io.File collapses the doubled
	 * slash when it is built from the string.
	 */
	private static void collectDataAndNames(List<String> pathsToReturn, Uri uri)
	{
		Cursor c = null;
		String[] cols = new String[] { DATA_COLUMN, MediaStore.MediaColumns.DISPLAY_NAME };
		synchronized (ContentDeleter.LOCK)
		{
			c = MediaStoreUtils.queryRows(uri, cols, null);
		}

		// Join each folder with its file name
		if (c != null)
		{
			try
			{
				if (c.moveToNext())
				{
					int colIndex = c.getColumnIndex(DATA_COLUMN);
					int colIndex2 = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					do
					{
						String data = c.getString(colIndex);
						String name = c.getString(colIndex2);
						pathsToReturn.add(data + File.separator + name);
					} while (c.moveToNext());
				}
			}
			finally
			{
				c.close();
			}
		}
	}

	/**
	 * Finds songs with exactly the track's title and returns the path of the one whose artist and
	 * album score highest under SongDatabase2.matchScore; a tie keeps the earlier row. A missing
	 * or "<unknown>" artist or album is compared as "Unknown". It returns null for an invalid
	 * track or when no title matches.
	 */
	private static String findMatchingPath(Context c, Uri uri, TrackInfoWithIds si) throws JSONException
	{
		String[] col = new String[] { MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media._ID, DATA_COLUMN };

		if (si.isValid() == false)
			return null;

		String where = MediaStore.Audio.Media.TITLE + "=" + DatabaseUtils.sqlEscapeString(si.getTitleValue());
		Cursor c1 = null;
		synchronized (ContentDeleter.LOCK)
		{
			c1 = MediaStoreUtils.queryRows(uri, col, where);
		}

		String lastPath = null;
		if (c1 != null)
		{
			try
			{
				if (c1.moveToNext())
				{
					int lastMatchValue = -1;
					int artistCol = c1.getColumnIndex(MediaStore.Audio.Media.ARTIST);
					int albumCol = c1.getColumnIndex(MediaStore.Audio.Media.ALBUM);
					int pathCol = c1.getColumnIndex(DATA_COLUMN);

					do
					{
						Thread.yield();

						// Found one, get the artist
						String p = c1.getString(artistCol);
						if (p == null || p.equalsIgnoreCase("<unknown>"))
						{
							p = "Unknown";
						}
						// Get the Album
						String a = c1.getString(albumCol);
						if (a == null || a.equalsIgnoreCase("<unknown>"))
						{
							a = "Unknown";
						}

						int matchValue = SongDatabase2.matchScore(si.getArtist(), p);
						matchValue += SongDatabase2.matchScore(si.getAlbum(), a);

						if (matchValue > lastMatchValue)
						{
							lastMatchValue = matchValue;
							lastPath = c1.getString(pathCol);
						}
					} while (c1.moveToNext());
				}
			}
			finally
			{
				c1.close();
			}
		}

		return lastPath;
	}

	/**
	 * Returns the song's own file name when it is non-empty and not one of the two excluded
	 * literal values. Otherwise it searches by metadata, first on the phone volume when available
	 * and then in the external table, and returns "" when neither finds a match.
	 */
	public static String resolveSongPath(TrackInfoWithIds song) throws JSONException
	{
		String fileName = song.getFileName();
		if (fileName != null && fileName.length() > 0 && !fileName.equals("Unknown")
				&& !"!^!".equals(fileName))
			return fileName;

		// Try resolving the song by meta-data
		String foundMatch = null;
		if (ConnectivityCheck.isPhoneMediaAvailable(ISyncrApp.appContext))
		{
			foundMatch = findMatchingPath(ISyncrApp.appContext, PHONE_MEDIA_URI, song);
			if (foundMatch != null)
				return foundMatch;
		}

		foundMatch = findMatchingPath(ISyncrApp.appContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		if (foundMatch == null)
			return "";
		else
			return foundMatch;
	}

	/**
	 * Rewrites a playlist file under the internal or card media root so that entries starting with
	 * "/" lose that slash, e.g. "/Music/A/x.mp3" becomes "Music/A/x.mp3". Files outside those
	 * roots, or with no such line, are left untouched, and any Throwable is logged rather than
	 * passed up.
	 */
	private static void normalizePlaylistFile(String playlistFilePath)
	{
		try
		{

			DeviceState info = SyncManager.getInstance();
			boolean isSDCardDir = false;
			// isSDCardDir becomes true when the path starts with either media root; the card root
			// is tested only when the internal one did not match.
			if (info.hasInternalStorage())
				isSDCardDir = playlistFilePath.startsWith(SyncStorage.getMediaRootDir(StorageLocation.Internal, info));

			if (!isSDCardDir && (info.hasSdCardStorage()))
			{
				isSDCardDir = playlistFilePath.startsWith(SyncStorage.getMediaRootDir(StorageLocation.SDCard, info));
			}
			if (isSDCardDir)
			{
				// Lines are written with the platform separator whatever the file used before.
				String lineEnd = System.getProperty("line.separator");
				ArrayList<String> lines = new ArrayList<String>();
				File f = new File(playlistFilePath);
				boolean madeAbsolute = false;
				if (FileUtils.exists(f))
				{
					BufferedInputStream stream = FileUtils.openInputStream(f);
					BomInputStream bis = new BomInputStream(stream);
					bis.skipBom();
					BufferedReader br = new BufferedReader(new InputStreamReader(bis), 8192);
					try
					{
						String line = br.readLine();
						while (line != null)
						{
							lines.add(line);
							if (line.length() > 0 && line.charAt(0) == '/')
							{
								madeAbsolute = true;
							}
							line = br.readLine();
						}
					}
					finally
					{
						br.close();
					}

					// Rewrite absolute entries as relative ones
					if (madeAbsolute)
					{
						// The whole file has been read and closed before it is reopened for
						// output.
						BufferedOutputStream out = new BufferedOutputStream(FileOps.openOutputStream(f));
						try
						{
							// Each rewrite starts with a fixed three-byte prefix, then writes
							// every line with one leading slash removed where present; getBytes
							// uses the platform default charset.
							out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, 0, 3);
							for (String line : lines)
							{
								if (line.startsWith("/"))
								{
									line = line.substring(1);
								}
								out.write((line + lineEnd).getBytes());
							}
						}
						finally
						{
							out.close();
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			Logger.logError(e);
		}
	}

	private static void normalizePlaylistFiles(List<String> playlistsToNormalize)
	{
		for (String path : playlistsToNormalize)
		{
			normalizePlaylistFile(path);
		}
	}

	/**
	 * Stores one imported playlist: it finds or creates the named playlist, points its path column
	 * at a file, and writes its members. With full file access or a writable source, the source is
	 * first copied to m3uFileName, and on non-relative devices the row is pointed at that copy;
	 * otherwise the row points at the source file itself.
	 */
	private static void updatePlaylistFile(String playListName, Uri helper, File newFile, String m3uFileName,
			LongSparseArray<List<Long>> files)
	{
		if (DeviceCapabilities.hasFullFileAccess() || newFile.canWrite())
		{
			FileOps.copyPath(newFile.getAbsolutePath(), m3uFileName);
			int id = getIdByName(playListName, helper);
			if (id < 0)
			{
				// createPlaylist also tries the phone store and its result is ignored; only the
				// second lookup in helper decides whether the row and members are written.
				createPlaylist(playListName);
				id = getIdByName(playListName, helper);
			}
			if (id >= 0)
			{
				if (DeviceCapabilities.usesRelativePath() == false)
				{
					ContentValues cv = new ContentValues();
					cv.put(DATA_COLUMN, m3uFileName);
					synchronized (ContentDeleter.LOCK)
					{
						MediaStoreUtils.updateRow(
								Uri.withAppendedPath(helper, id + ""), cv, null);
					}
				}
				updatePlaylistMembers(files, Uri.withAppendedPath(helper, id + "/"
						+ MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY), id);
			}
		}
		else
		{
			int id = getIdByName(playListName, helper);
			if (id < 0)
			{
				createPlaylist(playListName);
				id = getIdByName(playListName, helper);
			}

			if (id >= 0)
			{
				ContentValues cv = new ContentValues();
				cv.put(DATA_COLUMN, newFile.getAbsolutePath());
				synchronized (ContentDeleter.LOCK)
				{
					MediaStoreUtils.updateRow(
							Uri.withAppendedPath(helper, id + ""), cv, null);
				}
				updatePlaylistMembers(files, Uri.withAppendedPath(helper, id + "/"
						+ MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY), id);
			}

		}
	}

	/**
	 * On non-relative devices with the phone volume available, the phone store is imported first
	 * using phone-cache lookups only, then the external store; otherwise only the external store
	 * is imported.
	 */
	private static void importPlaylists(Context context) throws AppException
	{
		if (MediaScanner.isScanInProgress())
			return;

		if (!DeviceCapabilities.usesRelativePath() && ConnectivityCheck.isPhoneMediaAvailable(context))
		{
			scanPlaylists(context, PHONE_MEDIA_URI, PHONE_PLAYLISTS_URI, true);
			scanPlaylists(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					false);
		}
		else
		{
			scanPlaylists(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					false);
		}
	}

	/**
	 * Builds one PlaylistEntry per name in the external playlist table, in cursor order; names are
	 * not deduplicated.
	 */
	private static List<PlaylistEntry> loadPhonePlaylists(Context c)
	{
		List<PlaylistEntry> playlistList = new ArrayList<PlaylistEntry>();
		Uri ctt = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		String[] cols = new String[] { MediaStore.Audio.Playlists.NAME };

		Cursor c1 = null;
		synchronized (ContentDeleter.LOCK)
		{
			c1 = MediaStoreUtils.queryRows(ctt, cols, null);
		}
		if (c1 != null)
		{
			try
			{
				if (c1.moveToFirst())
				{
					do
					{
						String pName = c1.getString(0);
						playlistList.add(new PlaylistEntry(c, pName));
					} while (c1.moveToNext());
				}
			}
			finally
			{
				c1.close();
			}
		}
		return playlistList;
	}

	/**
	 * Builds one PlaylistInfo from each row of the music-playlists store, reading path, id and
	 * name; the list is empty when that store is unavailable.
	 */
	private static List<PlaylistInfo> loadStoragePlaylistEntries(Context c)
	{
		Uri ctt;
		Cursor c1;
		String[] cols = new String[] { DATA_COLUMN, MediaStore.Audio.Playlists._ID,
				MediaStore.Audio.Playlists.NAME };
		List<PlaylistInfo> playlistList = new ArrayList<PlaylistInfo>();

		// Load playlists from the music playlists store
		if (ConnectivityCheck.isMusicPlaylistsAvailable(c))
		{
			ctt = MUSIC_PLAYLISTS_URI;
			synchronized (ContentDeleter.LOCK)
			{
				c1 = MediaStoreUtils.queryRows(ctt, cols, null);
			}
			if (c1 != null)
			{
				try
				{
					if (c1.moveToFirst())
					{
						do
						{
							PlaylistInfo info = new PlaylistInfo(c1);
							playlistList.add(info);
						} while (c1.moveToNext());
					}
				}
				finally
				{
					c1.close();
				}
			}
		}
		return playlistList;
	}
}
