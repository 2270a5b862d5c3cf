/*
 * Records one play or skip of a track in an XML play-count library and copies that library out to
 * storage. logPlayCount filters the request, picks the target directory and, holding LOCK, calls
 * updatePlayCount. updatePlayCount makes sure the internal file exists, then writePlayCounts
 * streams it through a PlayCountXmlHandler into a temp file. The temp file is renamed over the
 * internal file, which is then copied to the chosen directory. Because every step runs under LOCK,
 * two calls cannot both read and rewrite the same files at once.
 */
package playcount;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.MediaSyncManager;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.StorageDirs;

import app.velvetec.LogCategories;
import app.velvetec.PlayerPackages;

import app.mediastore.TrackInfoWithIds;

import app.settings.DirectoryProvider;
import app.settings.FileOps;
import app.settings.StringResIds;
import app.settings.SongDatabase2;
import app.settings.SyncManager;
import app.settings.SyncSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;

public class PlayCountLogger {


	/**
	 * File name of the library, read from resources on the first logPlayCount call and reused
	 * after that; it is only assigned while LOCK is held.
	 */
	private static String libraryFileName;
	/**
	 * Guards the whole read-modify-write of the internal and external files. It is public, so
	 * other classes can synchronize on it as well.
	 */
	public static final Object LOCK = new Object();
	
	/**
	 * Returns true only when the handler reports success and ensureXmlFile accepts toFile. Any
	 * exception, including a failed refresh or parse, is logged and gives false.
	 */
	private static boolean writePlayCounts(final File fromFile, final File toFile, TrackInfoWithIds trackInfo, int playIncrement, int skipIncrement, Long lastTimestamp) {
		try {
			// refresh the song
			try (SongDatabase2 db = new SongDatabase2()) {
				// refreshSong may return null, and in that case the caller's trackInfo is used
				// unchanged.
				TrackInfoWithIds tmpTrackInfo = db.refreshSong(trackInfo);
				if (tmpTrackInfo != null) {
					trackInfo = tmpTrackInfo;
				}
			}

			// Only a confidence level of exactly 6 sets the isVideo flag that the handler writes
			// for the new or matched song.
			boolean isVideo = trackInfo.getConfidenceLevel() == 6;

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;

			// if there's a tmpfile, remove it
			if (FileUtils.exists(toFile)) {
				// A leftover temp file is deleted so the handler always writes into an empty file.
				toFile.delete();
			}
			// create the file (or overwrite if it exists)
			toFile.createNewFile();

			boolean success;
			OutputStream oss = null;
			try {
				// Append is false, so the stream truncates toFile.
				oss = new BufferedOutputStream(new FileOutputStream(toFile, false));

				PlayCountXmlHandler xmlHandler = new PlayCountXmlHandler(oss, trackInfo, playIncrement, skipIncrement, lastTimestamp, isVideo);

				sp = spf.newSAXParser();

				// When this setting is on, the input comes from FileUtils.openInputStream instead
				// of letting the parser open the file by path.
				if (SyncSettings.isEscapeEnabled()) {
					InputStream is = FileUtils.openInputStream(fromFile);
					sp.parse(is, xmlHandler);
				} else
					sp.parse(fromFile, xmlHandler);

				// The flag is false if the handler saw a parse error or any exception in its
				// callbacks.
				success = xmlHandler.isSuccessful();
			} finally {
				if (oss != null) {
					oss.close();
				}
				// The length check runs after the stream is closed, so buffered bytes have already
				// been written to the file.
				LogSink.verify(() -> FileUtils.length(toFile) > 0);
			}

			if (success) {
				return (StorageDirs.ensureXmlFile(toFile, "library", false));
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		return false;
	}

	/**
	 * Deletes the internal copy whenever the external library file is missing, so counts kept for
	 * an external file that is gone are not copied back out.
	 */
	private static void clearInternalPlayCounts(File localLibraryFile, File sdCardLibraryFile) {
		try {
			if (!FileUtils.exists(sdCardLibraryFile)) {
				LogCategories.logPlayCounts("Removing internal playcounts because external is removed");
				LogCategories.logPlayCounts("Path to external = " + sdCardLibraryFile);
				deleteInternalFile(localLibraryFile);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Order matters: notify MediaSyncManager, drop a stale internal file, ensure the internal file
	 * exists, write the temp file, rename it, then copy it out. Throwable is caught, so no failure
	 * reaches logPlayCount.
	 */
	private static void updatePlayCount(File syncDir, File realLibraryFile, TrackInfoWithIds trackInfo, int playIncrement, int skipIncrement, long timeOfListen, String package_data) {
		try {
			LogCategories.logPlayCounts("Updating playcount for = " + trackInfo.getTitleValue() + " / " + trackInfo.getAlbum());

			MediaSyncManager.onPlayCountChanged(trackInfo, playIncrement, skipIncrement, timeOfListen, package_data);

			// The internal file lives in the app's files directory, and the temp file takes the
			// same path with "tmp" appended.
			File playLogFile = new File(ISyncrApp.appContext.getFilesDir() + "/" + ISyncrApp.appContext.getString(StringResIds.play_count_file));
			final File tmpPlayCountFile = new File(playLogFile.toString() + "tmp");

			// if the local xml file doesn't exist, create it now:
			clearInternalPlayCounts(playLogFile, realLibraryFile);
			if (!StorageDirs.ensureXmlFile(playLogFile, "library", false)) {
				LogCategories.logPlayCounts( "crap! can't make the local xml file for some reason!");
				return;
			}

			// fill the xml file with this information:
			boolean success = writePlayCounts(playLogFile, tmpPlayCountFile, trackInfo, playIncrement, skipIncrement, timeOfListen);

			// If the write failed or the rename fails, the internal file keeps its previous
			// content and nothing is copied out.
			if (success && tmpPlayCountFile.renameTo(playLogFile)) {
				// mkdir creates only the last path level. A null syncDir skips it.
				if (syncDir != null)
					syncDir.mkdir();

				if (FileOps.copyPathAndScan(playLogFile.getAbsolutePath(), realLibraryFile.getAbsolutePath(), true)) {
					LogCategories.logPlayCounts( "successfully moved play count to the sd card");
				} else {
					LogCategories.logPlayCounts("man... couldn't simply move the file to the sd card");
				}
			} else {
				LogCategories.logPlayCounts("couldn't overwrite the existing playcounts... wonder why?");
			}
		} catch (Throwable e) {
			Logger.logException(e);
		}  finally {
			LogCategories.logPlayCounts("Finished logging play-count");
		}
	}
	
	/**
	 * Only the file name is passed to Context.deleteFile, so the file is looked up in the app's
	 * private files directory. The boolean that deleteFile returns is ignored, and true here means
	 * only that nothing threw.
	 */
	private static boolean deleteInternalFile(File file) {
		try {
			ISyncrApp.appContext.deleteFile(file.getName());
			return true;
		} catch (Exception e) {
			Logger.logException(e);
		}
		return false;
	}

	/**
	 * Public entry point. It returns without writing when the track is null, when the package
	 * check matches, or when both increments end up at zero.
	 */
	public static void logPlayCount(TrackInfoWithIds t, int playIncrement, int skipIncrement, String package_data) {
		// if we are supposed to log a null song, just get out
		if (t == null) {
			LogCategories.logPlayCounts("Refuse to log playcount for t == null");
			return;
		}
		try {
			// Skips logging when the track's search query equals the other player package and
			// package_data is "iTunes.Sync.Android".
			if (PlayerPackages.getAnotherPlayerPackage().equals(t.getSearchQuery()) && "iTunes.Sync.Android".equals(package_data)) {
				LogCategories.logPlayCounts("Rocket Player doesn't need our help!");
				return;
			}
		} catch (JSONException e) {
			// A JSONException is only logged, and logging continues.
			Logger.logException(e);
		}

		// The time is taken before waiting for LOCK, so it reflects when the call was made.
		long timeOfListen = System.currentTimeMillis();
		// skips are only counted when skip counting is enabled
		if (skipIncrement > 0 && !SyncSettings.isSkipCountEnabled()) {
			skipIncrement = 0;
		}

		// if the increments are 0, bail
		if (playIncrement == 0 && skipIncrement == 0) {
			LogCategories.logPlayCounts("Refuse to log playcount when increment == 0");
			return;
		}		
			
		synchronized(LOCK) {
			try {
				DirectoryProvider dp = SyncManager.getInstance();

				if (libraryFileName == null) {
					libraryFileName = ISyncrApp.appContext.getString(StringResIds.play_count_file);
				}

				File syncDir;
				File realLibraryFile;
				// A playback location of 1 selects the system library directory. Any other value
				// selects the sync library directory.
				if (SyncSettings.getPlaybackLocation() == 1) {
					syncDir = StorageDirs.getSystemLibraryDir(dp, false);
					realLibraryFile = new File(syncDir + File.separator + libraryFileName);
				} else {
					syncDir = StorageDirs.getSyncLibraryDir(dp, false);
					realLibraryFile = new File(syncDir + File.separator + libraryFileName);
				}
				// When the chosen storage is absent the other one is used, as for bookmarks and
				// ratings.
				if (syncDir == null) {
					File systemDir = StorageDirs.getSystemLibraryDir(dp, false);
					syncDir = systemDir != null ? systemDir : StorageDirs.getSyncLibraryDir(dp, false);
					realLibraryFile = new File(syncDir + File.separator + libraryFileName);
				}

				LogCategories.logPlayCounts("Entering _log song");
				updatePlayCount(syncDir, realLibraryFile, t, playIncrement, skipIncrement, timeOfListen, package_data);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}
}
