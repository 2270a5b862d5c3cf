/*
 * Keeps song ratings in XML files under a "syncr" folder on each storage root, and spreads a
 * changed rating to other players. saveRating stores the rating in the song database and then
 * calls updateRating. updateRating picks a storage root from the playback-location setting and
 * rewrites a private cached copy through SongRatingWriter. It then copies that copy to
 * DeltaRatings.xml and broadcasts the change. loadAllRatings, hasRatingFiles and cleanOldRatings
 * all walk the roots from collectSearchPaths, looking for Ratings.xml.
 */
package com.valrezo.mediaWidget;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import media.MediaEntry;

import com.valrezo.MusicTracker.MediaQueryHelper;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.MediaPlaylistSync;
import com.valrezo.iSyncr.MediaSyncManager;
import com.valrezo.tools.DeviceStates.DeviceState;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.StorageDirs;

import app.velvetec.DeviceCapabilities;
import app.velvetec.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import player.PlayerSpec;

import app.settings.MediaUtils;
import app.settings.FileOps;
import app.settings.SongDatabase2;
import app.settings.SyncManager;
import app.settings.SyncSettings;

public class RatingsSync extends DefaultHandler {
    private static File getRatingsFile(File baseDir) {
        return new File(getSyncrDir(baseDir) + "/Ratings.xml");
    }

    private static File getDeltaRatingsFile(File baseDir) {
        return new File(getSyncrDir(baseDir) + "/DeltaRatings.xml");
    }

    private static File getSyncrDir(File baseDir) {
        return new File(baseDir + "/syncr");
    }

    /**
     * If the shared ratings file is gone, the private cache is dropped so the next write starts
     * from an empty library instead of re-publishing old entries; Context.deleteFile takes a bare
     * name, which is why only the cache file's name is passed.
     */
    private static void deleteStaleFile(Context context, File cacheFile, File targetFile) {
        try {
            if (!FileUtils.fileExists(targetFile)) {
                context.deleteFile(cacheFile.getName());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The map is handed to TrackXmlHandler; when the library is ready the file is read through
     * FileUtils.toInputSource rather than given to the parser directly.
     */
    private static void parseRatings(File file, Map<String, MediaEntry> ratingMap) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        TrackXmlHandler handler = new TrackXmlHandler(ratingMap);
        SAXParser sp = spf.newSAXParser();
        if (MediaUtils.isLibraryReady()) {
            sp.parse(FileUtils.toInputSource(file), handler);
        } else {
            sp.parse(file, handler);
        }
    }

    /**
     * The update is read from the private cache DRatings.xml and written into a sibling
     * "DRatings.xmltmp". The temp file replaces the cache only if the writer stayed valid, and the
     * cache is then copied to ratingsFile. On any failure the old cache and shared file are left
     * as they were.
     */
    private static void writeRatingsFile(File syncrDir, File ratingsFile, long newRating, String songName, String artistName, String albumName, Long playlistSongId) throws IOException {
        Context ctx = ISyncrApp.appContext;
        File localCacheFile = new File(ctx.getFilesDir() + "/DRatings.xml");
        File tempFile = new File(localCacheFile.toString() + "tmp");
        try {
            if (FileUtils.fileExists(tempFile)) {
                ctx.deleteFile(tempFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        deleteStaleFile(ctx, localCacheFile, ratingsFile);

        // Writing needs a cache with a "library" root to parse; if it cannot be ensured the method
        // returns without touching any file.
        boolean sanityCheck = FileOps.ensureXmlFile(localCacheFile, "library");

        if (!sanityCheck) {
            Logger.logInfo("crap! can't make the local xml file for some reason!");
            return;
        }

        // Get a SAX Parser from the SAX Parser Factory
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();

            // The temp file is recreated empty so the serializer never appends to leftovers from
            // an earlier run.
            if (FileUtils.fileExists(tempFile)) {
                FileOps.deleteFile(tempFile, true);
            }
            tempFile.createNewFile();
            OutputStream stream = FileOps.openOutputStream(tempFile);
            SongRatingWriter handler;
            try {
                handler = new SongRatingWriter(stream, songName, artistName, albumName, newRating, playlistSongId);
                SAXParser sp = spf.newSAXParser();
                if (MediaUtils.isLibraryReady()) {
                    sp.parse(FileUtils.toInputSource(localCacheFile), handler);
                } else {
                    sp.parse(localCacheFile, handler);
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                }
                Logger.logInfo("Waiting on file to write");
                // Blocks until the temp file has non-zero length, so the checks below do not run
                // against an empty file.
                LogSink.await(() -> FileUtils.fileLength(tempFile) > 0L);
                Logger.logInfo("Finished waiting on file to write");
            }


            // All three steps must succeed before the shared file changes: handler valid, temp
            // file a valid "library" document, and rename over the cache. syncrDir is created just
            // before the copy because the syncr folder may not exist yet.
            if (handler.isValid()) {
                boolean isOK = FileOps.ensureXmlFile(tempFile, "library");

                if (isOK) {
                    if (tempFile.renameTo(localCacheFile)) {
                        syncrDir.mkdir();

                        if (FileOps.copyPath(localCacheFile.getAbsolutePath(), ratingsFile.getAbsolutePath())) {
                            FileOps.notifyFileChanged(ratingsFile);
                        }
                    }
                } else {
                    Logger.logInfo("Failed to ensure valid xml file");
                }
            } else {
                Logger.logInfo("Handler isn't valied");
            }
            Logger.logDebug("Done moving files for ratings");
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Stores the new sync path and deletes Ratings.xml files that no longer apply. "$$$" or an
     * unchanged path sets removeBoth, which deletes every Ratings.xml found. A changed path
     * deletes all of them only if it contains "emmc". Otherwise it deletes only those under search
     * paths containing the new path, so "/mnt/sdcard" removes "/mnt/sdcard/syncr/Ratings.xml".
     */
    public static void cleanOldRatings(Context context, String newSyncPath) {
        boolean isNull = "$$$".equals(newSyncPath);
        boolean removeBoth = false;

        if (isNull) {
            SyncSettings.setLastSyncPath(context, newSyncPath);
            removeBoth = true;
        } else if (!SyncSettings.getLastSyncPath(context).equals(newSyncPath)) {
            SyncSettings.setLastSyncPath(context, newSyncPath);
        } else {
            removeBoth = true;
        }

        String newSyncPathLow = newSyncPath.replace("file://", "").toLowerCase(Locale.US);

        for (String s : collectSearchPaths(SyncManager.getInstance())) {
            File ratingsFile = getRatingsFile(new File(s));

            boolean ratingsExists = FileUtils.fileExists(ratingsFile);

            if (ratingsExists && (removeBoth || newSyncPathLow.contains("emmc"))) {
                Logger.logDebug("Deleting " + ratingsFile);
                FileOps.deleteFile(ratingsFile, true);
            } else if (ratingsExists && (removeBoth || s.toLowerCase(Locale.US).contains(newSyncPathLow))) {
                Logger.logDebug("Deleting " + ratingsFile);
                FileOps.deleteFile(ratingsFile, true);
            } else {
                Logger.logDebug("not deleting " + ratingsFile);
            }
        }
    }

    /**
     * Stops at the first search path holding a Ratings.xml; an empty search list returns false.
     */
    public static boolean hasRatingFiles() {
        for (String s : collectSearchPaths(SyncManager.getInstance())) {
            Logger.logDebug("rating search = " + s);
            File ratingsFile = getRatingsFile(new File(s));

            if (FileUtils.fileExists(ratingsFile)) {
                return true;
            }
        }
        return false;
    }

    public static Map<String, MediaEntry> loadAllRatings() {
        Map<String, MediaEntry> ratingMap = new HashMap<>();
        for (String s : collectSearchPaths(SyncManager.getInstance())) {
            Logger.logDebug("rating search = " + s);
            File ratingsFile = getRatingsFile(new File(s));


            // Each file is parsed on its own inside the try, so an unreadable or malformed file is
            // skipped and the others still load. When the library is ready, a copy also goes to
            // the app's files directory first.
            if (FileUtils.fileExists(ratingsFile)) {
                try {
                    if (MediaUtils.isLibraryReady()) {
                        File internalDir = ResourceStrings.context.getFilesDir();
                        if (internalDir != null) {
                            StorageDirs.copyFile(ratingsFile, new File(internalDir, "Ratings.xml"));
                        }
                    }
                    parseRatings(ratingsFile, ratingMap);
                } catch (Exception ignored) {
                }
            }
        }
        return ratingMap;
    }

    /**
     * Starts from the device's search paths, treating null or empty as none. The optional path is
     * appended only on devices with extra storage that also have an internal path, and only if not
     * already listed.
     */
    public static ArrayList<String> collectSearchPaths(DeviceState deviceState) {
        ArrayList<String> searchPaths = new ArrayList<String>();
        if (deviceState.getSearchPaths() != null && deviceState.getSearchPaths().length > 0) {
            searchPaths.addAll(Arrays.asList(deviceState.getSearchPaths()));
        }
        if (DeviceCapabilities.hasExtraStorage()) {
            if (deviceState.hasInternalPath()) {
                String optionalPath = deviceState.getOptionalPath();
                if (!searchPaths.contains(optionalPath)) {
                    searchPaths.add(optionalPath);
                }
            }
        }
        return searchPaths;
    }

    /**
     * The two blocks fail independently: a database error still lets the XML update, playlist
     * rebuild and reload flag run. The stored _rating is the provider id divided by 20 in integer
     * maths, so 80 gives 4 and 99 gives 4.
     */
    public static void saveRating(TrackInfoWithIds proxy) {
        try (SongDatabase2 db = new SongDatabase2()) {
            String path = MediaPlaylistSync.resolveSongPath(proxy);
            if (path != null && path.length() != 0) {
                ContentValues vals = new ContentValues();
                vals.put("_rating", proxy.getProviderId() / 20);

                // When no row matches the path, a new row is inserted with path, title, artist and
                // album added to the rating.
                if (!db.updateSong(path, vals)) {
                    vals.put("_path", path);
                    vals.put("_name", proxy.getTitleValue());
                    vals.put("_artist", proxy.getArtist());
                    vals.put("_album", proxy.getAlbum());
                    db.insertSong(vals);
                }
            }
        } catch (Exception ignored) {
        }

        try {
            updateRating(proxy);
            MediaSyncManager.rebuildRatingPlaylists();
            PlaybackStateStore.reloadPending = true;
        } catch (Exception ignored) {
        }
    }

    public static void updateRating(TrackInfoWithIds track) {
        try {
            Logger.logDebug("Updating rating internal");
            try (SongDatabase2 db = new SongDatabase2()) {
                // The database copy supplies fuller metadata, but the caller's provider id is kept
                // because it carries the new rating.
                TrackInfoWithIds persisted = db.refreshSong(track);
                if (persisted != null) {
                    persisted.setProviderId(track.getProviderId());
                    track = persisted;
                }
            }
            String songName = StringUtils.normalize(track.getTitle());
            String artistName = StringUtils.normalize(track.getArtist());
            String albumName = StringUtils.normalize(track.getAlbum());
            // The raw album marker "!^!" is written as an empty album name rather than its
            // normalized form.
            if ("!^!".equals(track.getAlbum())) {
                albumName = "";
            }


            int storageToUse = SyncSettings.getPlaybackLocation();
            File localRatingsDir = null;
            File localRatingsFile = null;

            DeviceState deviceState = SyncManager.getInstance();

            Logger.logDebug("Storage localtion = " + storageToUse);

            // A setting of 1 picks internal storage and 2 picks external, if that root exists. Any
            // other value or a missing root falls back to external, then internal.
            if (storageToUse == 1 && deviceState.hasInternalPath()) {
                File internalPath = new File(deviceState.getInternalPath());
                localRatingsDir = getSyncrDir(internalPath);
                localRatingsFile = getDeltaRatingsFile(internalPath);
            } else if (storageToUse == 2 && deviceState.hasExternalPath()) {
                File externalPath = new File(deviceState.getExternalPath());
                localRatingsDir = getSyncrDir(externalPath);
                localRatingsFile = getDeltaRatingsFile(externalPath);
            } else if (deviceState.hasExternalPath()) {
                // default to external if all else fails
                File externalPath = new File(deviceState.getExternalPath());
                localRatingsDir = getSyncrDir(externalPath);
                localRatingsFile = getDeltaRatingsFile(externalPath);
            } else if (deviceState.hasInternalPath()) {
                // fall back to internal storage
                File internalPath = new File(deviceState.getInternalPath());
                localRatingsDir = getSyncrDir(internalPath);
                localRatingsFile = getDeltaRatingsFile(internalPath);
            }


            writeRatingsFile(localRatingsDir, localRatingsFile, track.getProviderId(), songName, artistName, albumName, track.getPlaylistSongId());

            Map<String, PlayerSpec> serviceMap = MediaQueryHelper.getServiceMap();
            // The broadcast carries a TrackInfo rebuilt from the normalized names, with the
            // provider id narrowed to int. It goes to each known player package except the one
            // whose name equals the track's search query.
            Intent broadcastIntent = new Intent("com.valrezo.MusicData.RatingChanged");
            TrackInfo proxy2 = new TrackInfo();
            proxy2.setTitle(songName);
            proxy2.setArtist(artistName);
            proxy2.setAlbum(albumName);
            proxy2.setFileName(track.getFileName());
            proxy2.setProviderId((int) track.getProviderId());
            broadcastIntent.putExtra("track", proxy2.toString());
            for (PlayerSpec s : serviceMap.values()) {
                if (!s.getPackageName().equals(track.getSearchQuery())) {
                    broadcastIntent.setPackage(s.getPackageName());
                    ISyncrApp.appContext.sendBroadcast(broadcastIntent);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
