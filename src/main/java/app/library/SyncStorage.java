/*
 * Builds and creates the on-device folders and file paths used for syncing, scans storage for
 * audio, image and video files, and converts times and version strings. A requested location
 * (Internal, SDCard or Default) goes through resolveStorageDir. That method picks a storage root
 * from which storages exist, library readiness and device permissions. getMediaRootDir then adds
 * the music subfolder, and track paths are built beneath it by buildTrackDir, which keeps the full
 * path within 255 characters. Sync metadata files live in a "syncr" folder that ensureSyncDir
 * creates on demand. The app version and the last parsed version code are cached in static fields
 * shared by all callers.
 */
package app.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.FileEntry;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ProgressReporter;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.Storage;
import com.valrezo.tools.DeviceStates.DeviceState;

import app.velvetec.DeviceCapabilities;
import app.velvetec.StringUtils;

import tags.ContentDeleter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.DirectoryProvider;
import app.settings.ErrorLogger;
import app.settings.FileOps;
import app.settings.MediaUtils;
import app.settings.StoragePrefs;
import app.settings.StringResIds;
import app.settings.SyncManager;
import app.settings.SyncSettings;

/**
 * All members are static; the only state is the three caches declared at the end.
 */
public class SyncStorage {
    public static List<File> getPtaFiles(Context context) {
        return listSyncFiles(context, "/pta.xml");
    }

    public static List<File> getDeltaRatingsFiles(Context context) {
        return listSyncFiles(context, "/DeltaRatings.xml");
    }

    /**
     * Points at AlbumArt.jpg inside the folder buildTrackDir picks for the track. That folder may
     * be the author folder or the media root itself when the full path is long.
     */
    public static String buildArtworkPath(Context context, LibraryItem item, StorageLocation mode, DeviceState state) throws ProtocolException {
        String rootDir = getMediaRootDir(mode, state);
        return String.format("%s%s/AlbumArt.jpg", rootDir, buildTrackDir(rootDir, item));
    }

    public static List<File> getBmfFiles(Context context) {
        return listSyncFiles(context, "/bmf.xml");
    }

    /**
     * Builds one candidate path per present storage, internal before SD card, so the list has
     * zero, one or two entries. The files need not exist, but ensureSyncDir creates the syncr
     * folder on each storage as a side effect.
     */
    private static List<File> listSyncFiles(Context context, String name) {
        DeviceState state = SyncManager.getInstance();
        List<File> files = new ArrayList<>();
        if (state.hasInternalStorage()) {
            files.add(new File(ensureSyncDir(state.getInternalRootPath()) + name));
        }
        if (state.hasSdCard()) {
            files.add(new File(ensureSyncDir(state.getSdCardRootPath()) + name));
        }
        return files;
    }

    /**
     * Returns up to four paths in a fixed order: iSyncr.xml on internal then SD card, then
     * iSyncr4Mac.xml on internal then SD card. Absent storages are skipped, and each call creates
     * the syncr folders.
     */
    public static List<File> getSyncFolders(Context context) {
        DeviceState state = SyncManager.getInstance();
        List<File> folders = new ArrayList<>();
        if (state.hasInternalStorage()) {
            folders.add(new File(getIsyncrXmlPath(ensureSyncDir(state.getInternalRootPath()))));
        }
        if (state.hasSdCard()) {
            folders.add(new File(getIsyncrXmlPath(ensureSyncDir(state.getSdCardRootPath()))));
        }
        if (state.hasInternalStorage()) {
            folders.add(new File(getIsyncr4MacXmlPath(ensureSyncDir(state.getInternalRootPath()))));
        }
        if (state.hasSdCard()) {
            folders.add(new File(getIsyncr4MacXmlPath(ensureSyncDir(state.getSdCardRootPath()))));
        }
        return folders;
    }

    /**
     * Creates the folder that will hold the track, so a later write to the path from
     * buildTrackFullPath has a parent directory.
     */
    public static void ensureTrackDir(LibraryItem item, StorageLocation mode, DeviceState state) throws ProtocolException {
        ensureParentDir(buildTrackFullPath(item, mode, state));
    }

    /**
     * Takes everything before the last slash as the folder, e.g. "/a/b/c.mp3" gives "/a/b". The
     * path must contain a slash: lastIndexOf returns -1 otherwise, and substring(0, -1) throws.
     */
    public static void ensureParentDir(String filePath) {
        String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
        File dir = new File(dirPath);
        if (!FileUtils.exists(dir)) {
            dir.mkdirs();
        }
    }

    /**
     * Full file path = media root + folder from buildTrackDir + encoded file name; e.g. root
     * "/r/Music" with folder "/Author/Album" gives "/r/Music/Author/Album/name".
     */
    public static String buildTrackFullPath(LibraryItem item, StorageLocation mode, DeviceState state) throws ProtocolException {
        String rootDir = getMediaRootDir(mode, state);
        return String.format("%s%s", rootDir, buildTrackFilePath(rootDir, item));
    }

    /**
     * Resolves the storage root, then creates and returns the music folder that ensureMusicDir
     * chooses beneath it. state must also be a DirectoryProvider, or the cast throws
     * ClassCastException.
     */
    public static String ensureMediaFolder(Context context, StorageLocation mode, DeviceState state) throws ProtocolException {
        return ensureMusicDir(context, resolveStorageDir(context, mode, (DirectoryProvider) state), mode, state);
    }

    /**
     * The track path always starts with a slash, so when the device wants relative paths the first
     * character is dropped, e.g. "/Author/Album/x.mp3" becomes "Author/Album/x.mp3".
     */
    public static String buildRelativeTrackPath(String rootDir, LibraryItem item) {
        if (DeviceCapabilities.usesRelativePaths()) {
            return buildTrackFilePath(rootDir, item).substring(1);
        }
        return buildTrackFilePath(rootDir, item);
    }

    public static String buildTrackKey(LibraryItem item) {
        return joinKey(item.getUrl(), item.getNarrator(), item.getTitle(), item.getFileName());
    }

    /**
     * The first three parts are lowercased and trimmed so that case and surrounding spaces don't
     * change the key, while the file name is kept exactly. E.g. (" A ", "B", "c", "F.mp3") gives
     * "a?b?c?F.mp3". A null in the first three parts throws NullPointerException.
     */
    public static String joinKey(String url, String narrator, String title, String fileName) {
        return url.toLowerCase()
                .trim() + "?" + narrator.toLowerCase()
                .trim() + "?" + title.toLowerCase()
                .trim() + "?" + fileName;
    }

    /**
     * Accepts text like "07:30" or "7:5" and returns the number before the colon (7 for both);
     * null or text not matching the pattern gives -1.
     */
    public static int parseHours(String text) {
        if (text == null || !text.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
            return -1;
        }
        return Integer.valueOf(text.split(":")[0]);
    }

    /**
     * Uses the same pattern as parseHours but returns the number after the colon, e.g. "07:30"
     * gives 30; null or invalid input gives -1.
     */
    public static int parseMinutes(String text) {
        if (text == null || !text.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
            return -1;
        }
        return Integer.valueOf(text.split(":")[1]);
    }

    /**
     * Deletes files ending in ".tmp" (case-sensitive) that lie directly in the media root of each
     * present storage; subfolders are not searched.
     */
    public static void cleanTempFiles(Context context, DeviceState state) {
        // Each storage has its own try block, so a failure on internal storage is logged and the
        // SD card is still cleaned.
        try {
            if (state.hasInternalStorage()) {
                String dirPath = getMediaRootDir(StorageLocation.Internal, state);
                FileEntry[] entries = FileUtils.listEntries(new File(dirPath));
                if (entries != null) {
                    for (FileEntry entry : entries) {
                        // listEntries may hand back null slots; these are skipped.
                        if (entry == null) continue;
                        if (FileUtils.isEntryFile(entry) && entry.getName()
                                .endsWith(".tmp")) {
                            FileOps.deleteEntry(entry, false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logNonFatal(ex);
        }
        try {
            if (state.hasSdCard()) {
                String dirPath = getMediaRootDir(StorageLocation.SDCard, state);
                FileEntry[] entries = FileUtils.listEntries(new File(dirPath));
                if (entries != null) {
                    for (FileEntry entry : entries) {
                        if (entry == null) continue;
                        if (FileUtils.isEntryFile(entry) && entry.getName()
                                .endsWith(".tmp")) {
                            FileOps.deleteEntry(entry, false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logNonFatal(ex);
        }
    }

    /**
     * Reports presence by checking whether the AlbumArt.jpg path from buildArtworkPath exists on
     * disk.
     */
    public static boolean isTrackPresent(Context context, LibraryItem item, StorageLocation mode, DeviceState state) throws ProtocolException {
        String filePath = buildArtworkPath(context, item, mode, state);
        File file = new File(filePath);
        return FileUtils.exists(file);
    }

    /**
     * A host id of 0 or a missing file gives No with length 0. A file length different from the
     * host id gives DifferentSize with the actual length. Otherwise the result is Old or Yes,
     * carrying the file's length.
     */
    public static StatusResult getFileStatus(LibraryItem item, StorageLocation mode, DeviceState state) throws ProtocolException {
        // The host id is compared with the file length below; scanMediaFiles fills it from
        // FileUtils.getLength. An item whose host id is 0 is reported as No without touching the
        // disk.
        if (item.getHostId() == 0) {
            return new StatusResult(ItemStatus.No, 0L);
        }
        String filePath = buildTrackFullPath(item, mode, state);
        File file = new File(filePath);
        if (!FileUtils.exists(file)) {
            return new StatusResult(ItemStatus.No, 0L);
        }
        if (FileUtils.getLength(file) != item.getHostId()) {
            return new StatusResult(ItemStatus.DifferentSize, FileUtils.getLength(file));
        }
        // Example: with the stored file modified at time T, a source modifiedAtMillis of T plus 26
        // hours gives Old, while T plus 24 hours gives Yes.
        long lastModified = FileUtils.getLastModified(file);
        // The stored copy counts as old only when the source is newer by more than 25 hours
        if (item.modifiedAtMillis > lastModified + 90000000L) {
            return new StatusResult(ItemStatus.Old, FileUtils.getLength(file));
        }
        return new StatusResult(ItemStatus.Yes, FileUtils.getLength(file));
    }

    /**
     * Looks for the configured Amazon folder under the internal path and then the SD card path.
     * Each folder that exists is added with its on-disk letter case, and each that doesn't is
     * logged, so the result has zero to two folders.
     */
    public static List<File> findAmazonFolders(Context context, DeviceState state) {
        List<File> folders = new ArrayList<>();
        if (state.hasInternalStorage()) {
            File folder = new File(state.getInternalPath() + "/" + SyncSettings.getAmazonFolderName(context));
            if (FileUtils.exists(folder)) {
                folders.add(findCaseMatchingFolder(folder));
            } else {
                Logger.log("Unknown AmazonMP3 folder = " + folder.getAbsolutePath());
            }
        }
        if (!state.hasSdCard()) {
            return folders;
        }
        File sdCardPath = new File(state.getSdCardPath() + "/" + SyncSettings.getAmazonFolderName(context));
        if (FileUtils.exists(sdCardPath)) {
            folders.add(findCaseMatchingFolder(sdCardPath));
        } else {
            Logger.log("Unknown AmazonMP3 folder = " + sdCardPath.getAbsolutePath());
        }
        return folders;
    }

    /**
     * Lists the parent and returns the child whose absolute path equals the given one, ignoring
     * case under Locale.US, so callers get the spelling actually on disk. If nothing matches or
     * the listing is null, the given folder is returned unchanged.
     */
    public static File findCaseMatchingFolder(File folder) {
        File parent = folder.getParentFile();
        File[] children = FileUtils.listFiles(parent);
        if (children != null) {
            for (File child : children) {
                if (!child.getAbsolutePath()
                        .toLowerCase(Locale.US)
                        .equals(folder.getAbsolutePath()
                                .toLowerCase(Locale.US))) continue;
                return child;
            }
        }
        return folder;
    }

    /**
     * Depth-first: appends the absolute paths of regular files in dir whose names end with the
     * extension (case-insensitive, no dot added), then recurses into each subfolder. Any folder
     * whose path contains "thumbnail" is skipped along with all its contents.
     */
    public static void collectFilesWithExtension(List<String> results, File dir, String extension) {
        if (dir.toString()
                .contains("thumbnail")) {
            return;
        }
        // SuffixFileFilter also matches folders whose names end with the suffix, so directories
        // are filtered out in the loop.
        File[] files = dir.listFiles(new SuffixFileFilter(extension));
        if (files != null) {
            for (File file : files) {
                if (FileUtils.isDirectory(file)) continue;
                results.add(file.getAbsolutePath());
            }
        }
        // A second, unfiltered listing is needed to find subfolders, because the filtered one
        // holds only names ending with the extension.
        File[] children = FileUtils.listFiles(dir);
        if (children != null) {
            for (File child : children) {
                if (!FileUtils.isDirectory(child)) continue;
                collectFilesWithExtension(results, child, extension);
            }
        }
    }

    /**
     * Scans every folder from findAmazonFolders, announcing each to the log and the progress
     * reporter before checking that it is an existing directory.
     */
    public static List<LibraryItem> findMediaFilesToUpload(Context context, ProgressReporter progress) {
        List<LibraryItem> items = new ArrayList<>();
        List<File> folders = findAmazonFolders(context, SyncManager.getInstance());
        for (File folder : folders) {
            Logger.log("Searching for MP3s and M4As to upload at " + folder);
            progress.report("Searching for MP3s and M4As to upload at " + folder);
            if (!FileUtils.exists(folder) || !FileUtils.isDirectory(folder)) continue;
            items.addAll(scanMediaFiles(folder, context));
        }
        return items;
    }

    /**
     * Recursively collects .mp3 and .m4a files under dir, checking the extension
     * case-insensitively, and skips folders named .imagecache. A file is added only if
     * queryTrackInfo finds it in the MediaStore. A missing or non-folder dir gives an empty list.
     */
    public static List<LibraryItem> scanMediaFiles(File dir, Context context) {
        List<LibraryItem> items = new ArrayList<>();
        if (!FileUtils.exists(dir) || !FileUtils.isDirectory(dir)) {
            return items;
        }
        File[] files = FileUtils.listFiles(dir);
        if (files != null) {
            for (File file : files) {
                if (FileUtils.isFile(file) && (file.getAbsolutePath()
                        .toLowerCase()
                        .endsWith(".mp3") || file.getAbsolutePath()
                        .toLowerCase()
                        .endsWith(".m4a"))) {
                    LibraryItem item = queryTrackInfo(context, file.getAbsolutePath());
                    if (item == null) continue;
                    item.setFilePath(file.getAbsolutePath());
                    // The file size becomes the host id, which getFileStatus later compares
                    // against the stored copy's length.
                    item.setHostId(FileUtils.getLength(file));
                    // The text after the last dot of the full path is stored as the album, e.g.
                    // "/m/song.mp3" gives "mp3".
                    String[] parts = file.toString()
                            .split("\\.");
                    if (parts.length <= 1) continue;
                    item.setAlbum(parts[parts.length - 1]);
                    items.add(item);
                    continue;
                }
                if (!FileUtils.isDirectory(file) || file.getName()
                        .equals(".imagecache")) continue;
                items.addAll(scanMediaFiles(file, context));
            }
        }
        return items;
    }

    // Packs "a.b.c" (or the first three parts of "a.b.c.d") into one number, two decimal digits per part
    public static int parseVersionCode(String version) {
        if (!version.equals(cachedVersionText)) {
            try {
                String[] parts = version.split("\\.");
                int code = 0;
                if (parts.length == 3) {
                    for (int i = 0; i < parts.length; ++i) {
                        code *= 100;
                        code += Integer.parseInt(parts[i]);
                    }
                }
                if (parts.length == 4) {
                    for (int i = 0; i < parts.length - 1; ++i) {
                        code *= 100;
                        code += Integer.parseInt(parts[i]);
                    }
                }
                cachedVersionText = version;
                cachedVersionNumber = code;
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return cachedVersionNumber;
    }

    /**
     * Yields the thread, then throws a cancel ProtocolException if the thread has been
     * interrupted. isInterrupted leaves the flag set, so later checks on the same thread throw as
     * well.
     */
    public static void throwIfInterrupted(Context context) throws ProtocolException {
        Thread.yield();
        if (Thread.currentThread()
                .isInterrupted()) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.cancel_message), 10, 4);
        }
    }

    /**
     * For each media folder from Storage.getMediaFolders, gathers jpg, gif, jpeg, dng and mpo
     * files recursively. Each pair holds the absolute path as key and, as value, the path left
     * after removing the folder path; e.g. "/s/DCIM" and "/s/DCIM/a/b.jpg" give "/a/b.jpg".
     */
    public static List<StringPair> findImageFiles(Context context) {
        List<String> folders = Storage.getMediaFolders(context, SyncManager.getInstance(), SyncSettings.isWifiConnected());
        List<StringPair> pairs = new ArrayList<>();
        for (String folderPath : folders) {
            File folder = new File(folderPath);
            // A missing or non-folder path still reaches the loop below, but with an empty list it
            // adds nothing.
            ArrayList<String> files = new ArrayList<>();
            if (FileUtils.exists(folder) && FileUtils.isDirectory(folder)) {
                collectFilesWithExtension(files, folder, "jpg");
                collectFilesWithExtension(files, folder, "gif");
                collectFilesWithExtension(files, folder, "jpeg");
                collectFilesWithExtension(files, folder, "dng");
                collectFilesWithExtension(files, folder, "mpo");
            }
            for (String file : files) {
                StringPair pair = new StringPair();
                pair.key = file;
                // replace removes every occurrence of the folder path in the string, not only the
                // leading one.
                pair.value = file.replace(folderPath, "");
                pairs.add(pair);
            }
        }
        return pairs;
    }

    /**
     * Works like findImageFiles, but for 3gp, mp4 and m4v files.
     */
    public static List<StringPair> findVideoFiles(Context context) {
        List<String> folders = Storage.getMediaFolders(context, SyncManager.getInstance(), SyncSettings.isWifiConnected());
        List<StringPair> pairs = new ArrayList<>();
        for (String folderPath : folders) {
            File folder = new File(folderPath);
            ArrayList<String> files = new ArrayList<>();
            if (FileUtils.exists(folder) && FileUtils.isDirectory(folder)) {
                collectFilesWithExtension(files, folder, "3gp");
                collectFilesWithExtension(files, folder, "mp4");
                collectFilesWithExtension(files, folder, "m4v");
            }
            for (String file : files) {
                StringPair pair = new StringPair();
                pair.key = file;
                pair.value = file.replace(folderPath, "");
                pairs.add(pair);
            }
        }
        return pairs;
    }

    // Small values are taken as seconds, very large ones as microseconds; the result is in milliseconds
    public static long normalizeMillis(long timestamp) {
        // Negative input is clamped to 0, which then stays 0 through both steps.
        timestamp = Math.max(timestamp, 0L);
        // Below 2,000,000,000 the value is read as seconds, e.g. 1,600,000,000 becomes
        // 1,600,000,000,000 ms. Millisecond values lie between the two thresholds and pass through
        // unchanged.
        if (timestamp < 2000000000L) {
            timestamp *= 1000L;
        }
        // Output of the first step is below 2e12, so it never reaches this threshold. Only inputs
        // above 2e15 are divided, e.g. 1,600,000,000,000,000 µs becomes 1,600,000,000,000 ms.
        if (timestamp > 2000000000000000L) {
            timestamp /= 1000L;
        }
        return timestamp;
    }

    /** A live-list rule date as the rule editor keeps it, in milliseconds. */
    public static long convertTime(long timestamp) {
        return normalizeMillis(timestamp);
    }

    /** A date of a synced track as the song database keeps it, in milliseconds. */
    public static long convertDate(long timestamp) {
        return normalizeMillis(timestamp);
    }

    /** A date in seconds since the epoch, from seconds or milliseconds. */
    public static long toEpochSeconds(long timestamp) {
        // Example: 1,600,000,000 seconds becomes 1,600,000,000,000 ms and then 1,600,000,000
        // again; millisecond input is simply divided by 1000.
        return normalizeMillis(timestamp) / 1000L;
    }

    /**
     * Reads the versionName of the package "iTunes.Sync.Android" once and caches it. The last
     * dot-separated part keeps only its digits, e.g. "2.10.7b" gives "2.10.7". An empty cache
     * means nothing has been loaded, so if the package is not installed "" is returned and the
     * lookup is retried on the next call.
     */
    public static String getItunesVersion(Context context) {
        if (!SyncStorage.cachedAppVersion.equals("")) {
            return SyncStorage.cachedAppVersion;
        }
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo("iTunes.Sync.Android", 0).versionName;
            String[] parts = versionName.split("\\.");
            for (int i = 0; i < parts.length; ++i) {
                String part = parts[i];
                if (i == parts.length - 1) {
                    // A name without dots is both the first and the last part, so it too is
                    // reduced to its digits.
                    StringBuilder digits = new StringBuilder();
                    for (int j = 0; j < part.length(); ++j) {
                        char ch = part.charAt(j);
                        if (Character.isDigit(ch)) {
                            digits.append(ch);
                        }
                    }
                    part = digits.toString();
                }
                if (i == 0) {
                    SyncStorage.cachedAppVersion = part;
                    continue;
                }
                SyncStorage.cachedAppVersion += ("." + part);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return SyncStorage.cachedAppVersion;
    }

    /**
     * Playlist file directly in the media root: "<root>/<escaped name>.m3u".
     */
    public static String getPlaylistPath(Context context, String relPath, StorageLocation mode, DeviceState state) throws ProtocolException {
        return getMediaRootDir(mode, state) + "/" + StringUtils.escapeFileName(relPath) + ".m3u";
    }

    /**
     * Default is narrowed first: to SDCard when the state prefers it, else to Internal when the SD
     * card is restricted. Otherwise it stays Default and resolveStorageDir decides. The file is
     * Ratings.xml inside the syncr folder of that root.
     */
    public static String getRatingsPath(Context context, StorageLocation mode, DeviceState state) throws ProtocolException {
        if (mode == StorageLocation.Default) {
            if (state.prefersSdCard()) {
                mode = StorageLocation.SDCard;
            } else if (state.isSdCardRestricted()) {
                mode = StorageLocation.Internal;
            }
        }
        return getSyncRootPath(mode, state) + "/Ratings.xml";
    }

    /**
     * Unlike resolveStorageDir, this uses only the plain internal and SD card paths: the requested
     * storage if present, else the other one. Default follows isDefaultOnSdCard. With neither
     * storage present it throws; the message names internal storage only when Internal was asked
     * for, external storage otherwise.
     */
    public static String getStorageDirPath(Context context, StorageLocation mode, DeviceState state) throws ProtocolException {
        File location = null;
        if (mode == StorageLocation.Internal) {
            if (state.hasInternalStorage()) {
                location = new File(state.getInternalPath());
            } else if (state.hasSdCard()) {
                location = new File(state.getSdCardPath());
            }
        } else if (mode == StorageLocation.SDCard) {
            if (state.hasSdCard()) {
                location = new File(state.getSdCardPath());
            } else if (state.hasInternalStorage()) {
                location = new File(state.getInternalPath());
            }
        } else if (mode == StorageLocation.Default) {
            if (SyncSettings.isDefaultOnSdCard(context, state)) {
                if (state.hasSdCard()) {
                    location = new File(state.getSdCardPath());
                } else if (state.hasInternalStorage()) {
                    location = new File(state.getInternalPath());
                }
            } else if (state.hasInternalStorage()) {
                location = new File(state.getInternalPath());
            } else if (state.hasSdCard()) {
                location = new File(state.getSdCardPath());
            }
        }
        if (location == null) {
            String label = mode == StorageLocation.Internal ? ResourceStrings.get(StringResIds.drive_internal_storage) : ResourceStrings.get(StringResIds.drive_external_storage);
            throw new ProtocolException(String.format(ResourceStrings.get(StringResIds.error_reading_from_drive), label.toLowerCase()), 63, 9);
        }
        return location.getAbsolutePath();
    }

    /**
     * Returns the syncr folder under the plain storage path from getStorageDirPath, creating it if
     * needed.
     */
    public static String getStoragePath(StorageLocation mode, DeviceState state) throws ProtocolException {
        return ensureSyncDir(getStorageDirPath(ISyncrApp.appContext, mode, state));
    }

    /**
     * Returns the syncr folder under the root chosen by resolveStorageDir, which applies library
     * and permission rules, so the result can differ from getStoragePath.
     */
    public static String getSyncRootPath(StorageLocation mode, DeviceState state) throws ProtocolException {
        return ensureSyncDir(resolveStorageDir(ISyncrApp.appContext, mode, (DirectoryProvider) state));
    }

    /**
     * Creates a folder named by settings under rootDir: the SD card name for SDCard, the internal
     * name for Internal, and for Default whichever one isDefaultOnSdCard selects. The mkdirs
     * result is not checked, so an existing folder is fine and the path is returned either way.
     */
    public static String ensureMusicDir(Context context, String rootDir, StorageLocation mode, DeviceState state) {
        String folderName;
        if (mode.equals(StorageLocation.SDCard)) {
            folderName = SyncSettings.getLastSyncrFolderName3();
        } else if (mode.equals(StorageLocation.Internal)) {
            folderName = SyncSettings.getLastSyncrFolderName2();
        } else {
            folderName = SyncSettings.isDefaultOnSdCard(context, state) ? SyncSettings.getLastSyncrFolderName3() : SyncSettings.getLastSyncrFolderName2();
        }
        File dir = new File(rootDir + "/" + folderName);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Picks the music subfolder under rootDir and creates it, after turning Default into SDCard or
     * Internal via isDefaultOnSdCard. On the SD card the folder is "Music" unless a configured
     * name applies. Internal uses the configured internal name, and any other location uses
     * "syncr".
     */
    public static String ensureSyncSubdir(Context context, String rootDir, StorageLocation mode, DeviceState state) {
        if (mode.equals(StorageLocation.Default)) {
            mode = SyncSettings.isDefaultOnSdCard(context, state) ? StorageLocation.SDCard : StorageLocation.Internal;
        }
        String folderName;
        if (mode.equals(StorageLocation.SDCard)) {
            folderName = "Music";
            // With the library ready, the configured name is used only when rootDir does not start
            // with the SD card volume path; a root under that path keeps "Music".
            if (MediaUtils.isLibraryReady()) {
                if (!rootDir.startsWith(state.getSdCardVolumePath())) {
                    folderName = SyncSettings.getSyncrFolderName3();
                }
            } else if (!DeviceCapabilities.restrictsSdCardWrites() || !state.isSdCardRestricted() || StoragePrefs.canUseStorage(state, mode)) {
                folderName = SyncSettings.getSyncrFolderName3();
            }
        } else {
            folderName = mode.equals(StorageLocation.Internal) ? SyncSettings.getInternalSyncrFolderName() : "syncr";
        }
        File folder = new File(rootDir + "/" + folderName);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * Appends "/syncr" to the root and creates the folder; repeated calls are harmless because
     * mkdirs just returns false for an existing folder.
     */
    public static String ensureSyncDir(String rootDir) {
        File syncDir = new File(rootDir + "/syncr");
        syncDir.mkdirs();
        return syncDir.getAbsolutePath();
    }

    /**
     * Looks the path up in the external and then the internal MediaStore audio table, mapping
     * title, artist and album to url, narrator and title. A null or "<unknown>" value becomes
     * "Unknown". Both tables are always queried, so a match in the internal one replaces one from
     * the external. Returns null when neither table matches.
     */
    public static LibraryItem queryTrackInfo(Context context, String filePath) {
        Uri[] uris = new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI};
        LibraryItem result = null;
        String[] projection = new String[]{"title", "artist", "album", "track", "_data"};
        for (Uri uri : uris) {
            Cursor cursor;
            // Queries run under ContentDeleter.LOCK, so they don't overlap other code holding the
            // same lock.
            synchronized (ContentDeleter.LOCK) {
                cursor = context.getContentResolver()
                        .query(uri, projection, String.format("%s LIKE ?", "_data"), new String[]{filePath}, null);
            }
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        LibraryItem item = new LibraryItem(null);
                        item.setUrl(cursor.getString(cursor.getColumnIndex("title")));
                        if (item.getUrl() == null || "<unknown>".equals(item.getUrl())) {
                            item.setUrl("Unknown");
                        }
                        item.setNarrator(cursor.getString(cursor.getColumnIndex("artist")));
                        if (item.getNarrator() == null || "<unknown>".equals(item.getNarrator())) {
                            item.setNarrator("Unknown");
                        }
                        item.setTitle(cursor.getString(cursor.getColumnIndex("album")));
                        if (item.getTitle() == null || "<unknown>".equals(item.getTitle())) {
                            item.setTitle("Unknown");
                        }
                        // Only the last three digits of the track number are kept, e.g. 2005 gives
                        // 5.
                        item.catalogId = cursor.getLong(cursor.getColumnIndex("track")) % 1000L;
                        result = item;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logNonFatal(ex);
                } finally {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Maps the requested location to the storage actually used, falling back to the other storage
     * when the requested one is missing. It then picks the root folder for that storage from
     * library readiness, export permission and device capability checks. Throws a
     * ProtocolException if no folder was chosen.
     */
    private static String resolveStorageDir(Context context, StorageLocation mode, DirectoryProvider dirs) throws ProtocolException {
        File location = null;
        // Falls back to the SD card whenever no other storage is chosen
        StorageLocation actualMode = StorageLocation.SDCard;
        if (mode == StorageLocation.Internal) {
            if (!dirs.hasInternalStorage()) {
                if (dirs.hasSdCard()) {
                    actualMode = StorageLocation.SDCard;
                }
            } else {
                actualMode = StorageLocation.Internal;
            }
        } else if (mode == StorageLocation.SDCard) {
            if (!dirs.hasSdCard()) {
                if (dirs.hasInternalStorage()) {
                    actualMode = StorageLocation.Internal;
                }
            } else {
                actualMode = StorageLocation.SDCard;
            }
        } else if (mode == StorageLocation.Default) {
            if (SyncSettings.isDefaultOnSdCard(context, dirs)) {
                if (!dirs.hasSdCard()) {
                    if (dirs.hasInternalStorage()) {
                        actualMode = StorageLocation.Internal;
                    }
                } else {
                    actualMode = StorageLocation.SDCard;
                }
            } else if (!dirs.hasInternalStorage()) {
                if (dirs.hasSdCard()) {
                    actualMode = StorageLocation.SDCard;
                }
            } else {
                actualMode = StorageLocation.Internal;
            }
        }
        switch (actualMode) {
            case Internal:
                // With the library ready, the plain internal path is used only when an export URI
                // is set; otherwise the app's own media folder on internal storage is used.
                if (MediaUtils.isLibraryReady()) {
                    if (StoragePrefs.getExportUri() != null) {
                        location = new File(dirs.getInternalPath());
                    } else {
                        location = SyncStorage.findExternalMediaDir(dirs);
                    }
                } else {
                    location = new File(dirs.getInternalPath());
                }
                break;
            case SDCard:
                // With the library ready, the SD card path is used when the directory for the
                // configured name is known: the syncr directory when the name is "syncr" (any
                // case), the alternative directory otherwise. Failing that, the volume root is
                // used.
                if (MediaUtils.isLibraryReady()) {
                    if ("syncr".equalsIgnoreCase(SyncSettings.getSyncrFolderName3())) {
                        if (dirs.getSdCardSyncrDirectory() != null) {
                            location = new File(dirs.getSdCardPath());
                        }
                    } else if (dirs.getSdCardAltDirectory() != null) {
                        location = new File(dirs.getSdCardPath());
                    }
                    if (location == null) {
                        location = new File(dirs.getSdCardVolumePath());
                    }
                } else if (DeviceCapabilities.supportsSdCardGrant()) {
                    if (!dirs.isSdCardRestricted()) {
                        location = new File(dirs.getSdCardPath());
                    } else if (StoragePrefs.canUseStorage(dirs, actualMode)) {
                        location = new File(dirs.getSdCardPath());
                    } else if (dirs.hasSdCard() && dirs.hasInternalStorage()) {
                        location = new File(dirs.getSdCardVolumePath());
                    } else {
                        location = new File(dirs.getSdCardPath());
                    }
                } else if (DeviceCapabilities.restrictsSdCardWrites()) {
                    if (!dirs.isSdCardRestricted()) {
                        location = new File(dirs.getSdCardPath());
                    } else {
                        location = new File(dirs.getAppDataPath("iTunes.Sync.Android") + "/files");
                    }
                } else {
                    location = new File(dirs.getSdCardPath());
                }
        }
        if (location == null) {
            String label = mode == StorageLocation.Internal ? ResourceStrings.get(StringResIds.drive_internal_storage) : ResourceStrings.get(StringResIds.drive_external_storage);
            throw new ProtocolException(String.format(ResourceStrings.get(StringResIds.error_reading_from_drive), label.toLowerCase()), 63, 9);
        }
        return location.getAbsolutePath();
    }

    /**
     * Root for media files: the root from resolveStorageDir plus the subfolder from
     * ensureSyncSubdir, created along the way. state must also be a DirectoryProvider, since it is
     * cast.
     */
    public static String getMediaRootDir(StorageLocation mode, DeviceState state) throws ProtocolException {
        String combined = resolveStorageDir(ISyncrApp.appContext, mode, (DirectoryProvider) state);
        return ensureSyncSubdir(ISyncrApp.appContext, combined, mode, state);
    }

    /**
     * Returns the first of the app's external media folders whose path starts with the internal
     * path. Otherwise it builds "<internal root>/Android/media/<package name>", so the result is
     * never null.
     */
    public static File findExternalMediaDir(DeviceState state) {
        File[] candidates = ResourceStrings.appContext.getExternalMediaDirs();
        String storagePath = state.getInternalPath();
        File selected = null;
        if (candidates != null) {
            for (File candidate : candidates) {
                if (candidate.getAbsolutePath()
                        .startsWith(storagePath)) {
                    selected = candidate;
                    break;
                }
            }
        }
        if (selected == null) {
            selected = new File(state.getInternalRootPath() + "/Android/media/" + ResourceStrings.appContext.getPackageName());
        }
        return selected;
    }

    /**
     * Two-level folder "/narrator/title", each part escaped; used when the item has no usable
     * author.
     */
    private static String buildAlbumPath(LibraryItem item) {
        return String.format("/%s/%s", StringUtils.escapePathSegment(item.getNarrator()), StringUtils.escapePathSegment(item.getTitle()));
    }

    /**
     * Java evaluates format arguments left to right, so buildTrackDir, which may call setFileName,
     * runs before getEncodedFileName is read.
     */
    private static String buildTrackFilePath(String rootDir, LibraryItem item) {
        return String.format("%s/%s", buildTrackDir(rootDir, item), item.getEncodedFileName());
    }

    // Shortens the folder, and as a last resort the file name, so the full path stays within 255 characters
    private static String buildTrackDir(String rootDir, LibraryItem item) {
        int rootLength = rootDir.length();
        boolean hasAuthor = false;
        // An author counts only if it is non-empty and not "unknown" in any letter case; otherwise
        // the narrator/title layout from buildAlbumPath is used.
        if (item.getAuthor() != null && item.getAuthor().length() > 0 && !"unknown".equals(item.getAuthor().toLowerCase(Locale.US))) {
            hasAuthor = true;
        }
        String fileName = item.getEncodedFileName();
        String authorName = StringUtils.escapePathSegment(item.getAuthor());
        String albumName = StringUtils.escapePathSegment(item.getTitle());
        String narratorName = StringUtils.escapePathSegment(item.getNarrator());
        // Empty escaped names become "Unknown", so no path segment is empty.
        if (authorName.length() == 0) {
            authorName = "Unknown";
        }
        if (albumName.length() == 0) {
            albumName = "Unknown";
        }
        if (narratorName.length() == 0) {
            narratorName = "Unknown";
        }

        String relativeDir;
        if (hasAuthor) {
            relativeDir = String.format("/%s/%s", authorName, albumName);
        } else {
            relativeDir = buildAlbumPath(item);
        }

        // The +1 is the slash before the file name. Example: a root of 200 characters,
        // "/Author/Album" (13) and a 40-character file name total 254, which fits.
        if (relativeDir.length() + rootLength + 1 + fileName.length() <= 255) {
            return relativeDir;
        }

        // When the full layout is too long, the album level is dropped, keeping only "/author" or
        // "/narrator".
        String shortFolder;
        if (hasAuthor) {
            shortFolder = "/" + authorName;
        } else {
            shortFolder = "/" + narratorName;
        }
        if (shortFolder.length() + rootLength + 1 + fileName.length() <= 255) {
            return shortFolder;
        }
        // Even the bare root plus file name is too long, so leading characters of the file name
        // are cut to make the total exactly 255. E.g. a root of 230 and a name of 30 give an
        // excess of 6, leaving the last 24 characters.
        if (rootLength + 1 + fileName.length() > 255) {
            item.setFileName(fileName.substring(rootLength + 1 + fileName.length() - 255, fileName.length()));
        }
        // Returning "/" puts the file directly in the root folder.
        return "/";
    }

    private static String getIsyncr4MacXmlPath(String syncDir) {
        return syncDir + "/iSyncr4Mac.xml";
    }

    private static String getIsyncrXmlPath(String syncDir) {
        return syncDir + "/iSyncr.xml";
    }

    static {
        // An empty cachedAppVersion tells getItunesVersion that no version has been found yet.
        cachedAppVersion = "";
        cachedVersionText = "";
        cachedVersionNumber = 0;
    }

    /**
     * Version string built by getItunesVersion and kept for the rest of the process.
     */
    private static String cachedAppVersion;
    /**
     * Last text parsed by parseVersionCode, paired with the code below; only this one entry is
     * kept.
     */
    private static String cachedVersionText;
    private static int cachedVersionNumber;
}
