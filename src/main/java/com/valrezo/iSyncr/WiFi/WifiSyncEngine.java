/*
 * Runs one Wi-Fi sync pass. runSync calls the steps in a fixed order: reset the counters and log
 * the storage layout, push local files and change files up to the session, load every playlist's
 * tracks into TrackCache, move folders and tracks between drives, remove abandoned files, count
 * what is left to download, and then download each playlist on a small thread pool while an
 * M3uWriter builds that playlist's file. The static counters and the three SyncError sets collect
 * results across the whole run, and runSync's finally block writes them to SyncSettings.
 * driveFlags keeps one boolean per drive, which is passed as the third argument of status lookups.
 * Cancellation and thread interruption are polled through checkCancelled between steps.
 */
package com.valrezo.iSyncr.WiFi;

import app.sync.SyncError;
import listener.SyncListener;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.FileEntry;
import com.valrezo.tools.FileLogger;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.StorageDirs;

import app.velvetec.CaseInsensitiveMap;
import app.velvetec.DeviceCapabilities;
import app.velvetec.LogCategories;
import app.velvetec.PlayerPackages;
import app.velvetec.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.mediastore.MediaStoreUtils;

import tags.ContentDeleter;

import app.settings.DirectoryProvider;
import app.settings.FileOps;
import app.settings.MediaUtils;
import app.settings.PremiumFacade;
import app.settings.StoragePrefs;
import app.settings.StringResIds;
import app.settings.SyncManager;
import app.settings.SyncSettings;

import app.library.ItemStatus;
import app.library.LibraryItem;
import app.library.LibraryXmlHandler;
import app.library.ProtocolException;
import app.library.StatusResult;
import app.library.StorageLocation;
import app.library.StringPair;
import app.library.SyncAction;
import app.library.SyncFile;
import app.library.SyncNotifier2;
import app.library.SyncStorage;
import app.library.VersionChecks;

/**
 * NewApi lint warnings are suppressed for the whole class; calls to newer StatFs methods are
 * guarded at runtime by DeviceCapabilities checks instead.
 */
@SuppressLint("NewApi")
public class WifiSyncEngine {
	
	/**
	 * These counters are static, so every engine instance shares them. Only release() resets them,
	 * at the start of runSync, and runSync's finally block copies them into SyncSettings. Apart
	 * from deletedCount, which deleteAbandoned raises, they change only on the thread that runs
	 * syncPlaylists.
	 */
	public  static int songsAdded = 0;
	public  static int errorCount = 0;
	public  static int deletedCount = 0;
	public  static int skippedCount = 0;
	public  static int liteLimitedCount = 0;
	/**
	 * All three sets hold SyncError values, so a track that appears in several playlists is
	 * counted once. For example, a track already on disk in two playlists adds one to
	 * skippedCount, because its SyncError goes into alreadyOnDisk the first time.
	 */
	public  static HashSet<SyncError> syncedTracks = new HashSet<SyncError>();
	public  static HashSet<SyncError> alreadyOnDisk = new HashSet<SyncError>();
	public  static HashSet<SyncError> uncheckedTracks = new HashSet<SyncError>();
	/**
	 * The lock is static, so downloadAlbumArt runs for one item at a time across all worker
	 * threads and all engine instances.
	 */
	private static final Object lock = new Object();
	
	
	/**
	 * Builds one playlist file. Calls must come in the order open, then addEntry any number of
	 * times, then finish. Entries are kept in a TreeMap keyed by the track's position in the
	 * playlist, so downloads that finish out of order on different threads are still written in
	 * playlist order. The header goes to a temp file in the cache directory at open, and the
	 * entries are written at finish.
	 */
	private class M3uWriter {
		/**
		 * writeLock guards the output stream across open and finish. entryLock guards insertions
		 * into the entries map, since addEntry is called both from download threads and from the
		 * main loop.
		 */
		final private Object writeLock = new Object();
		final private Object entryLock = new Object();

		/**
		 * Maps playlist position to a finished line that includes the separator. A second entry at
		 * the same position replaces the first.
		 */
		private final TreeMap<Integer, String> entries = new TreeMap<Integer, String>();
		private BufferedOutputStream out = null;
		/**
		 * Set by open. Used to resolve the media root that entry paths are written relative to.
		 */
		private StorageLocation drive = StorageLocation.Default;
		private String lineSeparator;
		private File finalFile = null;
		private File tempFile = null;
		private String playlistName = "";

		M3uWriter() {
			lineSeparator = System.getProperty("line.separator");
		}

		/**
		 * True when the temp file has any bytes, as reported by FileUtils.length.
		 */
		private boolean hasTempData() {
			return FileUtils.length(tempFile) > 0;
		}

		/**
		 * Adds nothing unless open produced a stream; if it did not, the entry is logged and
		 * dropped. Only items whose hidden flag is set get a line. The line is the track path
		 * relative to the drive's media root, built by SyncStorage.buildRelativeTrackPath. The
		 * position is the track's one-based index in the playlist, taken from syncPlaylists.
		 */
		public void addEntry(LibraryItem item, int position) throws ProtocolException {
			if (out != null) {
				if (item.hidden) {
					String trackName = SyncStorage.buildRelativeTrackPath(
							SyncStorage.getMediaRootDir(drive, storage), item);
					String line = trackName + lineSeparator;
					if (line != null && line.length() > 0) {
						synchronized (entryLock) {
							if (entries != null) {
								log("Putting " + item.getTitle() + " at position " + position
										+ " ---" + playlistName);
								// A repeated position overwrites the earlier line, so each
								// playlist slot holds at most one line.
								entries.put(position, line);
							}
						}
					} else {
						log("Refusing to make an M3U entry for " + item.getTitle());
					}
				} else {
					log("Not writing playlist entry for non audio file " + item.getTitle());
				}
			} else {
				log("Buffered Writer is null");
			}
		}

		/**
		 * Returns false without writing when open failed or finish has already run, because out is
		 * then null; the temp file is still deleted by the outer finally. Otherwise it writes the
		 * sorted entries, closes the stream and returns true, whether or not the final file was
		 * replaced. The caller therefore sends its change notification even for an unchanged
		 * playlist.
		 */
		public boolean finish() throws Exception {
			synchronized (writeLock) {
				try {
					if (out == null) {
						return false;
					}
					try {
						// The TreeMap iterates by ascending key. Entries added at positions 3, 1
						// and 2 are written in the order 1, 2, 3. Positions skipped by failed or
						// non-hidden tracks leave no gap in the file.
						synchronized (entries) {
							if (entries != null && entries.size() > 0) {
								for (Map.Entry<Integer, String> entry : entries.entrySet()) {
									String line = entry.getValue();
									if (line != null && line.length() > 0) {
										out.write(line.getBytes());
									}
								}
							}
						}
					} finally {
						// The stream is closed even if a write throws. Setting out to null makes
						// any later finish return false and any later addEntry drop its item.
						out.close();
						out = null;
					}
					log("Finished playlist file for " + playlistName);

					LogSink.check(() -> hasTempData());

					// When a final file already exists, the MD5 of that file is compared with the
					// MD5 of the temp file. If they match, the existing file is left in place and
					// the method returns true; the temp file is removed by the outer finally.
					if (FileUtils.exists(finalFile)) {
						LogCategories.debug("checking md5 for " + finalFile.getAbsolutePath());
						String newMd5 = StorageDirs.md5(finalFile
								.getAbsolutePath());
						LogCategories.debug("checking md5 for " + tempFile.getAbsolutePath());
						String oldMd5 = StorageDirs
								.md5(tempFile.getAbsolutePath());
						if (newMd5 != null) {
							if (newMd5.equals(oldMd5)) {
								log("Not updating playlist " + playlistName
										+ " file, it would be unchanged");
								return true;
							}
						}
					}

					// An existing final file that cannot be written is deleted before the temp
					// file is renamed onto its path.
					if (FileUtils.exists(finalFile) && !finalFile.canWrite()) {
						FileOps.delete(finalFile, true);
					}

					// A copy with the .plb extension is written beside the playlist and registered
					// through SyncSettings.addPlaylistFile. For example, ".../Mix.m3u" gives
					// ".../Mix.plb". String.replace changes every ".m3u" in the absolute path, not
					// just the extension.
					String newFile = finalFile.getAbsolutePath().replace(".m3u", ".plb");
					File file = new File(newFile);
					copyFile(tempFile, file, true);
					SyncSettings.addPlaylistFile(file.getAbsolutePath());
					// The temp file is moved onto the final path, and the second true asks FileOps
					// to scan the result.
					FileOps.renameFileAndScan(tempFile, false,
							finalFile, true);

					log("Create playlist " + playlistName + " file");

				} finally {
					// Runs on every exit, including the early false return. After a successful
					// rename the temp file no longer exists at this path.
					FileOps.delete(tempFile, true);
				}
				return true;
			}
		}

		/**
		 * Picks a name that is unique, ignoring case, among all playlists this engine has opened.
		 * A name that sanitizes to empty becomes "IllegalName". If "Rock" is taken, "rock" becomes
		 * "rock 2"; if "rock 2" is also taken, the loop tries "rock 3", and so on.
		 */
		public void open(SyncFile playlist, StorageLocation location) throws ProtocolException {
			playlistName = StringUtils.sanitizeName(playlist.name);
			if (playlistName == null || playlistName.length() == 0) {
				playlistName = "IllegalName";
			}

			if (usedNames.containsCaseInsensitive(playlistName)) {
				final String template = playlistName + " %d";
				int suffix = 2;
				do {
					playlistName = String.format(template, suffix);
					suffix++;
				} while (usedNames.containsCaseInsensitive(playlistName));
			}
			
			// The chosen name is recorded so later playlists in this run avoid it. usedNames is
			// never cleared during the engine's lifetime.
			usedNames.put(playlistName, playlistName);

			drive = location;

			File dest = ISyncrApp.appContext.getCacheDir();
			// The temp name is the playlist name with "m3u.tmp" appended and no separating dot,
			// for example "Rock 2m3u.tmp" in the app cache directory.
			tempFile = new File(dest.getAbsolutePath() + File.separator + playlistName + "m3u.tmp");
			finalFile = new File(SyncStorage.getPlaylistPath(wifiService, playlistName, drive, storage));

			// A leftover temp file that cannot be written is deleted before the stream is reopened
			// over it.
			if (FileUtils.exists(tempFile) && !tempFile.canWrite()) {
				FileOps.delete(tempFile, true);
			}

			log("Save m3u file to " + finalFile.getAbsolutePath());

			try {
				synchronized (writeLock) {
					out = new BufferedOutputStream(FileOps.openOutputStream(tempFile));
					// UTF-8 byte order mark
					final byte[] unicodeOutput = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
					out.write(unicodeOutput, 0, unicodeOutput.length);
					// getBytes uses the platform default charset for the header line, as it does
					// for the entry lines in finish.
					String playlistTitle = "#EXTM3U" + lineSeparator;
					byte[] playlistOut = playlistTitle.getBytes();
					out.write(playlistOut);
				}

				log("creating Playlist file for " + playlistName);
			} catch (IOException e) {
				synchronized (writeLock) {
					out = null;
				}
				Logger.error(e);
			}
		}
	}

	/**
	 * Used as the Android Context for settings lookups, system services and notifications
	 * throughout the engine.
	 */
	ISyncrWiFiService wifiService = null;
	/**
	 * One boolean per resolved drive. isDriveEnabled reads it and passes it as the third argument
	 * of getStatus in getDownloadSize and transferTracks. release and the track moves set it to
	 * true; getDownloadSize and fetchPlaylistInfo reset it to false.
	 */
	Map<StorageLocation, Boolean> driveFlags = new HashMap<StorageLocation, Boolean>();
	/**
	 * The main session. syncPlaylists gives each download thread its own copy of it.
	 */
	private WiFiSyncSession library = null;
	/**
	 * Null until release() assigns it from SyncManager, so every method that reads storage must
	 * run after release, as runSync arranges.
	 */
	private DirectoryProvider storage = null;
	private List<SyncFile> playlists = null;
	private CaseInsensitiveMap<String> usedNames = new CaseInsensitiveMap<String>();

	/**
	 * Copied in the constructor. A null or Default entry is resolved to the default storage again
	 * at each place that reads it.
	 */
	private Map<SyncFile, StorageLocation>  playlistDrives = null;
	private SyncListener progressListener = null;
	/**
	 * Total number of unsynced tracks across both drives, summed by countTracks. transferItem
	 * receives it as the overall total next to each download's running index.
	 */
	private int trackCount = 0;

	private TrackCache trackCache = null;

	private FileLogger logger;

	/**
	 * The upload methods set these flags, and uploadPlaylists reads them to choose its scheduling
	 * delay. Each flag reflects the result for the last file its method processed.
	 */
	private boolean playCountsUploaded;
	private boolean ratingsUploaded;
	private boolean bookmarksUploaded;

	/**
	 * The playlist list and the drive map are copied, so changes the caller makes later do not
	 * affect this run. TrackCache is built over the same session but loads nothing until it is
	 * first asked.
	 */
	public WifiSyncEngine(
			final WiFiSyncSession library, 
			ISyncrWiFiService service, 
			final List<SyncFile> playlists,
			Map<SyncFile, StorageLocation> playlistDrives,
			 SyncListener progressListener)
	{
		this.library = library;
		wifiService = service;
		this.playlists = new ArrayList<SyncFile>(playlists);
		this.playlistDrives = new HashMap<SyncFile, StorageLocation>(playlistDrives);
		trackCache = new TrackCache(library);
		this.progressListener = progressListener;
		LibraryItem.clearCache();
	}

	/**
	 * Returns the bytes still needed on one drive. Across all playlists that resolve to this
	 * drive, the distinct items (by key) are collected, and then each item's status is summed. No
	 * and Scheduled add the full getHostId value. Old and DifferentSize add getHostId minus the
	 * status's expiryMillis. With count set, the number of such items is logged and added to
	 * trackCount. The drive flag is cleared at the end.
	 */
	private long getDownloadSize(final StorageLocation drive, boolean count) throws Exception {
		final boolean isSyncOnly = SyncSettings.isSyncOnlyChecked(wifiService);
		long totalSize = 0;
		// Use a map to prevent the same item from counting more than once
		Map<Long, LibraryItem> items = new HashMap<Long, LibraryItem>();
		for (final SyncFile file : playlists) {
			StorageLocation loc = playlistDrives.get(file);
			if(loc == null || loc == StorageLocation.Default)
				loc = SyncSettings.getDefaultStorage(wifiService, storage);
			
			if (loc == drive) {
				int added = 0;
				for (final LibraryItem item : trackCache.getTracksCached(file, drive)) {
					// Without premium, each playlist contributes at most 100 new distinct items.
					// Items skipped as unchecked, or already counted from an earlier playlist, do
					// not use up that allowance. A 150-track playlist that shares 20 tracks with
					// an earlier one contributes up to 100 further tracks.
					if (PremiumFacade.isPremium() || added < 100) {
						if (isSyncOnly && !item.isSample) {
							continue;
						}
						if (!items.containsKey(item.key)) {
							added++;
							items.put(item.key, item);
						}
					} else
						break;
				}
			}
		}

		int itemCount = 0;
		for (final LibraryItem item : items.values()) {
			// The status lookup uses the drive's current flag. countTracks runs this for each
			// drive in turn, and each call clears its own drive's flag only after its lookups are
			// done.
			final StatusResult status = item.getStatus(wifiService, drive, isDriveEnabled(drive), storage);
			switch (status.status) {
			case Old:
			case DifferentSize:
				itemCount++;
				totalSize += item.getHostId() - status.expiryMillis;
				break;
			case No:
			case Scheduled:
				itemCount++;
				totalSize += item.getHostId();
				break;
			default:
				break;
			}
		}
		if (count) {
			log(String.format("Unsynced tracks for %s drive: %d", drive.name(), itemCount));
			trackCount += itemCount;
		}

		setDriveFlag(drive, false);

		return totalSize;
	}

	/**
	 * Sums getHostId over the distinct selected items for this drive, whatever their status on
	 * disk, with the same free-version cap of 100 new items per playlist. checkSpace compares this
	 * total against free space plus the media already on the drive, as given by
	 * getPseudoAvailable.
	 */
	private long getPlaylistsSize(final StorageLocation drive) throws Exception {
		final boolean isSyncOnly = SyncSettings.isSyncOnlyChecked(wifiService);
		long totalSize = 0;
		// Use a map to prevent the same item from counting more than once
		Map<Long, LibraryItem> items = new HashMap<Long, LibraryItem>();

		for (final SyncFile file : playlists) {
			StorageLocation loc = playlistDrives.get(file);
			
			if(loc == null || loc == StorageLocation.Default)
				loc = SyncSettings.getDefaultStorage(wifiService, storage);
			
			if (loc == drive) {
				int counted = 0;
				for (final LibraryItem item : trackCache.getTracksCached(file, drive)) {
					if (!PremiumFacade.isPremium() && counted >= 100) {
						break;
					}
					if (isSyncOnly && !item.isSample) {
						continue;
					}
					if (!items.containsKey(item.key)) {
						counted++;
						items.put(item.key, item);
					}
				}
			}
		}

		for (LibraryItem item : items.values()) {
			totalSize += item.getHostId();
		}

		return totalSize;
	}

	/**
	 * When overwrite is false, the copy is skipped if the destination exists with the same length
	 * as the source. When overwrite is true, FileOps.copyFile is always called.
	 */
	private void copyFile(File src, File dst, boolean overwrite) {
		if (!overwrite && FileUtils.exists(dst) && FileUtils.length(dst) == FileUtils.length(src))
			return;
		FileOps.copyFile(src, dst, true);
	}

	/**
	 * Returns a fixed player folder name under the given storage root. updateRatingsFile uses it
	 * to place a copy of the ratings file.
	 */
	private File getAppDir(String rootDir) {
		return new File(rootDir, "RocketPlayer");
	}

	/**
	 * Removes files under the drive's media root that no selected playlist uses, then empty
	 * folders and stale playlist files. First it builds keepMe, the lowercase full paths of every
	 * selected track as laid out on this drive. With atStart true, only playlists assigned to this
	 * drive add paths. With atStart false, as called before transfers, every playlist adds paths,
	 * so tracks meant for the other drive survive long enough to be moved.
	 */
	private void deleteAbandoned(final StorageLocation drive, boolean atStart) throws Exception
	{
		SyncNotifier2.notifyStorageStatus(wifiService, library.syncSettings, drive);

		boolean isSyncOnly = SyncSettings.isSyncOnlyChecked(wifiService);
		
		HashSet<String> keepMe = new HashSet<String>();

		for (final SyncFile playlist : playlists) {
			StorageLocation playlistDrive = playlistDrives.get(playlist);
			if (playlistDrive == null || playlistDrive == StorageLocation.Default) {
				playlistDrive = SyncSettings.getDefaultStorage(wifiService, storage);
			}

			if (playlistDrive != drive && atStart) {
				continue;
			}

			// Tracks come from TrackCache, so this relies on fetchPlaylistInfo having loaded every
			// playlist already; otherwise the call would trigger a load.
			final List<LibraryItem> tracks = trackCache.getTracksCached(playlist, drive);

			for (final LibraryItem track : tracks) {
				if (isSyncOnly && !track.isSample) {
					continue;
				}
				SyncStorage.throwIfInterrupted(wifiService);
				String path = SyncStorage.buildTrackFullPath(track, drive, storage);
				final File file = new File(path);
				if (!keepMe.contains(file.getAbsolutePath())) {
					// Paths are stored lowercased with Locale.US, and later checks lowercase the
					// file path the same way, so matching ignores case on any device locale.
					keepMe.add(file.getAbsolutePath().toLowerCase(Locale.US));
				}
			}
		}

		String rootDir = SyncStorage.getMediaRootDir(drive, storage);
		File root = new File(rootDir);
		List<FileEntry> deleteMe = new ArrayList<FileEntry>();

		// Holds the sanitized names of the selected playlists. Root-level .m3u and .plb files
		// whose base name is not in this list are queued for deletion.
		List<String> playlistNames = new ArrayList<String>();
		for (final SyncFile playlist : playlists) {
			playlistNames.add(StringUtils.sanitizeName(playlist.name));
		}

		// The walk covers three levels: folders under the root, their children, and their
		// children's files. Only media files, per FileUtils.isMediaFile, are considered for
		// deletion; other files are left alone.
		if (FileUtils.isDirectory(root)) {
			FileEntry[] entries = FileUtils.listEntries(root);

			if (entries != null) {
				for (final FileEntry entry : entries) {
					if (FileUtils.isDirectoryEntry(entry)) {
						FileEntry[] children = FileUtils.listChildEntries(entry);
						if (children != null) {
							// counts the children that will be gone; if it matches the
							// number of children, the directory is deleted too
							int deletedChildren = 0;
							for (final FileEntry child : children) {
								if (FileUtils.isDirectoryEntry(child)) {
									FileEntry[] grandChildren = FileUtils.listChildEntries(child);
									if (grandChildren == null)
										continue;
									int count = 0;
									// Each media file not in keepMe, other than AlbumArt.jpg, is
									// queued and counted. Both the run-wide deletedCount and the
									// local count go up.
									for (final FileEntry grandkid : grandChildren) {
										if (FileUtils.isMediaFile(grandkid)) {
											if (keepMe.contains(grandkid.getPath().toLowerCase(Locale.US))
													|| grandkid.getName().equalsIgnoreCase("AlbumArt.jpg")) {

												// Do nothing, this deserves to
												// stay
											} else {
												Logger.debug("Deleting abandoned track " + grandkid.getPath());
												log(String.format("Deleting abandoned track: \"%s\"",
														grandkid.getPath()));
												SyncStorage.throwIfInterrupted(wifiService);
												deleteMe.add(grandkid);
												deletedCount++;
												count++;
											}
										}
									}
									// only the album art would be left
									if (grandChildren.length - count == 1) {
										// When exactly one entry of the folder would remain, the
										// folder's AlbumArt.jpg is queued too if it exists. For
										// example, with 5 entries of which 4 are abandoned tracks,
										// 5 - 4 = 1, so the art is queued and count reaches 5.
										File artwork = new File(String.format(
												"%s/%s", child.getPath(), "AlbumArt.jpg"));
										FileEntry artworkEntry = FileUtils.toEntry(artwork);

										if (FileUtils.existsEntry(artworkEntry)) {
											Logger.debug("Deleting abandoned album art " + artworkEntry.getPath());
											log(String.format("Deleting abandoned art: \"%s\"",
													artworkEntry.getPath()));
											SyncStorage.throwIfInterrupted(wifiService);
											deleteMe.add(artworkEntry);
											count++;
										}
									}
									// The folder itself is queued only when every entry in its
									// listing was queued. One kept track, or any non-media file,
									// leaves it in place.
									if (count != grandChildren.length) {
										continue;
									}
									// nothing is left in this directory, delete it
									Logger.debug("Deleting empty directory " + child.getPath());
									log(String.format("Deleting empty dir: \"%s\"",
											child.getPath()));
									deleteMe.add(child);
								} else {
									// This branch handles a file sitting directly in a top-level
									// folder. It lists that top-level folder again; a null listing
									// or a non-media file skips the rest of the branch.
									FileEntry[] grandChildren = FileUtils.listChildEntries(entry);
									if (grandChildren == null || !FileUtils.isMediaFile(child))
										continue;

									if (!keepMe.contains(child.getPath().toLowerCase(Locale.US))
											&& !child.getName().equalsIgnoreCase("AlbumArt.jpg")) {
										deletedCount++;
										Logger.debug("Deleting abandoned track " + child.getPath());
										log(String.format("Deleting abandoned track: \"%s\"",
												child.getPath()));
										SyncStorage.throwIfInterrupted(wifiService);
										deleteMe.add(child);
										deletedChildren++;
									}
									int artCount = 0;
									// The top-level folder's art is queued only when the folder
									// has exactly one child. The folder itself is queued when that
									// art was found and its listing has exactly one entry.
									if (children.length == 1) {
										File artwork = new File(String.format(
												"%s/%s", entry.getPath(), "AlbumArt.jpg"));
										if (FileUtils.exists(artwork)) {
											Logger.debug("Deleting abandoned album art " + artwork.getAbsolutePath());
											log(String
													.format("Deleting abandoned art: \"%s\"", artwork.getAbsolutePath()));
											SyncStorage.throwIfInterrupted(wifiService);
											deleteMe.add(FileUtils.toEntry(artwork));
											artCount = 1;
										}
									}
									if (artCount != grandChildren.length) {
										continue;
									}
									Logger.debug("Deleting empty directory " + entry.getPath());
									log(String.format("Deleting empty dir: \"%s\"", entry.getPath()));
									deleteMe.add(entry);
								}
								deletedChildren++;
							}
							// deletedChildren is raised when a direct file is queued, and again at
							// the end of the loop for each child whose branch did not continue.
							// The top-level folder is queued when the tally equals its number of
							// children.
							if (deletedChildren == children.length) {
								Logger.debug("Deleting empty directory " + entry.getPath());
								log(String.format("Deleting empty dir: \"%s\"", entry.getPath()));
								deleteMe.add(entry);
							}
						}
					} else {
						// Root-level files are checked by extension, ignoring case. Playlist files
						// with no matching selected playlist name are queued, and any "tmp.tmp" is
						// always queued.
						if (entry.getName().toLowerCase(Locale.US).endsWith(".m3u")) {
							if (!playlistNames.contains(entry.getName().replace(".m3u", ""))) {
								log(String.format("Deleting \"%s\"", entry.getPath()));
								deleteMe.add(entry);
							}
						}
						else if (entry.getName().toLowerCase(Locale.US).endsWith(".plb")) {
							if (!playlistNames.contains(entry.getName().replace(".plb", ""))) {
								log(String.format("Deleting \"%s\"", entry.getPath()));
								deleteMe.add(entry);
							}
						}
						else if (entry.getName().equalsIgnoreCase("tmp.tmp")) {
							log(String.format("Deleting \"%s\"", entry.getPath()));
							deleteMe.add(entry);
						}
					}
				}
			}
		}

		// Applies only on the KitKat-but-not-Lollipop range when the storage is read-only and the
		// media root sits under its read-only root. Entries are deleted one by one, and the
		// MediaStore rows for every path that was actually deleted are then removed.
		if (DeviceCapabilities.isKitKat() && !DeviceCapabilities.isLollipop()
				&& storage.isReadOnly() && rootDir.startsWith(storage.getReadOnlyRoot())) {

			LogSink update = new LogSink();
			HashSet<String> paths = new HashSet<String>();

			// The queue is processed from last to first. Progress reports deleteMe.size() - i, so
			// with 10 entries the first report says 1 of 10 and the last says 10 of 10.
			for (int i = deleteMe.size() - 1; i >= 0; i--) {
				SyncStorage.throwIfInterrupted(wifiService);
				FileEntry entry = deleteMe.get(i);

				String path = entry.getPath();

				// A progress notification is sent for the first entry, and after that only once
				// more than 500 ms have passed since the last one. reset restarts the timer.
				if (i == deleteMe.size() - 1 || update.elapsed() > 500L) {
					String abbrev = entry.getPath().replace(rootDir, "");
					SyncNotifier2.notifyRenamedFile(wifiService, library.syncSettings, drive,
							abbrev, (deleteMe.size() - i), deleteMe.size());
					update.reset();
				}

				if (FileOps.deleteEntry(entry, true)) {
					paths.add(path);
				}
			}

			Uri contentURI = MediaStore.Files.getContentUri("external");
			List<String> selections = new ArrayList<String>();
			for (String file : paths) {
				String filepath = file.toLowerCase(Locale.US);

				if (filepath.endsWith("jpg")) {
					// album art
				} else if (filepath.endsWith("m3u")) {
					// playlist
				} else if (filepath.endsWith("plb")) {
					// playlist
				} else {
					// audio file
				}
				// Each path becomes a prefix match on the _data column, escaped with
				// DatabaseUtils.sqlEscapeString. A deleted folder therefore also removes the rows
				// of everything that was under it.
				selections.add("_data LIKE " + DatabaseUtils.sqlEscapeString(file + "%"));
			}
			if (selections.size() > 0) {
				// All selections are removed in one call, under the lock shared with
				// ContentDeleter.
				synchronized (ContentDeleter.LOCK) {
					MediaStoreUtils.deleteWhereAny(contentURI, selections, null);
				}
			}

			// delete the root if nothing is left in it
			File files[] = FileUtils.listFiles(root);
			if (files != null && files.length == 0) {
				FileOps.delete(root, false);
				return;
			}
		}
		else
		{
			// On every other configuration, entries that no longer exist when their turn comes are
			// skipped, so they get neither a progress notification nor a delete call.
			LogSink update = new LogSink();
			
			for (int i = deleteMe.size() - 1; i >= 0; i--) {
				SyncStorage.throwIfInterrupted(wifiService);
				FileEntry entry = deleteMe.get(i);
				
				if (FileUtils.existsEntry(entry)) {
					Logger.info("Delete file = " + entry.getPath());
					if (i == deleteMe.size() - 1 || update.elapsed() > 500L) {
						String abbrev = entry.getPath().replace(rootDir, "");
						SyncNotifier2.notifyRenamedFile(wifiService, library.syncSettings, drive,
								abbrev, deleteMe.size() - i, deleteMe.size());
						update.reset();
					}
					new LogSink();
					FileOps.deleteEntry(entry, true);
				}
			}
		}
	}

	/**
	 * Downloads every selected playlist. The thread count is min(3, memoryClass / 10), but at
	 * least 1: a memory class of 24 gives 2 threads, 16 gives 1, and 64 gives 3. Each playlist
	 * gets its own fixed pool, one session copy per thread, and one future slot per thread.
	 * Downloads are handed out round-robin, and a slot's previous download must finish before the
	 * next one is submitted to it.
	 */
	private void syncPlaylists() throws Throwable {

		checkCancelled();

		int preferredThreads = 3;
		int megs = ((ActivityManager)wifiService.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass(); 
		preferredThreads = Math.min(preferredThreads, megs / 10);
		preferredThreads = Math.max(preferredThreads, 1);
		
		
		Logger.debug("Using " + preferredThreads + " threads");
		
		SyncNotifier2.notifyResumed(wifiService, library.syncSettings);

		boolean isSyncOnly = SyncSettings.isSyncOnlyChecked(wifiService);

		// Counts only playlists whose drive is present. Without premium, only the first such
		// playlist is downloaded; every later one is marked FinishedWithErrors.
		int count = 0;
		if (isSyncOnly) {
			log("Sync checked.");
		}
		// running number of scheduled downloads across all playlists
		int downloadCount = 0;
		
		for (final SyncFile playlist : playlists) {

			StorageLocation playlistDrive = playlistDrives.get(playlist);

			if (playlistDrive == null
					|| playlistDrive == StorageLocation.Default) {
				playlistDrive = SyncSettings.getDefaultStorage(wifiService, storage);
			}

			boolean noStorage = false;
			// A playlist whose resolved drive is missing from storage is marked FinishedWithErrors
			// and does not count toward the free-version limit.
			if (playlistDrive == StorageLocation.Internal && !storage.hasInternal()) {
				noStorage = true;
			} else if (playlistDrive == StorageLocation.SDCard
					&& !storage.hasSdCard()) {
				noStorage = true;
			}

			if (noStorage) {
				progressListener.setPlaylistState(playlist, SyncAction.FinishedWithErrors);
				continue;
			}

			count++;

			checkCancelled();

			if (!PremiumFacade.isPremium() && count > 1) {
				log(String.format("Skipping playlist \"%s\" because of lite restrictions", playlist.name));
				progressListener.setPlaylistState(playlist, SyncAction.FinishedWithErrors);
			} else {
				// download the playlist

				List<Future<LibraryItem>> futures = new ArrayList<Future<LibraryItem>>();
				final List<WiFiSyncSession> sources = new ArrayList<WiFiSyncSession>();

				ExecutorService pool = Executors.newFixedThreadPool(preferredThreads);

				for (int i = 0; i < preferredThreads; i++) {
					sources.add(library.copy());
					futures.add(null);
				}

				M3uWriter m3u = new M3uWriter();
				// slot of the next download thread
				int t = 0;
				try {
					Logger.debug("Attempting To Sync Playlist: " + playlist.name);
					log(String.format("Downloading playlist \"%s\" to drive \"%s\"", playlist.name, playlistDrive.name()));
					progressListener.setPlaylistState(playlist, SyncAction.InProgress);
					
					m3u.open(playlist, playlistDrive);

					final StorageLocation drive = playlistDrive;
					// The list is a copy from TrackCache. tCount becomes each track's one-based
					// position in the playlist, and addEntry uses it as the playlist line
					// position.
					final List<LibraryItem> items = trackCache.getTracksCached(playlist, drive);
					log(String.format("Playlist \"%s\" has %d songs", playlist.name, items.size()));
					int tCount = 0;

					boolean dFailed = false;
					for (final LibraryItem item : items) {
						tCount++;
						// The status is read without the refresh flag. For a track loaded in this
						// run, it reflects the Scheduled value TrackCache stored earlier.
						ItemStatus status = item.getStatus(wifiService, drive, false, storage).status;

						// Without premium, only the first 100 tracks of the playlist are
						// processed. The count includes unchecked and failed tracks.
						if (PremiumFacade.isPremium() || tCount <= 100) {
							if (progressListener.isCancelled()) {
								progressListener.setPlaylistState(playlist, SyncAction.Scheduled);

								throw new SyncCancelledException();
							}

							// In sync-only mode, items without the isSample flag are recorded once
							// in uncheckedTracks, counted once in errorCount, and stored as
							// Checked. They get no playlist entry.
							if (isSyncOnly && !item.isSample) {
								
								log(String.format("Track \"%s - %s\" is unchecked.", item.getNarrator(), item.getTitle()));
								
								SyncError se = new SyncError(item, ItemStatus.Checked);
								if(!uncheckedTracks.contains(se))
								{
									errorCount++;
									uncheckedTracks.add(se);
								}
								
								item.putStatus(wifiService, new StatusResult(ItemStatus.Checked, 0), drive, storage);
							} else if (status == ItemStatus.Yes) {
								log(String.format("Track \"%s - %s\" is already on disk.", item.getNarrator(),
										item.getTitle()));
								
								// deleteTrackFile only reports the track's full path through
								// FileOps.notifyPathChanged; the file stays on disk.
								deleteTrackFile(item, drive);

								SyncError se = new SyncError(item, ItemStatus.Checked);
								
								// A track counts as skipped only if this run has not downloaded it
								// and has not already counted it as skipped, so a track shared by
								// two playlists is counted once.
								if (!syncedTracks.contains(se))
								{
									if(!alreadyOnDisk.contains(se))
									{
										skippedCount++;
										alreadyOnDisk.add(se);
									}
								}
								
								// track already on disk
								m3u.addEntry(item, tCount);
							} else if (status == ItemStatus.No || status == ItemStatus.Scheduled
									|| status == ItemStatus.LiteLimited || status == ItemStatus.DifferentSize
									|| status == ItemStatus.Old) {
								// downloadCount is the running index across all playlists, passed
								// on as the download's index out of trackCount. LiteLimited items
								// are still downloaded, but they are not added to songsAdded or
								// syncedTracks.
								downloadCount++;
								if (status != ItemStatus.LiteLimited)
								{
									SyncError se = new SyncError(item, ItemStatus.Checked);
									songsAdded++;
									syncedTracks.add(se);
								}

								// wait for the previous download in this slot
								Future<LibraryItem> rThread = futures.get(t);
								if (rThread != null) {
									LibraryItem rItem;
									try {
										// The worker's original exception is rethrown. It reaches
										// the catch below, which cancels every other slot and
										// marks the playlist with errors.
										rItem = rThread.get();
									} catch (ExecutionException e) {
										throw e.getCause();
									}
									// The status is re-read with refresh true after the download
									// finishes. Anything other than Yes marks the playlist as
									// failed, but the remaining tracks still go ahead.
									if (rItem.getStatus(wifiService, drive, true, storage).status != ItemStatus.Yes) {
										Logger.debug("Track should be on disk but isn't.");
										dFailed = true;
									}
									futures.set(t, null);
								}

								// Each slot always uses the same session copy. Because a slot
								// waits for its previous download before taking a new one, no
								// session copy is ever used by two downloads at once.
								final WiFiSyncSession session = sources.get(t);
								final int slot = t;
								// These values are copied into finals for the lambda, since t,
								// downloadCount and tCount keep changing after the task is
								// submitted.
								final int index = downloadCount;
								final int position = tCount;
								futures.set(
										t,
										pool.submit(() -> {
											return downloadTrack(item, drive, slot, session, index, m3u,
													position);
										}));

								// With 3 threads, downloads 1, 2 and 3 go to slots 0, 1 and 2, and
								// download 4 waits for download 1 in slot 0.
								t = (t + 1) % preferredThreads;
							} else {
								// Any other status, such as not found on host, DRM, error or ITLP,
								// is logged and recorded once per distinct SyncError in
								// uncheckedTracks and errorCount. These tracks get no playlist
								// entry.
								if (status == ItemStatus.NotFoundOnHost) {
									log(String.format("Track \"%s - %s\" is not found on host.",
											item.getNarrator(), item.getTitle()));
								} else if (status == ItemStatus.DRM) {
									log(String.format("Track \"%s - %s\" has DRM.", item.getNarrator(),
											item.getTitle()));
								} else if (status == ItemStatus.Error) {
									log(String.format(
											"Track \"%s - %s\" has generic error.", item.getNarrator(),
											item.getTitle()));
								} else if (status == ItemStatus.ITLP) {
									log(String.format("Track \"%s - %s\" is an ITLP.", item.getNarrator(),
											item.getTitle()));
								} else {
									log(String.format(
											"Track \"%s - %s\" has status " + status.name(),
											item.getNarrator(), item.getTitle()));
								}
								
								SyncError se = new SyncError(item, status);
								if(!uncheckedTracks.contains(se)) {
									errorCount++;
									uncheckedTracks.add(se);
								}
							}
						} else if (status != ItemStatus.Yes) {
							log(String.format("Track \"%s - %s\" is Lite Limited.", item.getNarrator(), item.getTitle()));
							liteLimitedCount++;
							item.putStatus(wifiService, new StatusResult(ItemStatus.LiteLimited, 0), drive, storage);
						}
						// always update w/ number of tracks
						progressListener.onTrackUpdated(item);
					}

					// see if the threads completed okay
					boolean complete = true;
					// Drains the slots starting from the next round-robin slot, so the oldest
					// submissions are waited on first. With t = 1 after the last submit, it waits
					// on slots 1, 2 and 0 in that order, and stops once every slot is null.
					do {
						Future<LibraryItem> thread = futures.get(t);
						if (thread != null) {
							LibraryItem item2;
							try {
								item2 = thread.get();
							} catch (ExecutionException e) {
								Logger.error(e);
								throw e.getCause();
							}
							ItemStatus stat = item2.getStatus(wifiService, drive, true, storage).status;
							if (stat != ItemStatus.Yes) {
								Logger.debug("Track should be on disk but isn't2.");
								dFailed = true;
							}
							futures.set(t, null);
						}

						t = (t + 1) % preferredThreads;

						complete = true;
						for (Future<LibraryItem> thread2 : futures) {
							if (thread2 != null) {
								complete = false;
							}
						}

					} while (!complete);

					if (dFailed) {
						Logger.debug("Finished playlist with errors");
						progressListener.setPlaylistState(playlist, SyncAction.FinishedWithErrors);
					} else {
						Logger.debug("Finished playlist");
						progressListener.setPlaylistState(playlist, SyncAction.FinishedWithNoErrors);
					}

				} catch (Throwable th) {
					// On any failure, every pending future is cancelled with interruption and
					// cleared. The playlist is marked FinishedWithErrors and the error is rethrown
					// to runSync.
					Logger.error(th);
					Logger.info("Canceling all threads");
					boolean complete;
					do {
						Future<LibraryItem> thread = futures.get(t);
						if (thread != null) {
							thread.cancel(true);
						}
						futures.set(t, null);

						t = (t + 1) % preferredThreads;

						complete = true;
						for (Future<LibraryItem> thread2 : futures) {
							if (thread2 != null) {
								complete = false;
							}
						}

					} while (!complete);
					progressListener.setPlaylistState(playlist, SyncAction.FinishedWithErrors);

					throw th;
				} finally {
					// shut down the pool to get rid of bad threads
					if (pool != null) {
						try {
							Logger.debug("shutting down sync engine");
							pool.shutdown();
							// Waits up to one minute for the workers to stop. The playlist file is
							// finalised on every path, including after cancel or error, so the
							// entries collected so far are still written. If the wait throws, the
							// file is finalised before that exception is rethrown.
							pool.awaitTermination(1, TimeUnit.MINUTES);
							Logger.debug("sync engine shutdown");
						} catch(Throwable th) {
							// once the playlist file is written, have the media player rescan it
							if (m3u.finish()) {
								FileOps.notifyFileChanged(m3u.finalFile);
								Logger.debug("media player needs to run because we updated a playlist");
							}
							throw th;
						}
					}
					// once the playlist file is written, have the media player rescan it
					if (m3u.finish()) {
						FileOps.notifyFileChanged(m3u.finalFile);
						Logger.debug("media player needs to run because we updated a playlist");
					}
				}
			}
		}
	}

	/**
	 * Runs under the static lock, so only one call proceeds at a time across all download threads.
	 * setItemState is called only when the item has cover art and SyncStorage.isTrackPresent
	 * returns false for it.
	 */
	private void downloadAlbumArt(LibraryItem locatedItem, StorageLocation drive,
			WiFiSyncSession library, int threadNum) throws Exception {
		synchronized (lock) {
			if (locatedItem.hasCover) {
				if (!SyncStorage.isTrackPresent(wifiService, locatedItem, drive, storage)) {
					log(String.format("Retrieving album art for \"%s - %s\"",
							locatedItem.getNarrator(), locatedItem.getAlbum()));
					library.setItemState(locatedItem, drive, threadNum);
				}
			}
		}
	}

	/**
	 * Runs on a pool thread at priority 2. The item is marked InProgress and reported to the
	 * listener, then transferred with its running index and the overall trackCount. Art is fetched
	 * and the playlist entry is added only while the refreshed status reads Yes. The item is
	 * returned so the main loop can re-check it.
	 */
	private LibraryItem downloadTrack(LibraryItem item,
			StorageLocation playlistDrive, int threadNum,
			WiFiSyncSession library, int tCount, M3uWriter m3u, int mCount) throws Exception {
		
		Thread.currentThread().setPriority(2);
		
		log(String.format(
				"Downloading track: \"%s - %s\"", item.getNarrator(), item.getTitle())
				+ " to drive " + playlistDrive.name() + " on thread - " + threadNum);
		item.putStatus(wifiService, new StatusResult(ItemStatus.InProgress, 0), playlistDrive, storage);
		progressListener.onTrackUpdated(item);
		library.transferItem(item, tCount, trackCount, playlistDrive, threadNum);
		if (item.getStatus(wifiService, playlistDrive, true, storage).status == ItemStatus.Yes) {
			downloadAlbumArt(item, playlistDrive, library, threadNum);
		}
		if (item.getStatus(wifiService, playlistDrive, true, storage).status == ItemStatus.Yes) {
			m3u.addEntry(item, mCount);
			deleteTrackFile(item, playlistDrive);
		}
		return item;
	}

	/**
	 * Despite the name, the file is not removed. Its full path on the drive is passed to
	 * FileOps.notifyPathChanged.
	 */
	private void deleteTrackFile(final LibraryItem track, final StorageLocation drive)
			throws ProtocolException {
		FileOps.notifyPathChanged(SyncStorage.buildTrackFullPath(track, drive, storage));
	}

	/**
	 * Writes to both LogCategories and the per-run FileLogger. logger is created in release, so
	 * this must not be called before release has run.
	 */
	private void log(final String message) {
		LogCategories.write(message);
		logger.write(message);
	}

	/**
	 * When neither remove-abandoned setting is on, tracks are copied in both directions and the
	 * method returns. Otherwise, abandoned files are first removed on each flagged drive with
	 * atStart false. Then, before Lollipop only, the transfer toward the drive with more free
	 * space runs first. For example, with 8 GB free internally and 2 GB on the SD card,
	 * SD-to-internal goes first. Each direction removes from its source only when that source
	 * drive's setting is on.
	 */
	private void transferBetweenDrives() throws Exception {
		boolean touchedInternal = SyncSettings.isRemoveAbandonedInternal(wifiService);
		boolean touchedSDCard = SyncSettings.isRemoveAbandonedSdCard(wifiService);
		if (!touchedInternal && !touchedSDCard) {
			log("Transferring files from external drive to internal. - 3");
			transferTracks(StorageLocation.SDCard, StorageLocation.Internal, false);
			checkCancelled();

			log("Transferring files from internal drive to external. - 3");
			transferTracks(StorageLocation.Internal, StorageLocation.SDCard, false);
			checkCancelled();
			return;
		}
		if(touchedInternal)
		{
			log("Pre-removing abandoned tracks: internal.");
			deleteAbandoned(StorageLocation.Internal, false);
			checkCancelled();
		}
		if(touchedSDCard)
		{
			log("Pre-removing abandoned tracks: external.");
			deleteAbandoned(StorageLocation.SDCard, false);
			checkCancelled();
		}	
		if (!DeviceCapabilities.isLollipop()){
			long internalSpace = getAvailableSpace(StorageLocation.Internal);
			long externalSpace = getAvailableSpace(StorageLocation.SDCard);
	
			if (internalSpace > externalSpace) {
				// transfer external to internal
				log("Transferring files from external drive to internal.");
				transferTracks(StorageLocation.SDCard, StorageLocation.Internal, touchedSDCard);
				checkCancelled();
	
				// transfer internal to external
				log("Transferring files from internal drive to external.");
				transferTracks(StorageLocation.Internal, StorageLocation.SDCard, touchedInternal);
				checkCancelled();
			} else {
				// transfer internal to external
				log("Transferring files from internal drive to external. - 2");
				transferTracks(StorageLocation.Internal, StorageLocation.SDCard, touchedInternal);
				checkCancelled();
	
				// transfer external to internal
				log("Transferring files from external drive to internal. - 2");
				transferTracks(StorageLocation.SDCard, StorageLocation.Internal, touchedSDCard);
				checkCancelled();
			}
		}else{
			log("Don't manually transfer tracks, as storage size calculations might fail");
		}
		
	}

	/**
	 * Copies or moves tracks that playlists assigned to the target need and that exist only on the
	 * source. A track is chosen when it is Yes on the source and not Yes on the target. Its cover
	 * art is added when the target has none and the source copy has content. Each such playlist's
	 * file on the source is scheduled for deletion at the end. When removeFromSource is set,
	 * tracks of playlists still assigned to the source are collected so they can be copied rather
	 * than moved.
	 */
	private void transferTracks(StorageLocation from, StorageLocation to, boolean removeFromSource) throws Exception {
		StorageLocation target = to;
		StorageLocation source = from;

		if (source == null || source == StorageLocation.Default)
			source = SyncSettings.getDefaultStorage(wifiService, storage);

		if (target == null || target == StorageLocation.Default)
			target = SyncSettings.getDefaultStorage(wifiService, storage);

		// Both sides may resolve to the same default drive, in which case there is nothing to
		// transfer.
		if (target == source) {
			return;
		}

		SyncNotifier2.notifyCleared(wifiService, library.syncSettings, target);

		// figure out what tracks we need
		HashSet<LibraryItem> tracks = new HashSet<LibraryItem>();
		HashSet<LibraryItem> playlistTracks = new HashSet<LibraryItem>();
		HashSet<LibraryItem> nonPlaylistTracks = new HashSet<LibraryItem>();
		HashSet<LibraryItem> existingNonPlaylistTracks = new HashSet<LibraryItem>();

		HashSet<String> oldFiles = new HashSet<String>();
		HashSet<String> files2copy = new HashSet<String>();
		HashSet<LibraryItem> artTracks = new HashSet<LibraryItem>();

		for (final SyncFile playlist : playlists) {
			checkCancelled();

			StorageLocation playlistDrive = playlistDrives.get(playlist);
			
			if(playlistDrive == null)
			{
				log("Overriding the playlist's drive to default, because it was null");
				playlistDrive = SyncSettings.getDefaultStorage(wifiService, storage);
			}
			else if(playlistDrive == StorageLocation.Default)
			{
				log("Overriding the playlist's drive to default, because it was default");
				playlistDrive = SyncSettings.getDefaultStorage(wifiService, storage);
			}

			if (playlistDrive == target) {

				final List<LibraryItem> locatedItems = trackCache.getTracksCached(playlist, target);

				try {
					for (final LibraryItem item : locatedItems) {
						checkCancelled();

						final StatusResult status = item.getStatus(wifiService, target,
								isDriveEnabled(target), storage);
						final StatusResult statuss = item.getStatus(wifiService, source, isDriveEnabled(source),
								storage);
						if (status.status != ItemStatus.Yes && statuss.status == ItemStatus.Yes) {
							tracks.add(item);

							File srcFile = new File(SyncStorage.buildArtworkPath(wifiService, item, source, storage));
							File dstFile = new File(SyncStorage.buildArtworkPath(wifiService, item, target, storage));

							if (!FileUtils.exists(dstFile)) {
								if (FileUtils.exists(srcFile) && FileUtils.hasContent(srcFile)) {
									if (!oldFiles.contains(srcFile.getAbsolutePath())) {
										oldFiles.add(srcFile.getAbsolutePath());
										artTracks.add(item);
									}
								}
							}
						}
					}

					// delete abandoned playlist file if necessary
					File playlistFile = new File(SyncStorage.getPlaylistPath(wifiService, playlist.name, source, storage));
					if (FileUtils.exists(playlistFile) && FileUtils.hasContent(playlistFile)) {
						if (!files2copy.contains(playlistFile.getAbsolutePath())) {
							files2copy.add(playlistFile.getAbsolutePath());
						}
					}
				} catch (SecurityException se) {
					Logger.error(se);
				}
			} else if (playlistDrive == source && removeFromSource)
				playlistTracks.addAll(trackCache.getTracksCached(playlist, source));
		}

		long totalsListSize = 0;
		// unique the list
		for (LibraryItem track : tracks) {
			totalsListSize += track.getHostId();
			if (removeFromSource && !playlistTracks.contains(track)) {
				existingNonPlaylistTracks.add(track);
			} else {
				nonPlaylistTracks.add(track);
			}
		}

		for (String oldFile : oldFiles) {
			File oldFileAb = new File(oldFile);
			if (FileUtils.exists(oldFileAb)) {
				totalsListSize += FileUtils.length(oldFileAb);
			}
		}

		// Returns before any drive flag is set when there is nothing to transfer, art included.
		if (totalsListSize <= 0) {
			return;
		}

		long available = getAvailableSpace(target);

		double transferGB = totalsListSize / (1024.0 * 1024.0 * 1024.0);
		log(String.format("Transfer size: %.2f GB.", transferGB));

		double availableGB = available / (1024.0 * 1024.0 * 1024.0);
		log(String.format("Available space: %.2f GB.", availableGB));
		// When the transfer is larger than the free space, the warning text is logged only when
		// removeFromSource is set. The copy loop below still proceeds until space runs out.
		if (totalsListSize > available) {
			
			String driveName;
			if(target == StorageLocation.Internal)
				driveName = ResourceStrings.get(StringResIds.internalStorage);
			else
				driveName = ResourceStrings.get(StringResIds.sdCard);
			String message = String.format(ResourceStrings.get(StringResIds.transferSpaceWarning), driveName, availableGB, transferGB);
			
			if (removeFromSource) {
				log(message);
			}
		}

		// The progress total counts tracks plus art files. count starts at 1 and covers both
		// loops, so the notifications run from 1 to that total.
		int totalSize = tracks.size() + artTracks.size();
		final String baseDir = SyncStorage.getMediaRootDir(target, storage);

		LogSink update = new LogSink();
		int count = 1;
		if (tracks.size() > 0) {
			// Both drives are flagged true before files change, so later status lookups on them
			// pass the true flag.
			setDriveFlag(source, true);
			setDriveFlag(target, true);

			for (final LibraryItem item : tracks) {
				// Copying stops at the first track larger than the remaining space. Tracks later
				// in the set that would still fit are not tried, and HashSet iteration order
				// decides which ones those are.
				if (available < item.getHostId()) {
					break;
				}
				checkCancelled();
				File srcFile = new File(SyncStorage.buildTrackFullPath(item, source, storage));
				String basename = null;

				File dstFile = new File(SyncStorage.buildTrackFullPath(item, target, storage));
				basename = dstFile.getAbsolutePath().replace(baseDir, "");
				if (count == 1 || update.elapsed() > 500L) {
					SyncNotifier2.notifyFolderCreated(wifiService, library.syncSettings, target, 0, basename, count,
							totalSize);
					update.reset();
				}
				count++;

				if (nonPlaylistTracks.contains(item)) {
					log(String.format("Copying \"%s\" to \"%s\"", srcFile.getAbsolutePath(), dstFile.getAbsolutePath()));
					copyFile(srcFile, dstFile, true);
				} else if (existingNonPlaylistTracks.contains(item)) {
					log(
							String.format("Moving \"%s\" to \"%s\"", srcFile.getAbsolutePath(),
									dstFile.getAbsolutePath()));
					FileOps.renameFileAndScan(srcFile, true, dstFile, true);
				}
				// The budget is reduced by the track's getHostId value, whether it was copied or
				// moved. A track in neither set is not transferred but still reduces the budget.
				available -= item.getHostId();
			}
		}

		int artCount = 0;
		for (LibraryItem art : artTracks) {
			checkCancelled();
			File oldfile = new File(SyncStorage.buildArtworkPath(wifiService, art, source, storage));
			File newFile = new File(SyncStorage.buildArtworkPath(wifiService, art, target, storage));

			if (FileUtils.exists(oldfile) && FileUtils.hasContent(oldfile)) {
				long artLength = FileUtils.length(oldfile);
				// Art copying stops at the first file that no longer fits. After a copy, the
				// budget is reduced by the copied file's actual length.
				if (available < artLength)
					break;

				String basename = newFile.getAbsolutePath().replace(baseDir, "");
				if (artCount == 0 || update.elapsed() > 500L) {
					SyncNotifier2.notifyFolderCreated(wifiService, library.syncSettings, target, 0, basename, count,
							totalSize);
					update.reset();
				}
				artCount++;
				count++;

				log(String.format("Copying \"%s\" to \"%s\"", oldfile.getAbsolutePath(), newFile.getAbsolutePath()));
				copyFile(oldfile, newFile, true);
				available -= FileUtils.length(newFile);
			}
		}

		// The source playlist files collected above are deleted at the end, even if a copy loop
		// stopped early for lack of space.
		for (String oldFile : files2copy) {
			File oldFileAc = new File(oldFile);
			if (FileUtils.exists(oldFileAc)) {
				log(String.format("Deleting \"%s\"", oldFileAc.getAbsolutePath()));
				FileOps.delete(oldFileAc, true);
			}
		}
	}

	/**
	 * Moves a folder tree into the internal media root. Root-level .m3u and .plb files move to the
	 * root itself, and "tmp.tmp" is deleted. Media files two levels down keep their relative path.
	 * A media file that already exists at its internal path is left in the source folder.
	 */
	private void transferToInternal(File curFile) throws Exception {
		// move files to internal
		File internalBase = new File(SyncStorage.getMediaRootDir(StorageLocation.Internal, storage));

		LogSink update = new LogSink();
		// list out all the root directories
		if (FileUtils.exists(curFile) && FileUtils.isDirectory(curFile)) {
			FileEntry[] rootFiles = FileUtils.listEntries(curFile);
			if (rootFiles != null) {
				for (final FileEntry file : rootFiles) {
					if (!FileUtils.isDirectoryEntry(file)) {
						if (file.getName().endsWith(".m3u") || file.getName().endsWith(".plb")) {
							File newFile = new File(String.format("%s/%s", internalBase.getAbsolutePath(), file.getName()));

							SyncStorage.ensureParentDir(newFile.getAbsolutePath());

							log(String.format("Transferring \"%s\" to \"%s\"", file.getPath(),
									newFile.getAbsolutePath()));
							FileOps.renameFileAndScan(file.file, true, newFile, true);
							if (update.elapsed() > 500L) {
								SyncNotifier2.notifyFolderCreated(wifiService, library.syncSettings,
										StorageLocation.Internal, 0,
										newFile.getName(), 0, 0);
								
								update.reset();
							}
						} else if (file.getName().equals("tmp.tmp")) {
							FileOps.deleteEntry(file, true);
							continue;
						} else {
							continue;
						}
					} else {
						// this is the base folder, copy inner directories too
						FileEntry[] rootDirectories = FileUtils.listChildEntries(file);
						if (rootDirectories != null && rootDirectories.length > 0) {
							// this folder has stuff

							for (final FileEntry folder : rootDirectories) {
								if (!FileUtils.isDirectoryEntry(folder)) {
									continue;
								}

								// list out all the items in that file
								FileEntry[] fileList = FileUtils.listChildEntries(folder);
								if (fileList != null) {
									for (final FileEntry copyMe : fileList) {
										if (copyMe == null) {
											continue;
										} else if (FileUtils.isMediaFile(copyMe)) {
											// ok this is a media file
											// figure out what the internal path
											// should be
											checkCancelled();
											File newFile = new File(String.format("%s/%s/%s/%s",
													internalBase.getAbsolutePath(),
													file.getName(), folder.getName(), copyMe.getName()));
											if (!FileUtils.exists(newFile)) {
												// file doesn't exist in
												// internal location, move it
												SyncStorage.ensureParentDir(newFile.getAbsolutePath());

												log(String.format("Transferring \"%s\" to \"%s\"", copyMe.getPath(),
														newFile.getAbsolutePath()));
												// The internal drive is flagged true before each
												// move, so later status lookups on it pass the true
												// flag.
												setDriveFlag(StorageLocation.Internal, true);
												FileOps.renameFileAndScan(copyMe.file, true, newFile, true);
												if (update.elapsed() > 500L) {
													SyncNotifier2.notifyFolderCreated(wifiService, library.syncSettings,
															StorageLocation.Internal, 0, newFile.getName(), 0, 0);
													
													update.reset();
												}

											}
										}
									}
									// fileList was taken before the moves, so only a folder that
									// was already empty is deleted here. Folders emptied by the
									// moves are not removed by this check.
									if (fileList.length == 0) {
										// no files in this folder, delete it
										Logger.debug("Deleting empty directory " + folder.getPath());
										log(String.format("Deleting empty directory: \"%s\"", folder.getPath()));
										FileOps.deleteEntry(folder, true);
									}
								}
							}
							// The top-level folder is listed again after the moves and deleted
							// only if nothing at all is left in it.
							rootDirectories = FileUtils.listChildEntries(file);
							if (rootDirectories != null && rootDirectories.length == 0) {
								// no more files in this folder, delete it
								Logger.debug("Deleting empty directory " + file.getPath());
								log(String.format("Deleting empty directory: \"%s\"", file.getPath()));
								FileOps.deleteEntry(file, true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as transferToInternal, but into the SD card media root. An existing destination
	 * file again leaves the source in place. A top-level folder is deleted only when it was empty
	 * to begin with; it is not listed again after the moves.
	 */
	private void transferToSdCard(File curFile) throws Exception {
		File externalBase = new File(SyncStorage.getMediaRootDir(StorageLocation.SDCard, storage));

		LogSink update = new LogSink();
		// list out all the root directories
		if (FileUtils.exists(curFile) && FileUtils.isDirectory(curFile)) {
			FileEntry[] rootFiles = FileUtils.listEntries(curFile);
			if (rootFiles != null) {
				for (final FileEntry file : rootFiles) {
					if (!FileUtils.isDirectoryEntry(file)) {
						if (file.getName().endsWith(".m3u") || file.getName().endsWith(".plb")) {
							File newFile = new File(String.format("%s/%s", externalBase.getAbsolutePath(), file.getName()));

							SyncStorage.ensureParentDir(newFile.getAbsolutePath());

							log(
									String.format("Transferring \"%s\" to \"%s\"", file.getPath(),
											newFile.getAbsolutePath()));

							FileOps.renameFileAndScan(file.file, true,
									newFile, true);
							if (update.elapsed() > 500L) {
								SyncNotifier2.notifyFolderCreated(wifiService, library.syncSettings,
										StorageLocation.SDCard, 0, newFile.getName(), 0, 0);
								update.reset();
							}
						} else if (file.getName().equals("tmp.tmp")) {
							FileOps.deleteEntry(file, true);
							continue;
						} else {
							continue;
						}
					} else {
						// this is the base folder, copy inner directories too
						FileEntry[] rootDirectories = FileUtils
								.listChildEntries(file);
						if (rootDirectories != null && rootDirectories.length > 0) {
							// this folder has stuff

							for (final FileEntry folder : rootDirectories) {
								if (!FileUtils.isDirectoryEntry(folder)) {
									continue;
								}

								// list out all the items in that file
								FileEntry[] fileList = FileUtils.listChildEntries(folder);
								if (fileList != null) {
									for (final FileEntry copyMe : fileList) {
										if (copyMe == null) {
											continue;
										} else if (FileUtils.isMediaFile(copyMe)) {
											// ok this is a media file
											// figure out what the external path
											// should be
											checkCancelled();
											File newFile = new File(String.format("%s/%s/%s/%s",
													externalBase.getAbsolutePath(),
													file.getName(), folder.getName(), copyMe.getName()));
											if (!FileUtils.exists(newFile)) {
												// file doesn't exist in
												// external location, move it
												SyncStorage.ensureParentDir(newFile.getAbsolutePath());

												log(String.format("Transferring \"%s\" to \"%s\"",
														copyMe.getPath(), newFile.getAbsolutePath()));
												setDriveFlag(StorageLocation.SDCard, true);
												FileOps.renameFileAndScan(copyMe.file, true, newFile, true);

												if (update.elapsed() > 500L) {
													SyncNotifier2.notifyFolderCreated(wifiService, library.syncSettings, StorageLocation.SDCard, 0,
															newFile.getName(), 0,
															0);
													update.reset();
												}
											}
										}
									}
									if (fileList.length == 0) {
										// no files in this folder, delete it
										Logger.debug("Deleting empty directory " + folder.getPath());
										log(String.format("Deleting empty directory: \"%s\"", folder.getPath()));
										FileOps.deleteEntry(folder, true);
									}
								}
							}
						} else {
							// no files in this folder, delete it
							Logger.debug("Deleting empty directory " + file.getPath());
							log(String.format("Deleting empty directory: \"%s\"", file.getPath()));
							FileOps.deleteEntry(file, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Moves everything from the folder returned by SyncStorage.ensureMediaFolder into the drive's
	 * current media root, and does nothing when the two paths are the same. Unlike the other
	 * transfers, each media file is moved without checking whether the destination exists. Folders
	 * and top-level folders are listed again after the moves and removed when empty.
	 */
	private void transferToNewFolder(StorageLocation drive) throws Exception {
		if (drive == null || drive == StorageLocation.Default) {
			drive = SyncSettings.getDefaultStorage(wifiService, storage);
		}
		File transferFile = new File(SyncStorage.ensureMediaFolder(wifiService, drive, storage));
		File newFile = new File(SyncStorage.getMediaRootDir(drive, storage));

		LogSink update = new LogSink();
		// list out all the root directories
		if (FileUtils.exists(transferFile) && FileUtils.isDirectory(transferFile)
				&& !transferFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {

			FileEntry[] rootFiles = FileUtils.listEntries(transferFile);
			if (rootFiles != null) {
				for (final FileEntry file : rootFiles) {
					if (!FileUtils.isDirectoryEntry(file)) {
						if (file.getName().endsWith(".m3u") || file.getName().endsWith(".plb")) {
							File dstFile = new File(String.format("%s/%s", newFile.getAbsolutePath(), file.getName()));

							SyncStorage.ensureParentDir(dstFile.getAbsolutePath());

							log(String.format("Transferring \"%s\" to \"%s\"", file.getPath(),
									dstFile.getAbsolutePath()));
							FileOps.renameFileAndScan(file.file, true, dstFile, true);
							if (update.elapsed() > 500L) {
								SyncNotifier2.notifyFolderCreated(wifiService, library.syncSettings,
										StorageLocation.SDCard, 0,
										dstFile.getName(), 0, 0);

								update.reset();
							}
						} else if (file.getName().equals("tmp.tmp")) {
							FileOps.deleteEntry(file, true);
							continue;
						} else {
							continue;
						}
					} else {
						// this is the base folder, copy inner directories too
						FileEntry[] rootDirectories = FileUtils.listChildEntries(file);
						if (rootDirectories != null && rootDirectories.length > 0) {
							// this folder has stuff

							for (final FileEntry folder : rootDirectories) {
								if (!FileUtils.isDirectoryEntry(folder)) {
									continue;
								}

								// list out all the items in that file
								FileEntry[] fileList = FileUtils.listChildEntries(folder);
								if (fileList != null) {
									for (final FileEntry copyMe : fileList) {
										if (FileUtils.isMediaFile(copyMe)) {
											// ok this is a media file
											// figure out what the new path
											// should be
											checkCancelled();
											File dstFile = new File(
													String.format("%s/%s/%s/%s", newFile.getAbsolutePath(),
															file.getName(), folder.getName(), copyMe.getName()));

											SyncStorage.ensureParentDir(dstFile.getAbsolutePath());
											log(
													String.format("Transferring \"%s\" to \"%s\"",
															copyMe.getPath(), dstFile.getAbsolutePath()));
											setDriveFlag(drive, true);
											FileOps.renameFileAndScan(copyMe.file, true, dstFile, true);
											if (update.elapsed() > 500L) {
												SyncNotifier2.notifyFolderCreated(wifiService, library.syncSettings,
														StorageLocation.SDCard, 0,
														dstFile.getName(), 0, 0);

												update.reset();
											}
										}
									}
									fileList = FileUtils.listChildEntries(folder);
									if (fileList != null && fileList.length == 0) {
										// no more files in this folder, delete it
										Logger.debug("Deleting empty directory " + folder.getPath());
										log(String.format("Deleting empty directory: \"%s\"", folder.getPath()));
										FileOps.deleteEntry(folder, true);
									}
								}
							}
						}
						rootDirectories = FileUtils.listChildEntries(file);
						if (rootDirectories != null && rootDirectories.length == 0) {
							// no more files in this folder, delete it
							Logger.debug("Deleting empty directory " + file.getPath());
							log(String.format("Deleting empty directory: \"%s\"", file.getPath()));
							FileOps.deleteEntry(file, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Resets trackCount and adds the unsynced count of each present drive. As a side effect, each
	 * getDownloadSize call clears its own drive's flag after counting.
	 */
	private void countTracks() throws Exception
	{
		Logger.debug("Counting Tracks");
		trackCount = 0;

		if (storage.hasInternal()) {
			getDownloadSize(StorageLocation.Internal, true);
		}

		if (storage.hasSdCard()) {
			getDownloadSize(StorageLocation.SDCard, true);
		}
	}

	/**
	 * Uses atStart true, so only tracks of playlists assigned to the drive being cleaned are kept
	 * there. This step runs after transferFolders, so tracks needed elsewhere have already had
	 * their chance to move.
	 */
	private void removeAbandoned() throws Exception
	{
		if (SyncSettings.isRemoveAbandonedInternal(wifiService)) {
			Logger.debug("Removing abandoned internal");
			if (storage.hasInternal()) {
				log("Removing abandoned tracks: internal.");
				deleteAbandoned(StorageLocation.Internal, true);
				checkCancelled();
			}
		}
		if (SyncSettings.isRemoveAbandonedSdCard(wifiService)) {
			Logger.debug("Removing abandoned sd card");
			if (storage.hasSdCard()) {
				log("Removing abandoned tracks: external.");
				deleteAbandoned(StorageLocation.SDCard, true);
				checkCancelled();
			}
		}
	}

	/**
	 * trackCache.flush runs in a finally block, so the ratings file is updated even when the
	 * downloads fail or are cancelled. The summary line is logged only when syncPlaylists returns
	 * normally.
	 */
	private void finishSync() throws Throwable
	{
		log("Downloading songs.");

		try {
			syncPlaylists();
		} finally {
			trackCache.flush();
		}
		
		String more = "";
		if (liteLimitedCount > 0)
			more = liteLimitedCount + " not synced because of free version";
		
		
		log("Sync finished successfully. " + songsAdded + " songs added - " + deletedCount + " files deleted - " + skippedCount + " skipped because they are already on disk - " + errorCount + " not synced because of errors/restrictions " + more);	

	}

	/**
	 * For a drive with remove-abandoned on, the full size of the selected playlists is compared
	 * with free space plus the media already on that drive. For example, 2 GB free plus 5 GB of
	 * existing tracks gives 7 GB against a 6 GB selection. Otherwise, only the bytes still to
	 * download are compared with free space. All results are only logged. These branches set
	 * trackCount to 0 and call getDownloadSize with count false, so it stays 0 until countTracks.
	 */
	private void checkSpace()throws Exception
	{
		if (SyncSettings.isRemoveAbandonedInternal(wifiService)) {
			log("Remove Abandonded Internal Set");
			if (storage.hasInternal()) {
				long download = getPlaylistsSize(StorageLocation.Internal);
				double downloadGB = download / (1024.0 * 1024.0 * 1024.0);
				log(String.format("Size of selected playlists: %.2f GB.", downloadGB));

				if (download > 0) {
					long a = getAvailableSpace(StorageLocation.Internal);
					double aGB = a / (1024.0 * 1024.0 * 1024.0);
					log(String.format("Available space: %.2f GB.", aGB));
					a = getPseudoAvailable(a, StorageLocation.Internal);
					double aaGB = a / (1024.0 * 1024.0 * 1024.0);
					log(String.format("Pseudo available: %.2f GB.", aaGB));

					if (download > a) {
						String driveName;
						driveName =ResourceStrings.get(StringResIds.internalStorage);
						String message = String.format(ResourceStrings.get(StringResIds.notEnoughSpace),
								driveName, aaGB, downloadGB);
					}
				}
			}
		} else {
			trackCount = 0;
			if (storage.hasInternal()) {
				long download = getDownloadSize(StorageLocation.Internal, false);
				double downloadGB = download / (1024.0 * 1024.0 * 1024.0);
				log(String.format("Download size: %.2f GB.", downloadGB));
				checkCancelled();

				if (download > 0) {
					long a = getAvailableSpace(StorageLocation.Internal);
					double aGB = a / (1024.0 * 1024.0 * 1024.0);
					log(String.format("Available space: %.2f GB.", aGB));

					if (download > a) {
						String driveName;
						driveName = ResourceStrings.get( StringResIds.internalStorage);
						String message = String.format(ResourceStrings.get( StringResIds.notEnoughSpace),
								driveName, aGB, downloadGB);
					}
				}
			}
		}
		if (SyncSettings.isRemoveAbandonedSdCard(wifiService)) {
			log("Remove Abandonded SD Card Set");
			if (storage.hasSdCard()) {
				long a = getAvailableSpace(StorageLocation.SDCard);
				double aGB = a / (1024.0 * 1024.0 * 1024.0);
				log(String.format("Available space: %.2f GB.", aGB));

				a = getPseudoAvailable(a, StorageLocation.SDCard);
				double aaGB = a / (1024.0 * 1024.0 * 1024.0);
				log(String.format("Pseudo available: %.2f GB.", aaGB));

				long download = getPlaylistsSize(StorageLocation.SDCard);
				double downloadGB = download / (1024.0 * 1024.0 * 1024.0);
				log(String.format("Size of selected playlists: %.2f GB.", downloadGB));

				if (download > a) {
					String driveName;
					driveName = ResourceStrings.get(StringResIds.sdCard);
					String message = String.format(ResourceStrings.get(StringResIds.notEnoughSpace),
							driveName, aaGB, downloadGB);
				}
			}
		} else {
			trackCount = 0;
			if (storage.hasSdCard()) {
				long download = getDownloadSize(StorageLocation.SDCard, false);
				double downloadGB = download / (1024.0 * 1024.0 * 1024.0);
				log(String.format("Download size: %.2f GB.", downloadGB));
				checkCancelled();

				if (download > 0) {
					long a = getAvailableSpace(StorageLocation.SDCard);
					double aGB = a / (1024.0 * 1024.0 * 1024.0);
					log(String.format("Available space: %.2f GB.", aGB));

					if (download > a) {
						String driveName;
						driveName = ResourceStrings.get( StringResIds.sdCard);
						String message = String.format(ResourceStrings.get( StringResIds.notEnoughSpace),
								driveName, aGB, downloadGB);
					}
				}
			}
		}
	}

	/**
	 * Resolves Default to the default storage. A drive seen for the first time is stored as false,
	 * so this never returns null.
	 */
	private boolean isDriveEnabled(StorageLocation drive) {
		if (drive == null || drive == StorageLocation.Default)
			drive = SyncSettings.getDefaultStorage(wifiService, storage);

		if (!driveFlags.containsKey(drive)) {
			driveFlags.put(drive, false);
		}
		return driveFlags.get(drive);
	}

	/**
	 * Starts the run. It resets all shared counters and sets, rebuilds the storage provider
	 * through SyncManager and hands it to the session, and flags both drives true. It then opens
	 * the per-run FileLogger, logs build, device, playlist and storage details, and deletes
	 * leftover temp files. It must run first, because storage and logger are unset until it does.
	 */
	private void release() {
		songsAdded = 0;
		deletedCount = 0;
		errorCount = 0;
		skippedCount = 0;
		liteLimitedCount = 0;
		uncheckedTracks.clear();
		syncedTracks.clear();
		alreadyOnDisk.clear();
		
		SyncManager.reset(wifiService);
		storage = SyncManager.getInstance();
		library.cacheStore = storage;

		setDriveFlag(StorageLocation.Internal, true);
		setDriveFlag(StorageLocation.SDCard, true);

		// The calling thread's priority is lowered to 2, the same value downloadTrack uses for the
		// worker threads.
		Thread.currentThread().setPriority(2);
		
		logger = new FileLogger(wifiService, "syncr");
		log("Sync started.");

		StringBuilder sb = new StringBuilder("iSyncr Flavor: ");
		sb.append("PlayStore");
		sb.append(" ");
		sb.append(" - Dark");
		Logger.debug(sb.toString());
		try {
			// If the package is not installed, the exception is ignored and the flavour line with
			// the version name is simply not logged.
			log(sb.toString() + ISyncrApp.appContext.getPackageManager().getPackageInfo(
					"iTunes.Sync.Android", 0).versionName);
		} catch (PackageManager.NameNotFoundException ignored) {
			
		}
		// store device information
		final String androidVer = android.os.Build.VERSION.RELEASE;
		sb = new StringBuilder();
		sb.append("Device: ");
		sb.append(Build.MODEL);
		sb.append(" (");
		sb.append(Build.DEVICE.toUpperCase(Locale.US));
		sb.append(")");
		sb.append(" by ");
		sb.append(Build.MANUFACTURER);
		sb.append(" on Android ");
		sb.append(androidVer);
		final String deviceStr = sb.toString();

		if (PremiumFacade.isPremium()) {
			log(deviceStr + " with IAP");
		} else {
			log(deviceStr);
		}
		if(playlists.size() != playlistDrives.size())
		{
			log("Internal error: playlist size doesn't match");
			new ProtocolException(ResourceStrings.get( StringResIds.playlistMismatch), 70, 1);
		}
		
		for(SyncFile file : playlists)
		{
			StorageLocation drive = playlistDrives.get(file);
			// The raw map value is logged here, so a playlist without a chosen drive shows "null"
			// or "Default" instead of the drive it resolves to.
			log(String.format("Download playlist \"%s\" to drive \"%s\"", file.name, String.valueOf(drive)));
		}
		
		// log out locations
		if (DeviceCapabilities.isKitKat()) {
			boolean kkInternal = DeviceCapabilities.isKitKat() && storage.isReadOnly();
			boolean kkRO = DeviceCapabilities.isKitKat() && storage.hasSdCard();
			boolean kkSDCard = true;
			log("has kitkat");
			log("has kitkat read only " + kkInternal);
			log("has kitkat sdcard = " + kkRO);

			if (kkRO && !kkInternal) {
				try {
					kkSDCard = DeviceCapabilities.isKitKat() && storage.isReadOnly();
				} catch (Throwable t) {
					Logger.error(t);
				}
				log("has kitkat sdcard read only = " + kkSDCard);
			}
			DeviceCapabilities.isLollipop();
			boolean hasAccess = StoragePrefs.canUseStorage(storage, StorageLocation.SDCard);
			log("Lollipop sd access granted = " +hasAccess);
			hasAccess = StoragePrefs.canUseStorage(storage, StorageLocation.Internal);
			log("Lollipop internal access granted = " +hasAccess);
		}

		if (storage.hasInternal() && storage.hasSdCard()) {
			log("Default drive is " + SyncSettings.getDefaultStorage(wifiService, storage).name());

			if (storage.hasInternal()) {
				log("Internal drive is " + storage.getInternalPath());
			}
			if (storage.hasSdCard()) {
				log("SD Card drive is " + storage.getSdCardPath());
			}
		} else if (storage.hasInternal()) {
			log("Only storage area found is " + storage.getInternalPath());
		} else if (storage.hasSdCard()) {
			log("Only storage area found is " + storage.getSdCardPath());
		}

		if (storage.hasInternal()) {
			try {
				log("Internal Music path is " + new File(SyncStorage.getMediaRootDir(StorageLocation.Internal, storage)));
			} catch (ProtocolException e) {
				Logger.error(e);
			}
		}

		if (storage.hasSdCard()) {
			try {
				log("SD Card Music path is " + new File(SyncStorage.getMediaRootDir(
						StorageLocation.SDCard, storage)));
			} catch (ProtocolException e) {
				Logger.error(e);
			}
		}
		log("Deleting any remaining temporary files");
		// Leftover temp files are removed before any upload or download starts.
		SyncStorage.cleanTempFiles(wifiService, storage);
	}

	/**
	 * Runs only when the session passes VersionChecks.isAfter290. The text of each non-empty
	 * bookmark file is passed to isFolderPresent, and the file is deleted when that returns true.
	 * Unlike the other upload methods, bookmarksUploaded is not reset at the start of this method.
	 */
	private boolean uploadBookmarks(Context context) throws Exception {
		if (VersionChecks.isAfter290(library.syncSettings)) {
			log("Uploading Bookmarks.");
			List<File> bookmarkFiles = SyncStorage.getBmfFiles(context);

			if (bookmarkFiles.size() == 0) {
				log("No bookmarks found");
			}
			for (final File bookmarkFile : bookmarkFiles) {
				if (!FileUtils.exists(bookmarkFile) || FileUtils.length(bookmarkFile) == 0) {
					continue;
				}
				SyncNotifier2.notifyMessage(wifiService, library.syncSettings);

				String md5 = StorageDirs.readText(bookmarkFile);

				log(String.format("Sending bookmarks from \"%s\"", bookmarkFile.getAbsolutePath()));
				bookmarksUploaded = library.isFolderPresent(md5);
				if (bookmarksUploaded) {
					// delete file
					log(String.format("Deleting \"%s\"", bookmarkFile.getAbsolutePath()));
					FileOps.delete(bookmarkFile, true);
				}
			}
		} else {
			log("Not uploading bookmarks because old server is being used.");
		}
		checkCancelled();
		return true;
	}

	/**
	 * Missing or empty files are skipped. A file whose text is empty is deleted. Any other file is
	 * sent through isFileSynced and deleted when that returns true, and playCountsUploaded keeps
	 * the result for the last file.
	 */
	private boolean uploadPlayCounts(Context context) throws Exception {

		log("Uploading Play Counts.");
		playCountsUploaded = false;
		List<File> playCountFiles = SyncStorage.getSyncFolders(context);
		for (final File file : playCountFiles) {
			if (!FileUtils.exists(file) || FileUtils.length(file) == 0) {
				log("Updating play counts not possible for non-existent " + file.getAbsolutePath());
				continue;
			}
			SyncNotifier2.notifyConflict(wifiService, library.syncSettings);

			String md5 = StorageDirs.readText(file);
			if (md5.length() > 0) {

				log(String.format("Updating play counts from \"%s\"", file.getAbsolutePath()));
				playCountsUploaded = library.isFileSynced(md5);
				if (playCountsUploaded) {
					// delete file
					log(String.format("Deleting \"%s\"", file.getAbsolutePath()));
					FileOps.delete(file, true);
				}
			} else {
				log(String.format("Deleting \"%s\", because it was balnk",
						file.getAbsolutePath()));
				FileOps.delete(file, true);
			}
		}
		checkCancelled();
		return true;
	}

	/**
	 * Schedules ActivityResults with 300 when none of the earlier uploads reported success;
	 * otherwise it uses the configured delay in seconds × 1000, so a 5-second setting gives 5000.
	 * Playlist files are uploaded only when reverse playlist sync is on and the session passes
	 * isAfter150. Files with empty text are deleted, uploaded files are deleted, and failed files
	 * stay for the next run.
	 */
	private boolean uploadPlaylists(Context context) throws Exception {
		if (!playCountsUploaded && !ratingsUploaded && !bookmarksUploaded) {
			ActivityResults.schedule(300, new LogSink());
		} else {
			int seconds = SyncSettings.getUploadDelaySeconds(wifiService);
			int millis = seconds * 1000;

			ActivityResults.schedule(millis, new LogSink());
		}

		if (!SyncSettings.isReverseSyncPlaylists()) {
			log("Reverse syncing playlists turned off");
		} else {
			if (VersionChecks.isAfter150(library.syncSettings)) {
				log("Uploading Playlists.");
				List<File> playlistFiles = SyncStorage.getPtaFiles(context);

				if (playlistFiles.size() == 0) {
					log("No playlists found");
				}
				for (final File f : playlistFiles) {
					if (!FileUtils.exists(f)) {
						continue;
					}
					if (FileUtils.length(f) == 0) {
						continue;
					}
					if (SyncSettings.isReverseSyncPlaylists()) {
						SyncNotifier2.notifyCopyDone(wifiService, library.syncSettings);
					}

					String md5 = StorageDirs.readText(f);

					if (md5.length() > 0) {
						log(String.format("Sending playlists from \"%s\"", f.getAbsolutePath()));
						boolean synced = true;
						if (SyncSettings.isReverseSyncPlaylists()) {
							synced = library.isPlaylistSynced(md5);
						}
						if (synced) {
							// delete file
							log(String.format("Deleting \"%s\"", f.getAbsolutePath()));
							FileOps.delete(f, true);
						} else {
							log(String.format("Failed to sync playlists \"%s\"", f.getAbsolutePath()));
						}
					} else {
						log(String.format("Deleting \"%s\", because it didn't have any information",
								f.getAbsolutePath()));
						FileOps.delete(f, true);
					}
				}
			} else {
				log("Not uploading playlists because old server is being used.");
			}
		}
		checkCancelled();
		return true;
	}

	/**
	 * Same pattern as uploadPlayCounts, using isTrackSynced. ratingsUploaded keeps the result for
	 * the last non-blank file.
	 */
	private boolean uploadRatings(Context context) throws Exception {

		log("Uploading Ratings.");
		ratingsUploaded = false;
		List<File> ratingFiles = SyncStorage.getDeltaRatingsFiles(context);
		for (final File file : ratingFiles) {
			if (!FileUtils.exists(file)) {
				continue;
			}
			if (FileUtils.length(file) == 0) {
				continue;
			}

			SyncNotifier2.notifyRenamed(wifiService, library.syncSettings);

			String md5 = StorageDirs.readText(file);

			if (md5.length() > 0) {
				log(String.format("Sending ratings from \"%s\"", file.getAbsolutePath()));
				ratingsUploaded = library.isTrackSynced(md5);
				if (ratingsUploaded) {
					// delete file
					log(String.format("Deleting \"%s\"", file.getAbsolutePath()));
					FileOps.delete(file, true);
				}
			} else {
				// delete file
				log(String.format("Deleting \"%s\", because it was blank", file.getAbsolutePath()));
				FileOps.delete(file, true);
			}
		}
		checkCancelled();
		return true;
	}

	/**
	 * Resolves Default first, so the flag is stored under the concrete drive that isDriveEnabled
	 * later reads. The remove before the put does not change the result of the put.
	 */
	private void setDriveFlag(StorageLocation drive, Boolean b) {
		if (drive == null || drive == StorageLocation.Default)
			drive = SyncSettings.getDefaultStorage(wifiService, storage);

		if (driveFlags.containsKey(drive)) {
			driveFlags.remove(drive);
		}
		driveFlags.put(drive, b);
	}

	// Moves synced files out of older folder layouts into the current sync folders.
	private void transferFolders() throws Exception {
		// When the library is ready and a legacy storage URI is set, the old "syncr" folder under
		// the external media directory is moved into internal storage and then deleted.
		if (MediaUtils.isLibraryReady() && StoragePrefs.getLegacyUri() != null) {
			File stdData = SyncStorage.findExternalMediaDir(SyncManager.getInstance());
			File old2iSyncr = new File(stdData, "syncr");
			if (FileUtils.exists(old2iSyncr)) {
				transferToInternal(old2iSyncr);
				FileOps.delete(old2iSyncr, true);
				checkCancelled();
			}
		}

		// When the internal folder setting has changed, files move from the old folder to the new
		// one. Each folder change is handled once, because the changed flag is cleared right
		// after.
		if (SyncSettings.isInternalFolderChanged(wifiService)) {
			SyncNotifier2.notifyMoved(wifiService, library.syncSettings);
			if (storage.hasInternal()) {
				log("Transferring files to new sync folder: internal.");
				transferToNewFolder(StorageLocation.Internal);
				checkCancelled();
			}
		}
		// The current folder, and its storage grant, become the previous ones, even when no
		// change was flagged.
		SyncSettings.setPreviousInternalFolder(SyncSettings.getInternalFolder(), wifiService);
		StoragePrefs.setCustomUri(StoragePrefs.getBackupUri());

		SyncSettings.setInternalFolderChanged(wifiService, false);

		checkCancelled();

		if (SyncSettings.isSdCardFolderChanged(wifiService)) {
			SyncNotifier2.notifyMoved(wifiService, library.syncSettings);
			if (storage.hasSdCard()) {
				log("Transferring files to new sync folder: external.");
				transferToNewFolder(StorageLocation.SDCard);
				checkCancelled();
			}
		}

		// Same bookkeeping for the SD card: the current folder becomes the previous one, and the
		// changed flag is cleared whether or not a move happened.
		SyncSettings.setPreviousSdCardFolder(SyncSettings.getSdCardFolder(), wifiService);
		StoragePrefs.setLegacyUri(StoragePrefs.getImportUri());
		SyncSettings.setSdCardFolderChanged(wifiService, false);

		checkCancelled();

		// handle lollipop special case of migrating real data to sdcard
		if (DeviceCapabilities.isLollipop() && storage.hasSdCard()) {
			SyncNotifier2.notifyMoved(wifiService, library.syncSettings);
			String location = storage.getAppFilesPath("iTunes.Sync.Android");
			File musicFile = new File(location + File.separator + "Music");
			if (FileUtils.exists(musicFile)) {
				transferToSdCard(musicFile);
				FileOps.delete(musicFile, true);

				Uri contentURI = MediaStore.Files.getContentUri("external");
				String deleteString = "_data LIKE "
						+ DatabaseUtils.sqlEscapeString(musicFile.getAbsolutePath() + "%");

				synchronized (ContentDeleter.LOCK) {
					MediaStoreUtils.deleteWhere(contentURI, deleteString, null);
				}
			}

			if (StoragePrefs.canUseStorage(storage, StorageLocation.SDCard)) {
				location = storage.getSdCardRoot();
				musicFile = new File(location + File.separator + "Music");

				if (FileUtils.exists(musicFile)) {
					transferToSdCard(musicFile);
					FileOps.delete(musicFile, true);
					Uri contentURI = MediaStore.Files.getContentUri("external");
					String deleteString = "_data LIKE "
							+ DatabaseUtils.sqlEscapeString(musicFile.getAbsolutePath() + "%");

					synchronized (ContentDeleter.LOCK)
					{
						MediaStoreUtils.deleteWhere(contentURI, deleteString, null);
					}
				}
			}

		}

		checkCancelled();

		// The space check runs only before Lollipop, and drive-to-drive transfers run only when
		// storage reports more than one root.
		if (!DeviceCapabilities.isLollipop()) {
			checkSpace();
		} else {
			log("Ignore available space on Lollipop and later");
		}

		checkCancelled();

		Logger.debug("Transferring files between drives");
		if (storage.getStorageRoots().length > 1) {
			transferBetweenDrives();
		}

		checkCancelled();
	}

	/**
	 * Forces a fresh load of every playlist. Account statuses are then cleared and both drive
	 * flags reset to false, so the next status lookups on each drive pass false.
	 */
	private void fetchPlaylistInfo() throws Exception {
		log("Retrieving playlist information.");
		fetchPlaylistSongs();

		// clear account statuses
		LibraryItem.clearAccountStatuses();
		// reset drive flags
		setDriveFlag(StorageLocation.Internal, false);
		setDriveFlag(StorageLocation.SDCard, false);

		checkCancelled();

	}

	/**
	 * fetchTracks always reloads, unlike getTracksCached. The notifier is told the one-based index
	 * and the count for each playlist, and it is switched off in the finally block even on error
	 * or cancel.
	 */
	private void fetchPlaylistSongs() throws Exception {
		try {
			SyncNotifier2.notifyScanStarted(wifiService, library.syncSettings);
			int size = playlists.size();
			int index = 1;
			for (final SyncFile playlist : playlists) {
				StorageLocation drive = playlistDrives.get(playlist);
				if (drive == null || drive == StorageLocation.Default) {
					drive = SyncSettings.getDefaultStorage(wifiService, storage);
				}
				SyncNotifier2.configure(true, index, size);
				index++;
				checkCancelled();
				log(String.format("Getting songs in playlist \"%s\"", playlist.name));
				trackCache.fetchTracks(playlist, drive);
			}
		} finally {
			SyncNotifier2.configure(false, 1, 1);
		}
	}

	/**
	 * Runs only when the matching setting is on. Local media files that the session does not
	 * already contain are uploaded one at a time, with a one-based index and the total. The first
	 * failure throws a ProtocolException with code 62, which ends the whole sync.
	 */
	private void uploadAmazonMp3s() throws Exception {
		if (SyncSettings.isUploadAmazonMp3s(wifiService)) {

			log("Uploading Amazon MP3s.");
			SyncNotifier2.notifyScanEnded(wifiService, library.syncSettings);

			final List<LibraryItem> amazonMp3s = new ArrayList<LibraryItem>();

			for (final LibraryItem item : SyncStorage.findMediaFilesToUpload(wifiService, logger)) {
				if(!library.containsItem(item))
					amazonMp3s.add(item);
			}
			int file = 0;
			for (final LibraryItem item : amazonMp3s) {
				file++;
				Logger.debug("Uploading Amazon MP3: " + item.getNarrator() + " - " + item.getTitle());

				final File mp3 = new File(item.getFilePath());
				log(String.format("Uploading \"%s\", size = %.2f MB.",
						item.getFilePath(), (FileUtils.length(mp3) / (1024.0 * 1024.0))));

				boolean success = library.isItemSynced(item, file, amazonMp3s.size());
				if (!success) {
					throw new ProtocolException(ResourceStrings.get( StringResIds.amazonUploadFailed), 62, 1);
				}

				// When deletion is enabled, each uploaded file is removed. If that leaves its
				// folder empty, the folder is deleted, and then its parent folder too when that
				// becomes empty as well.
				if (success && SyncSettings.isDeleteAmazonMp3s(wifiService)) {
					Logger.debug("Deleting Amazon MP3: " + item.getNarrator() + " - " + item.getTitle());
					log(String.format("Deleting Amazon MP3: \"%s\"", item.getFilePath()));

					File fmp3 = new File(item.getFilePath());
					FileOps.delete(fmp3, true);
					File parent = fmp3.getParentFile();
					File[] list = FileUtils.listFiles(parent);
					if (parent != null && FileUtils.exists(parent) && list != null && list.length == 0) {
						// no files remain in the directory, delete it
						FileOps.delete(parent, true);
						File grandParent = parent.getParentFile();
						list = FileUtils.listFiles(grandParent);

						if (grandParent != null && FileUtils.exists(grandParent) && list != null && list.length == 0) {
							FileOps.delete(grandParent, true);
						}
					}
					
					Logger.debug("media player needs to run because we deleted an amazon mp3");
				}
			}
		}
		checkCancelled();
	}

	/**
	 * Local image files are first passed to library.getTracks, and only the pairs it returns are
	 * uploaded. A failure throws a ProtocolException with code 60. With deletion on, every file in
	 * the original local list is deleted after all uploads succeed. Both early returns skip the
	 * final cancellation check.
	 */
	private void uploadPhotos() throws Exception {
		if (SyncSettings.isUploadPhotos(wifiService)) {
			log("Uploading Photos.");
			
			SyncNotifier2.notifyStopped(wifiService, library.syncSettings);

			final List<StringPair> photoList = SyncStorage.findImageFiles(wifiService);
			if (photoList.size() < 1)
				return;
			
			final List<StringPair> photos = library.getTracks(photoList);
			int photoCount = photos.size();
			if (photoCount < 1)
				return;
			
			final boolean delete = SyncSettings.isDeletePhotos(wifiService);
			int photo = 0;
			for (final StringPair item : photos) {
				photo++;				
				
				final File mp3 = new File(item.key);
				log(String.format("Uploading photo: \"%s\", size = %.2f MB.",
						item.key, (FileUtils.length(mp3) / (1024.0 * 1024.0))));
				
				boolean success = library.isTrackUpToDate(item, photo, photoCount);
				if (!success) {
					throw new ProtocolException(ResourceStrings.get( StringResIds.photoUploadFailed), 60, 1);
				}

			}
			if (delete) {
				for (StringPair photoPath : photoList) {
					log(String.format("Deleting photo: \"%s\"", photoPath.key));
					FileOps.delete(new File(photoPath.key), true);
				}
			}
		}
		checkCancelled();
	}

	/**
	 * Same flow as uploadPhotos, using updateTracks to choose the files and isTrackStateSet to
	 * upload each one. A failure throws with code 61, and deletion again walks the full local
	 * list.
	 */
	private void uploadVideos() throws Exception {
		if (SyncSettings.isUploadVideos(wifiService)) {
			log("Uploading Videos.");		
			SyncNotifier2.notifyDeleting(wifiService, library.syncSettings);

			final List<StringPair> videoList = SyncStorage.findVideoFiles(wifiService);
			if (videoList.size() < 1)
				return;
			
			final List<StringPair> videos = library.updateTracks(videoList);
			int videoCount = videos.size();
			if (videoCount < 1)
				return;
			
			int video = 0;
			for (final StringPair item : videos) {
				video++;

				final File mp3 = new File(item.key);
				log(String.format("Uploading video: \"%s\", size = %.2f MB.",
						item.key, (FileUtils.length(mp3) / (1024.0 * 1024.0))));

				boolean success = library.isTrackStateSet(item, video, videoCount);
				if (!success) {
					throw new ProtocolException(ResourceStrings.get( StringResIds.videoUploadFailed), 61, 1);
				}
			}

			if (SyncSettings.isDeleteVideos(wifiService)) {
				for (StringPair videoPath : videoList) {
					log(String.format("Deleting video: \"%s\"", videoPath.key));
					FileOps.delete(new File(videoPath.key), true);

				}
			}
		}
		checkCancelled();			
	}

	/**
	 * A user cancel throws SyncCancelledException, which runSync logs and swallows. Thread
	 * interruption throws a ProtocolException with code 10, which runSync rethrows. isInterrupted
	 * does not clear the interrupt flag.
	 */
	private void checkCancelled() throws SyncCancelledException,
			ProtocolException {
		if (progressListener.isCancelled())
			throw new SyncCancelledException();
		Thread.yield();
		if (Thread.currentThread().isInterrupted()) {
			throw new ProtocolException(ResourceStrings.get( StringResIds.syncInterrupted), 10, 4);
		}
	}

	/**
	 * Creates the media root if it is missing, then asks StatFs about it. On Jelly Bean MR2 and
	 * later, the largest of three measures is returned. On older releases, the result is available
	 * blocks × block size; for example, 250,000 blocks of 4096 bytes gives 1,024,000,000 bytes.
	 */
	private long getAvailableSpace(StorageLocation drive) throws ProtocolException {
		if (drive == null || drive == StorageLocation.Default)
			drive = SyncSettings.getDefaultStorage(wifiService, storage);

		final File musicRoot = new File(SyncStorage.getMediaRootDir(
				drive, storage));
		long bytesAvailable = 0;

		log(String.format("Calculating available space at \"%s\"", musicRoot.getAbsolutePath()));
		if (!FileUtils.exists(musicRoot)) {
			log("Doesn't exist, creating");
			musicRoot.mkdirs();
			if(FileUtils.exists(musicRoot))
				log("Successfully created");
			else
				log("Houston, we have a problem");
		}
		try {
			final StatFs stat = new StatFs(musicRoot.getAbsolutePath());
			if (DeviceCapabilities.isJellyBeanMr2()) {
				long holisticBytesAvailable = stat.getAvailableBytes();
				long fs = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
				long usable = 0;
				usable = musicRoot.getUsableSpace();
				bytesAvailable = Math.max(usable, Math.max(holisticBytesAvailable, fs));
			} else {
				final long blockSize = stat.getBlockSize();
				final long availableBlocks = stat.getAvailableBlocks();
				bytesAvailable = availableBlocks * blockSize;
			}
		} catch (final IllegalArgumentException e) {
			String driveName;
			
			if(drive == StorageLocation.Internal)
				driveName = ResourceStrings.get( StringResIds.internalStorage);
			else
				driveName = ResourceStrings.get( StringResIds.sdCard);
			
			ProtocolException ex = new ProtocolException(String.format(
					ResourceStrings.get( StringResIds.spaceCheckFailed), 
					musicRoot.getAbsolutePath(),
					driveName.toLowerCase()
					), 63,
					9);
			log(StringUtils.getStackTrace(e));
			if (DeviceCapabilities.isLollipop()) {
				return 1000L * 1024L * 1024L * 1024L;
			} else {
				throw ex;
			}
		}

		return bytesAvailable;
	}

	/**
	 * Adds to the given free space the size of every media file found three levels below the
	 * drive's media root. These are the bytes a full re-sync could reuse, since those files can be
	 * replaced or deleted.
	 */
	private long getPseudoAvailable(long a, StorageLocation drive) throws Exception {
		String mostPathStr = SyncStorage.getMediaRootDir(drive, storage);
		File mostPath = new File(mostPathStr);
		if (FileUtils.isDirectory(mostPath)) {
			FileEntry[] rootFiles = FileUtils.listEntries(mostPath);
			if (rootFiles != null) {
				for (final FileEntry file : rootFiles) {
					if (file == null) {
						continue;
					}
					if (FileUtils.isDirectoryEntry(file)) {
						FileEntry[] rootDirectories = FileUtils.listChildEntries(file);
						if (rootDirectories != null && rootDirectories.length > 0) {
							for (final FileEntry folder : rootDirectories) {
								if (FileUtils.isDirectoryEntry(folder)) {
									FileEntry[] fileList = FileUtils.listChildEntries(folder);
									if (fileList != null) {
										for (final FileEntry copyMe : fileList) {
											if(FileUtils.isMediaFile(copyMe))
												a+=FileUtils.entryLength(copyMe);
										}
									}
								}
							}
						}
					} 
				}
			}
		}
		
		return a;
	}

	/**
	 * Runs every step in order on the caller's thread. A cancel is logged and ends the run
	 * quietly. A ProtocolException marks the run as having an unhandled error and is rethrown. Any
	 * other Throwable propagates without setting that mark. The finally block always saves the
	 * counters and closes the log.
	 */
	public void runSync() throws Throwable {
		boolean unhandledError = false;
		try {
			release();
			uploadAmazonMp3s();
			uploadPhotos();
			uploadVideos();
			uploadPlayCounts(wifiService);
			uploadRatings(wifiService);
			uploadBookmarks(wifiService);
			uploadPlaylists(wifiService);
			fetchPlaylistInfo();
			transferFolders();
			removeAbandoned();
			countTracks();
			finishSync();
		} catch (SyncCancelledException e) {
			log("Sync aborted by user.");
		} catch (ProtocolException e) {
			unhandledError = true;
			log(String.format("Error thrown: %s", e.toDisplayString()));
			throw e;
		} finally {
			SyncSettings.setLastSongsAdded(songsAdded);
			SyncSettings.setLastFilesDeleted(deletedCount);
			SyncSettings.setLastSkipped(skippedCount);
			SyncSettings.setLastErrors(errorCount);
			SyncSettings.setLastLiteLimited(liteLimitedCount);
			SyncSettings.setLastUncheckedTracks(uncheckedTracks);

			// A run is recorded as clean only when more than one song was added, nothing was
			// free-version limited, no errors were counted and no ProtocolException escaped. A run
			// that adds exactly one song is therefore recorded as not clean.
			if (songsAdded > 1 && !unhandledError && liteLimitedCount < 1 && errorCount < 1)
				SyncSettings.setLastSyncClean(true);
			else
				SyncSettings.setLastSyncClean(false);

			if (logger != null) {
				logger.close();
			}
		}
	}

	/**
	 * Releases the track cache's session and drops references to the cache and the session. The
	 * engine cannot run again afterwards.
	 */
	public void cleanup() {
		TrackCache cache = trackCache;
		if (cache != null) {
			cache.release();
			trackCache = null;
		}
		if (library != null) {
			library = null;
		}
	}

	/**
	 * Inner, non-static exception. checkCancelled throws it, and so does syncPlaylists when the
	 * listener reports a cancel mid-playlist; runSync catches it.
	 */
	class SyncCancelledException extends Exception {
	}

	/**
	 * Loads each playlist's items from the session once and keeps three maps: items per playlist,
	 * the first item seen for each key, and the status first computed for each key. Both load
	 * methods are synchronized and return copies, so callers can change their lists freely. flush
	 * passes every distinct item to RatingsUpdater.
	 */
	private class TrackCache {
		private Map<Long, StatusResult> statusCache = new HashMap<Long, StatusResult>();
		private WiFiSyncSession source = null;
		private HashMap<Long, LibraryItem> cachedTracks = new HashMap<Long, LibraryItem>();
		private RatingsUpdater ratingsUpdater = null;
		private Map<SyncFile, List<LibraryItem>> playlistTracks = new HashMap<SyncFile, List<LibraryItem>>();

		TrackCache(WiFiSyncSession source) {
			this.source = source;
			ratingsUpdater = new RatingsUpdater();
		}

		/**
		 * Statuses are computed with refresh true only the first time a key is seen, on the drive
		 * of the playlist that loaded it. No, InProgress, Checked and Error are stored on the item
		 * as Scheduled, keeping the original expiryMillis. The status cache still holds the
		 * original result, so a key seen again in any playlist is not re-evaluated.
		 */
		private void loadTracks(SyncFile file, StorageLocation drive) throws Exception {
			try {
				List<LibraryItem> items = source.getPlaylistItems(file);

				addToCache(items);

				if (playlistTracks.containsKey(file))
					playlistTracks.remove(file);

				for (LibraryItem item : items) {
					if (statusCache.containsKey(item.key)) {
						StatusResult status = statusCache.get(item.key);
					} else {
						// check the status of our new item
						StatusResult status = item.getStatus(wifiService, drive, true, storage);
						// set the current status of the item
						switch (status.status) {
						case Yes:
							break;
						case No:
						case InProgress:
						case Checked:
						case Error:
							item.putStatus(wifiService, new StatusResult(ItemStatus.Scheduled, status.expiryMillis), drive, storage);
							break;
						default:
							break;
						}
						// update our status cache for future calls
						statusCache.put(item.key, status);
					}
				}

				// Replaces any earlier list for this playlist. A failed load leaves the previous
				// list in place and rethrows the error.
				playlistTracks.put(file, items);
			} catch (Exception e) {
				Logger.error(e);
				throw e;
			}
		}

		/**
		 * Copies the distinct cached items into a new list before passing them on. An empty cache
		 * results in no ratings work, because update skips empty lists.
		 */
		public void flush() {
			// temporary but exact list for processing
			List<LibraryItem> tempList = new ArrayList<LibraryItem>(cachedTracks.size());
			tempList.addAll(cachedTracks.values());
			// send the list over for processing
			ratingsUpdater.update(wifiService, tempList);
		}

		public synchronized List<LibraryItem> fetchTracks(
				SyncFile playlistFile,
				StorageLocation drive) throws Exception {
			loadTracks(playlistFile, drive);
			return new ArrayList<LibraryItem>(playlistTracks.get(playlistFile));
		}

		/**
		 * Loads the playlist only on the first request. Later requests return a copy of the stored
		 * list, even for a different drive.
		 */
		public synchronized List<LibraryItem> getTracksCached(SyncFile playlistFile,
				StorageLocation drive) throws Exception {
			if (playlistTracks.containsKey(playlistFile)) {
				return new ArrayList<LibraryItem>(playlistTracks.get(playlistFile));
			} else {
				loadTracks(playlistFile, drive);
				return new ArrayList<LibraryItem>(playlistTracks.get(playlistFile));
			}
		}

		/**
		 * After release, any load would dereference a null source, so the cache must not be used
		 * again.
		 */
		public void release() {
			source = null;
		}

		/**
		 * The first instance seen for each key wins. Later duplicates from other playlists are
		 * ignored.
		 */
		public void addToCache(List<LibraryItem> items) {
			// check if tracks exist in cache
			for (LibraryItem item : items) {
				if (!cachedTracks.containsKey(item.key)) {
					cachedTracks.put(item.key, item);
				}
			}
		}
	}

	/**
	 * Merges the tracks' rating data into the ratings XML through LibraryXmlHandler. update is
	 * synchronized, so concurrent calls rewrite the file one at a time.
	 */
	private class RatingsUpdater {
		/**
		 * Rewrites the ratings XML through LibraryXmlHandler into a .tmp file. The original is
		 * replaced only when the handler reports changes and the new file passes
		 * FileOps.ensureXmlFile. The result is then copied to the app files directory and, when the
		 * player is installed and storage is not scoped, into its RocketPlayer folder. Every
		 * exception is logged and swallowed.
		 */
		private void updateRatingsFile(Context context, List<LibraryItem> tracks) {
			try {
				Logger.debug("Spending Time To Update Ratings File");
				
				File ratingsFile = new File(SyncStorage.getRatingsPath(context, StorageLocation.Default, storage));
				
				// A missing or empty ratings file is first created by ensureXmlFile with a
				// "library" root. If that fails, the method returns without parsing.
				if ((!FileUtils.exists(ratingsFile) || FileUtils.length(ratingsFile) == 0L)
						&& !FileOps.ensureXmlFile(ratingsFile, "library")) {
					return;
				}
				File tempRatingsFile = new File(ratingsFile + ".tmp");				

				final SAXParserFactory factory = SAXParserFactory.newInstance();

				// attach to the handler
				final Map<String, LibraryItem> tracksMap = new HashMap<String, LibraryItem>();
				for (final LibraryItem item : tracks) {
					// Tracks are keyed by SyncStorage.buildTrackKey. When two tracks produce the
					// same key, the later one replaces the earlier in the map the handler sees.
					tracksMap.put(SyncStorage.buildTrackKey(item), item);
				}

				LibraryXmlHandler handler = new LibraryXmlHandler(wifiService, tempRatingsFile, tracksMap);
				// parse the library file
				final SAXParser parser = factory.newSAXParser();
				// When the library is ready, the file is read through a FileUtils input stream;
				// otherwise the parser opens the File directly.
				if (MediaUtils.isLibraryReady()) {
					parser.parse(FileUtils.openInputStream(ratingsFile), handler);
				} else {
					parser.parse(ratingsFile, handler);
				}

				// check for success and changes to the file
				if (handler.isValid() && FileOps.ensureXmlFile(tempRatingsFile, "library")) {
					// delete old file
					FileOps.delete(ratingsFile, false);
					// move new file over
					FileOps.renameFileAndScan(tempRatingsFile, false, ratingsFile, true);

					// The player copy goes under the internal storage path when internal storage
					// exists, and under the SD card path otherwise.
					String location = "";
					if (storage.hasInternal()) {
						location = storage.getInternalPath();
					} else {
						location = storage.getSdCardPath();
					}
					// Failures while making the two copies are logged separately, so a failed copy
					// does not undo the ratings file that has already been replaced.
					try {
						File toPhone = ResourceStrings.context.getFilesDir();
						if (toPhone != null) {
							File phoneFile = new File(toPhone, "Ratings.xml");
							FileOps.copyFile(ratingsFile, phoneFile, false);
						}

						if (PlayerPackages.isPlayerInstalled(wifiService) && !MediaUtils.isLibraryReady()) {
							File rockPlayerFolder = getAppDir(location);
							if (FileUtils.exists(rockPlayerFolder)) {
								File xmlFile = new File(rockPlayerFolder, "Ratings.xml");
								FileOps.delete(xmlFile, false);
								FileOps.copyFile(ratingsFile, xmlFile, true);
							}
						}

					} catch (Exception e) {
						Logger.error(e);
					}
				}
			} catch (Exception e) {
				Logger.error(e);
				return;
			}
			Logger.debug("Ratings Updated Ratings File");
		}

		public synchronized void update(Context context,
				final List<LibraryItem> tracks) {
			// The caller's list is copied before use, and an empty list skips the file update
			// entirely.
			final List<LibraryItem> tempRatingList = new ArrayList<LibraryItem>(tracks);

			if (tempRatingList.size() > 0)
				updateRatingsFile(context, tempRatingList);
		}
	}
}
