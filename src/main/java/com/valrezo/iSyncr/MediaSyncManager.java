/*
 * Keeps the app's music data in step with the device: it rebuilds per-storage file listings,
 * copies saved ratings and tags onto MediaStore rows, rebuilds rule-based smart playlists, and
 * records play and skip counts before broadcasting them to known players. runFullSync is the main
 * entry point. Under syncLock it may refresh the listings, then saves the widget map, optionally
 * updates song metadata, refreshes MediaStore, rebuilds every smart playlist and notifies playlist
 * sync of mounted storage. The matching helpers share a songMap that shrinks as entries are
 * matched, plus lists that applyTrackUpdate fills and matchAndUpdateTracks flushes in one batch.
 * Many steps check MediaScanner.isScanInProgress and stop early while a scan runs.
 */
package com.valrezo.iSyncr;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.valrezo.MusicTracker.ArtworkHashing;
import com.valrezo.MusicTracker.MediaQueryHelper;
import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;
import com.valrezo.mediaWidget.RatingsSync;
import com.valrezo.tools.FileEntry;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.DeviceStates;

import app.velvetec.ConnectivityCheck;
import app.velvetec.DeviceCapabilities;
import app.velvetec.LogCategories;
import tags.ContentDeleter;

import app.library.FilePathUpdateHandler;
import app.library.SettingsStore;
import app.library.StorageLocation;

import media.MediaEntry;

import app.mediastore.MediaStoreUtils;
import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import app.settings.AppException;
import app.settings.FileOps;
import app.settings.MediaUtils;
import app.settings.NotificationHelper;
import app.settings.SongDatabase2;
import app.settings.StoragePrefs;
import app.settings.SyncManager;
import app.settings.SyncSettings;

import player.PlayerSpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class MediaSyncManager {
    /**
     * runFullSync runs updateFiles only while this is true and clears it afterwards. It is set
     * back to true at the end of the same pass, so it stays false only if a later unwrapped step
     * threw out of runFullSync; the next pass then skips updateFiles.
     */
    private static boolean firstRun = true;
    /**
     * Written only by initializeOnce, which sets it once and never clears it.
     */
    private static boolean initialized = false;
    /**
     * Parses the legacy SDK string as a number, so API level 8 or higher gives true.
     * applyTrackUpdate writes the podcast and bookmark MediaStore columns only when this is true.
     */
    private static final boolean isFroyoOrLater = Float.valueOf(Build.VERSION.SDK).floatValue() >= 8f;
    /**
     * runFullSync holds this monitor for its whole pass, so two full syncs in this process never
     * overlap.
     */
    public static final Object syncLock = new Object();

    /**
     * Rebuilds the XML file listing for one storage root. It deletes the listing when the library
     * is ready; otherwise it collects every file under the sync folder and runs the listing
     * through FilePathUpdateHandler into a .tmp file. The .tmp file replaces the listing only when
     * the handler reports changes. Any failure after the listing is written deletes it.
     */
    private static void updateFilesForStorage(Context c, DeviceStates.DeviceState dsm, String rootPath, StorageLocation storage) throws IOException {
        String S = File.separator;
        // The listing always sits in a fixed "syncr" subfolder of the root, whatever sync folder
        // name is configured. For example, root "/mnt/sdcard" gives "/mnt/sdcard/syncr/files.xml".
        File files = new File(rootPath + S + "syncr" + S + "files.xml");
        // Once the library reports ready, the listing is only removed and nothing is rebuilt.
        if (MediaUtils.isLibraryReady()) {
            FileUtils.delete(files);
            return;
        }

        // The SD card root switches to the alternate path only when a card is present but the
        // storage preferences say it can't be used.
        boolean wantsAlternate = (storage == StorageLocation.SDCard && dsm.hasSdCard() && !StoragePrefs.canUseStorage(dsm, storage));
        // The internal root is checked only if the SD card test did not already choose the
        // alternate path, and only when the device state asks for an internal fallback.
        if (!wantsAlternate && storage == StorageLocation.Internal && dsm.needsInternalFallback()) {
            wantsAlternate = !StoragePrefs.canUseStorage(dsm, storage);
        }

        // The listing path is built from the original root before rootPath is replaced. So
        // files2.xml stays under the original root while the music folder is then searched under
        // the alternate path.
        if (wantsAlternate) {
            files = new File(rootPath + S + "syncr" + S + "files2.xml");
            rootPath = dsm.getAlternatePath();
        }

        String folder;
        // SettingsStore is built and read while holding its shared lock, so the folder name is
        // read under that lock.
        synchronized (SettingsStore.lock) {
            folder = new SettingsStore(c, rootPath, storage).getSyncFolderName();
        }
        // A stored value of "NOTSET" falls back to the default folder name "syncr".
        if (folder.equals("NOTSET")) {
            folder = "syncr";
        }

        File musicFolder = new File(rootPath + S + folder);
        // Walks the whole music folder and gathers every non-directory entry, in the order
        // collectFilePaths visits them. The handler compares this list with the listing.
        FileEntry musicd = FileUtils.getRootEntry(musicFolder);
        ArrayList<FileEntry> trackFilesList = new ArrayList<FileEntry>();
        collectFilePaths(musicd, trackFilesList);
        Logger.log("Spending Time To Update File Paths = " + trackFilesList.size());

        // The old listing is removed and a new one written through writeTextIfChanged. A false
        // result ends the update here with only a log line.
        FileOps.deleteFile(files, false);
        boolean validFileAvailable = FileOps.writeTextIfChanged(files, folder, true);
        if (!validFileAvailable) {
            Logger.log("No valid file available");
            return;
        }

        File inFile = files;
        // The handler's output goes to a sibling file with ".tmp" appended, for example
        // files.xml.tmp, so the listing is only replaced by a completed rewrite.
        File outFile = new File(inFile.getAbsoluteFile() + ".tmp");

        try {
            SAXParserFactory parserFactor = SAXParserFactory.newInstance();
            // The handler gets the folder name, the music folder, the output file and the
            // collected entries. The SAX parser then streams the listing through it.
            FilePathUpdateHandler handler = new FilePathUpdateHandler(folder, musicFolder, outFile, trackFilesList);
            SAXParser parser = parserFactor.newSAXParser();
            InputStream is = FileUtils.openInputStream(inFile);
            parser.parse(is, handler);
            // The .tmp file is written and renamed over the listing only when the handler saw a
            // difference and the write reports a change.
            if (handler.hasChanges()) {
                boolean changed = FileOps.writeTextIfChanged(outFile, folder, false);
                if (changed) {
                    FileOps.renameFileAndScan(outFile, true, inFile, true);
                }
            }
            Logger.log("Updated File");
        } catch (Exception e) {
            Logger.logError(e);
            FileOps.deleteFile(files, false);
        }
    }

    /**
     * Runs the listing rebuild for internal storage first, then for the SD card, each only when
     * the device state reports it available.
     */
    private static void updateFiles(Context c) throws IOException {
        Logger.log("Updating files");
        DeviceStates.DeviceState dsm = SyncManager.getInstance();

        if (dsm.isInternalAvailable()) {
            updateFilesForStorage(c, dsm, dsm.getInternalPath(), StorageLocation.Internal);
        }
        if (dsm.isSdCardAvailable()) {
            updateFilesForStorage(c, dsm, dsm.getSdCardPath(), StorageLocation.SDCard);
        }
    }

    /**
     * Matches saved entries against one MediaStore volume and queues tag fixes for it. The helpers
     * remove matched keys from songMap, so a later call for another volume sees only the
     * leftovers. With more than 100 entries, the single full-table tag pass runs first and the
     * per-entry filename pass handles what remains. Otherwise filenames go first and tags only
     * handle leftovers. A scan in progress aborts before the batch update, although rows already
     * added to values stay there.
     */
    private static void matchAndUpdateTracks(Context c, Map<String, MediaEntry> songMap, List<ContentValues> values, Uri mediaStoreURI) {
        if (songMap.size() > 0) {
            // The helpers look these columns up by name, so their order here does not matter.
            String proj[] = {
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.TRACK,
            };
            // valueArray and whereArray are filled in pairs by applyTrackUpdate: each MediaStore
            // change set with its "DATA = path" filter.
            List<ContentValues> valueArray = new ArrayList<ContentValues>();
            List<String> whereArray = new ArrayList<String>();
            // Paths matched by the tag pass go here, and the filename pass skips them so one
            // MediaStore row is not claimed twice.
            HashSet<String> filesMatched = new HashSet<String>();
            if (MediaScanner.isScanInProgress()) {
                return;
            }

            boolean matchByTags = false;
            // For example, 250 saved entries run the full-table tag pass first. With 40, the
            // per-entry filename queries run first, and the tag pass runs only if entries are
            // left.
            if (songMap.size() > 100) {
                matchByTags = true;
                matchTracksByTags(c, mediaStoreURI, proj, songMap, values, valueArray, whereArray, filesMatched);
            }

            if (MediaScanner.isScanInProgress()) {
                return;
            }
            if (songMap.size() > 0) {
                matchTracksByFilename(c, mediaStoreURI, proj, songMap, values, valueArray, whereArray, filesMatched);
            }

            if (MediaScanner.isScanInProgress()) {
                return;
            }
            if (!matchByTags && songMap.size() > 0) {
                matchTracksByTags(c, mediaStoreURI, proj, songMap, values, valueArray, whereArray, filesMatched);
            }

            if (MediaScanner.isScanInProgress()) {
                return;
            }

            // The batch is sent only when both lists are non-empty and the same length, so every
            // change set has its matching filter. It runs under the same lock as the MediaStore
            // queries.
            if (whereArray.size() > 0 && whereArray.size() == valueArray.size()) {
                synchronized (ContentDeleter.LOCK) {
                    MediaStoreUtils.updateBatch(c, mediaStoreURI, valueArray, whereArray);
                }
            }
        }
    }

    /**
     * Rebuilds each given smart playlist from the song database. Each playlist gets a TreeMap
     * whose key is the "limit" sort key and whose value is the display sort key. Optional rules
     * are ORed in one query and required rules ANDed in another. When both exist, only optional
     * results also returned by the required query survive. The first sp.limit entries in limit
     * order are written, ordered by the display keys. A limitBy of 0 means a full rebuild, which
     * also clears the cache and prunes tracks.
     */
    private static void updateSmartPlaylists(Context c, List<SmartPlaylist> playlists, int limitBy) throws AppException {
        if (limitBy == 0) {
            MediaPlaylistSync.clearCache();
        }
        // One database handle serves every playlist and is closed by try-with-resources when the
        // loop ends or throws.
        try (SongDatabase2 songDatabase = new SongDatabase2()) {
            for (SmartPlaylist sp : playlists) {
                LogCategories.logPlaylist("Updating Smart Playlist " + sp.name);
                LogCategories.logPlaylist("Executing queires");
                // A TreeMap keeps the entries in the order of their limit keys, which the limit
                // loop below depends on.
                Map<MultiKeySortKey, MultiKeySortKey> songMap = new TreeMap<>();
                List<RuleRow> rows = sp.rules;
                List<RuleRow> requiredRows = new ArrayList<>();
                List<RuleRow> optionalRows = new ArrayList<>();
                for (RuleRow rr : rows) {
                    if (rr.required) {
                        requiredRows.add(rr);
                    } else {
                        // Optional rules are inserted at the front, so they end up in reverse
                        // order. Rules A then B become "B … OR A …", while required rules keep
                        // their order.
                        optionalRows.add(0, rr);
                    }
                }

                // Column positions are fixed: 0 path, 1 limit column, 2 sort column, 3 artist,
                // 4 album, 5 track number. The cursor reads below depend on these indexes.
                String projection[] = {
                        "_path",
                        SongDatabase2.toColumnName(sp.limitBy),
                        SongDatabase2.toColumnName(sp.sortBy),
                        "_artist",
                        "_album",
                        "_trackNumber"};

                // Column type codes 1, 2 and 3 are read with getLong below; any other code is read
                // as a string. This decides whether the keys compare as numbers or as text.
                int sort = SongDatabase2.getColumnType(projection[2]);
                boolean ascending = sp.ascending;
                int limitSort = SongDatabase2.getColumnType(projection[1]);
                // This flag becomes the direction of the single limit value in each limit key.
                boolean needResort = songDatabase.isSortable(sp.limitBy);
                if (optionalRows.size() > 0) {
                    Cursor cur = null;
                    String whereArgs = "";
                    int whereCount = 0;
                    for (RuleRow rr : optionalRows) {
                        // A skipped rule leaves no text behind, and the separator goes before
                        // every clause but the first.
                        int clauseStart = whereArgs.length();
                        whereArgs += (whereCount > 0 ? " OR " : "") + SongDatabase2.toColumnName(rr.field);
                        if (rr.operation.equals("contains")) {
                            // Any "%" in the value becomes "_" before the value is wrapped in
                            // "%…%" and escaped. So "50%" gives LIKE '%50_%', where the former
                            // percent sign matches any single character.
                            whereArgs += " LIKE " + DatabaseUtils.sqlEscapeString("%" + rr.value.replace("%", "_") + "%");
                        } else if (rr.operation.equals("isNot")) {
                            whereArgs += " != " + DatabaseUtils.sqlEscapeString(rr.value);
                        } else if (rr.operation.equals("is")) {
                            whereArgs += " = " + DatabaseUtils.sqlEscapeString(rr.value);
                        } else if (rr.operation.equals("isGreater")) {
                            whereArgs += " > " + DatabaseUtils.sqlEscapeString(rr.value);
                        } else if (rr.operation.equals("isLess")) {
                            whereArgs += " < " + DatabaseUtils.sqlEscapeString(rr.value);
                        } else if (rr.operation.equals("doesNotContain")) {
                            whereArgs += " NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + rr.value.replace("%", "_") + "%");
                        } else if (rr.operation.equals("between")) {
                            // A "between" value must split into exactly two parts on "-". For
                            // example, "10-20" gives BETWEEN '10' AND '20', while "5" or "1-2-3"
                            // drops the rule.
                            String values[] = rr.value.split("-");
                            if (values.length == 2) {
                                String startDate = values[0];
                                String endDate = values[1];
                                whereArgs += " BETWEEN " + DatabaseUtils.sqlEscapeString(startDate) + " AND " + DatabaseUtils.sqlEscapeString(endDate);
                            } else {
                                // Example: after "a LIKE '%x%'", a bad between rule appends " OR
                                // b" and is then cut back to the saved length. whereCount is not
                                // incremented, so the next clause still gets its separator.
                                whereArgs = whereArgs.substring(0, clauseStart);
                                continue;
                            }
                        }

                        whereCount++;
                    }

                    // The OR clause is run once, and each row becomes a limit-key to display-key
                    // entry.
                    cur = songDatabase.queryCursor(projection, whereArgs);
                    if (cur != null) {
                        try {
                            // The limit key has one direction flag. The display key has four: the
                            // chosen sort direction, then ascending for artist, album and track
                            // number.
                            List<Boolean> reals = new ArrayList<Boolean>();
                            reals.add(needResort);
                            List<Boolean> trues = new ArrayList<Boolean>();
                            trues.add(ascending);
                            trues.add(true);
                            trues.add(true);
                            trues.add(true);
                            if (cur.moveToFirst()) {
                                do {
                                    String fileName = cur.getString(0);
                                    List<Comparable> sortVals = new ArrayList<Comparable>();
                                    if (limitSort == 1 || limitSort == 2 || limitSort == 3) {
                                        sortVals.add(cur.getLong(1));
                                    } else {
                                        sortVals.add(cur.getString(1));
                                    }
                                    // The path is passed as the key's name and is read back later
                                    // as tieBreakName when pruning.
                                    MultiKeySortKey mksk_realSort = new MultiKeySortKey(fileName, sortVals, reals);
                                    List<Comparable> trueSortVals = new ArrayList<Comparable>();
                                    if (sort == 1 || sort == 2 || sort == 3) {
                                        trueSortVals.add(cur.getLong(2));
                                    } else {
                                        trueSortVals.add(cur.getString(2));
                                    }
                                    trueSortVals.add(cur.getString(3));
                                    trueSortVals.add(cur.getString(4));
                                    trueSortVals.add(cur.getLong(5));
                                    MultiKeySortKey mksk_trueSort = new MultiKeySortKey(fileName, trueSortVals, trues);
                                    // A key that compares equal to an existing one replaces that
                                    // entry's value.
                                    songMap.put(mksk_realSort, mksk_trueSort);
                                } while (cur.moveToNext());
                            }
                        } finally {
                            cur.close();
                        }
                    }
                }

                // Required rules use the same clause builder joined with AND. Their results either
                // fill the map or filter the optional results.
                if (requiredRows.size() > 0) {
                    Cursor cur = null;
                    String whereArgs = "";
                    int whereCount = 0;
                    for (RuleRow rr : requiredRows) {
                        // A skipped rule leaves no text behind, and the separator goes before
                        // every clause but the first.
                        int clauseStart = whereArgs.length();
                        whereArgs += (whereCount > 0 ? " AND " : "") + SongDatabase2.toColumnName(rr.field);
                        if (rr.operation.equals("contains")) {
                            whereArgs += " LIKE " + DatabaseUtils.sqlEscapeString("%" + rr.value.replace("%", "_") + "%");
                        } else if (rr.operation.equals("is")) {
                            whereArgs += " = " + DatabaseUtils.sqlEscapeString(rr.value);
                        } else if (rr.operation.equals("isNot")) {
                            whereArgs += " != " + DatabaseUtils.sqlEscapeString(rr.value);
                        } else if (rr.operation.equals("isGreater")) {
                            whereArgs += " > " + DatabaseUtils.sqlEscapeString(rr.value);
                        } else if (rr.operation.equals("isLess")) {
                            whereArgs += " < " + DatabaseUtils.sqlEscapeString(rr.value);
                        } else if (rr.operation.equals("doesNotContain")) {
                            whereArgs += " NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + rr.value.replace("%", "_") + "%");
                        } else if (rr.operation.equals("between")) {
                            String values[] = rr.value.split("-");
                            if (values.length == 2) {
                                String startDate = values[0];
                                String endDate = values[1];
                                whereArgs += " BETWEEN " + DatabaseUtils.sqlEscapeString(startDate) + " AND " + DatabaseUtils.sqlEscapeString(endDate);
                            } else {
                                whereArgs = whereArgs.substring(0, clauseStart);
                                continue;
                            }
                        }

                        whereCount++;
                    }

                    cur = songDatabase.queryCursor(projection, whereArgs);
                    if (cur != null) {
                        try {
                            List<MultiKeySortKey> realSortVals = new ArrayList<MultiKeySortKey>();
                            List<Boolean> reals = new ArrayList<Boolean>();
                            reals.add(needResort);
                            List<Boolean> trues = new ArrayList<Boolean>();
                            trues.add(ascending);
                            trues.add(true);
                            trues.add(true);
                            trues.add(true);
                            if (cur.moveToFirst()) {
                                do {
                                    String fileName = cur.getString(0);
                                    List<Comparable> sortVals = new ArrayList<Comparable>();
                                    if (limitSort == 1 || limitSort == 2 || limitSort == 3) {
                                        sortVals.add(cur.getLong(1));
                                    } else {
                                        sortVals.add(cur.getString(1));
                                    }
                                    MultiKeySortKey mksk_realSort = new MultiKeySortKey(fileName, sortVals, reals);
                                    // With no optional rules, required rows fill the map directly.
                                    // Otherwise only their limit keys are collected for the
                                    // intersection below.
                                    if (optionalRows.size() <= 0) {
                                        List<Comparable> trueSortVals = new ArrayList<>();
                                        if (sort == 1 || sort == 2 || sort == 3) {
                                            trueSortVals.add(cur.getLong(2));
                                        } else {
                                            trueSortVals.add(cur.getString(2));
                                        }
                                        trueSortVals.add(cur.getString(3));
                                        trueSortVals.add(cur.getString(4));
                                        trueSortVals.add(cur.getLong(5));
                                        MultiKeySortKey mksk_trueSort = new MultiKeySortKey(fileName, trueSortVals, trues);
                                        songMap.put(mksk_realSort, mksk_trueSort);
                                    } else {
                                        realSortVals.add(mksk_realSort);
                                    }
                                } while (cur.moveToNext());

                                // Keys are sorted so binarySearch can test membership in
                                // MultiKeySortKey order. Example: optional rows for x, y, z and
                                // required rows for y, z, w leave y and z. w is never added
                                // because required rows don't insert here. The loop walks a copy
                                // of the key set so entries can be removed while it runs.
                                if (optionalRows.size() > 0) {
                                    Collections.sort(realSortVals);
                                    for (MultiKeySortKey mksk_realSort : new HashSet<>(songMap.keySet())) {
                                        if (Collections.binarySearch(realSortVals, mksk_realSort) < 0) {
                                            songMap.remove(mksk_realSort);
                                        }
                                    }
                                }
                            }
                        } finally {
                            cur.close();
                        }
                    }
                }

                LogCategories.logPlaylist("Creating playlist");
                // The playlist is created first in every case. An empty result then removes it by
                // name instead of writing members.
                MediaPlaylistSync.createPlaylist(sp.name);
                if (songMap.size() > 0) {
                    // Pruning against the playlist store runs only on full rebuilds, after the
                    // cache was cleared at the start.
                    if (limitBy == 0) {
                        LogCategories.logPlaylist("Pruning Database");
                        prunePlaylistTracks(songMap);
                    }
                    LogCategories.logPlaylist("Limit sorting");
                    // Example: a limit of 25 with 100 matches takes the 25 entries with the lowest
                    // limit keys. The TreeSet then reorders them by their display keys before they
                    // are written.
                    int limit = sp.limit;
                    int count = 0;
                    // Collects the songs of the first `limit` keys in map order, kept in the chosen
                    // sort order. A limit of zero or less yields an empty set.
                    Set<MultiKeySortKey> songs = new TreeSet<>();
                    for (Map.Entry<MultiKeySortKey, MultiKeySortKey> kv : songMap.entrySet()) {
                        if (count >= limit) {
                            break;
                        }
                        count++;
                        MultiKeySortKey file = kv.getValue();
                        songs.add(file);
                    }
                    LogCategories.logPlaylist("Updating Smart Playlist " + sp.name + " with " + songs.size() + " songs");
                    MediaPlaylistSync.writePlaylistMembers(c, songs, sp.name);
                } else {
                    LogCategories.logPlaylist("Removing playlist members");
                    MediaPlaylistSync.removePlaylistByName(c, sp.name);
                }
            }
        }
    }

    /**
     * Copies every saved rating entry onto MediaStore: first the external volume, then a second
     * phone-storage volume when ConnectivityCheck reports one. Values gathered from matches are
     * inserted into the song database. Matching errors are swallowed, so the insert still runs
     * with whatever was collected. Old ratings are cleaned in the finally block whatever happened.
     */
    private static void refreshMediaStore(Context c, String folder) throws AppException {
        if (MediaScanner.isScanInProgress()) {
            return;
        }
        Map<String, MediaEntry> songMap = RatingsSync.loadAllRatings();

        if (songMap.size() > 0) {
            try (SongDatabase2 songDatabase = new SongDatabase2()) {
                List<ContentValues> values = new ArrayList<ContentValues>();
                try {
                    matchAndUpdateTracks(c, songMap, values, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    // Entries matched on the external volume were already removed from songMap, so
                    // this second pass tries only the leftovers.
                    if (ConnectivityCheck.hasPhoneStorage(c)) {
                        matchAndUpdateTracks(c, songMap, values, Uri.parse("content://media/phoneStorage/audio/media"));
                    }
                } catch (Exception ignored) {
                }

                for (String s : songMap.keySet()) {
                }
                // Inserts the song-database values gathered by every applyTrackUpdate call,
                // whichever volume they came from.
                songDatabase.insertSongs(c, values);
            } catch (Exception ignored) {
            } finally {
                // Always cleans old ratings for the given folder. Then, if any pending path
                // repeats, it cleans every search path and clears the pending list; otherwise it
                // cleans each non-null pending path once.
                RatingsSync.cleanOldRatings(c, folder);
                // clean other paths
                List<String> list = MediaScanner.getPendingPaths();
                Set<String> set = new HashSet<>();
                boolean cleanedAll = false;
                // Example: ["/a", "/b", "/a"] finds the repeat at the third item and triggers the
                // full clean. ["/a", "/b"] cleans "/a" and "/b" one by one.
                for (String item : list) {
                    if (set.contains(item)) {
                        List<String> paths = RatingsSync.collectSearchPaths(SyncManager.getInstance());
                        for (String path : paths) {
                            RatingsSync.cleanOldRatings(c, path);
                        }
                        MediaScanner.clearPending();
                        cleanedAll = true;
                        break;
                    }
                    set.add(item);
                }
                if (!cleanedAll) {
                    for (String item : list) {
                        if (item != null) {
                            RatingsSync.cleanOldRatings(c, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Weights the title twice as heavily as artist or album. The entry's file name stands in for
     * its title only when the title scores zero. With title, artist and album scores of 0, 1 and 1
     * and a file-name score of 1, the result is 2 + 1 + 1 = 4.
     */
    public static int scoreMatch(MediaEntry entry, String title, String artist, String album) {
        int score = 0;
        score += SongDatabase2.matchScore(entry.title, title) * 2;
        if (score == 0) {
            score += SongDatabase2.matchScore(entry.fileName, title) * 2;
        }
        score += SongDatabase2.matchScore(entry.artist, artist);
        score += SongDatabase2.matchScore(entry.album, album);
        return score;
    }

    /**
     * Keeps only playlists that a given kind of change could affect: 1 for ratings, 2 for play
     * counts, 3 for skip counts. A type of 0 keeps all. A playlist stays when its limit-by name
     * belongs to the type, or when any rule uses one of the type's fields. Type 3 has no limit-by
     * names, so only its rule fields count. Any other type leaves the field list empty, so every
     * playlist is removed.
     */
    private static void filterPlaylistsByType(List<SmartPlaylist> playlists, int limitBy) {
        if (limitBy == 0) {
            return;
        }

        List<SmartPlaylist> playlistsToRemove = new ArrayList<SmartPlaylist>();
        List<String> rulesToMatch = new ArrayList<String>();
        switch (limitBy) {
            case 1:
                rulesToMatch.add("rating");
                break;
            case 2:
                rulesToMatch.add("playCount");
                rulesToMatch.add("lastPlayed");
                break;
            case 3:
                rulesToMatch.add("skipCount");
                rulesToMatch.add("lastSkipped");
                break;
        }

        // Example: with type 2, a playlist limited by "mostOftenPlayed" stays. Another playlist
        // stays only if one of its rules uses "playCount" or "lastPlayed".
        for (SmartPlaylist sp : playlists) {
            boolean keep = false;
            String limitByText = sp.limitBy;

            switch (limitBy) {
                case 1:
                    keep = limitByText.equals("highestRating") ||
                            limitByText.equals("lowestRating");
                    break;
                case 2:
                    keep = limitByText.equals("leastOftenPlayed") ||
                            limitByText.equals("mostOftenPlayed") ||
                            limitByText.equals("leastRecentlyPlayed") ||
                            limitByText.equals("mostRecentlyPlayed");
                    break;
            }
            List<RuleRow> rows = sp.rules;
            if (!keep) {
                for (RuleRow rr : rows) {
                    for (String s : rulesToMatch) {
                        // The break only leaves the inner field loop. The outer loop keeps
                        // checking the remaining rules, which changes nothing once keep is true.
                        if (rr.field.equals(s)) {
                            keep = true;
                            break;
                        }
                    }
                }
            }

            if (!keep) {
                playlistsToRemove.add(sp);
            }
        }
        // Removal happens after the scan so the list is not changed while it is being iterated.
        for (SmartPlaylist sp : playlistsToRemove) {
            playlists.remove(sp);
        }
    }

    /**
     * A label with a list of longs that is created on the first addValue call. reverseDiffs needs
     * at least one added value, because values stays null until then.
     */
    static class LongList {
        public String label = null;
        public List<Long> values = null;

        public void addValue(Long value) {
            if (values == null) {
                values = new ArrayList<>();
            }
            values.add(value);
        }

        /**
         * Replaces each value with total minus that value, in a new list. Total 100 with [30, 70]
         * gives [70, 30].
         */
        public void reverseDiffs(Long total) {
            List<Long> newVals = new ArrayList<>();
            for (Long time : values) {
                newVals.add(total - time);
            }
            values = newVals;
        }
    }

    /**
     * Depth-first walk that adds each file before descending into the subdirectories of the same
     * level, in listChildren order. An entry named "n7p_art", in any letter case and including the
     * starting entry, is skipped with everything under it. A null listing ends that branch, and
     * null children are ignored.
     */
    private static void collectFilePaths(FileEntry f, ArrayList<FileEntry> alreadyDone) {
        if (f == null) {
            return;
        }
        if (f.getName().equalsIgnoreCase("n7p_art")) {
            return;
        }

        FileEntry[] files = FileUtils.listChildren(f);
        if (files != null) {
            List<FileEntry> dirs = new ArrayList<FileEntry>();
            for (FileEntry child : files) {
                if (child == null) {
                    continue;
                } else if (FileUtils.isDirectory(child)) {
                    dirs.add(child);
                } else {
                    alreadyDone.add(child);
                }
            }
            if (dirs.size() > 0) {
                for (FileEntry child : dirs) {
                    collectFilePaths(child, alreadyDone);
                }
            }
        }
    }

    /**
     * Reloads all saved rating entries and stores them in the song database. The handle is closed
     * by try-with-resources.
     */
    private static void saveWidgetMap() {
        Map<String, MediaEntry> songMap = RatingsSync.loadAllRatings();
        try (SongDatabase2 musicDatabase = new SongDatabase2()) {
            musicDatabase.saveSongMap(songMap);
        }
    }

    /**
     * On full rebuilds, drops matched songs whose path the playlist store doesn't contain, both
     * from the working map and from the song database in one call. It does nothing during a scan
     * or when the cached count is zero or less.
     */
    private static void prunePlaylistTracks(Map<MultiKeySortKey, MultiKeySortKey> tSongMap) throws AppException {
        if (MediaScanner.isScanInProgress()) {
            return;
        }
        if (MediaPlaylistSync.getCachedCount() <= 0) {
            return;
        }

        try (SongDatabase2 songDatabase = new SongDatabase2()) {
            // Iterating over a copy lets matching keys be removed from the map inside the loop.
            Set<MultiKeySortKey> playlistKeys = new HashSet<>(tSongMap.keySet());
            List<String> keysToRemove = new ArrayList<>();
            for (MultiKeySortKey key : playlistKeys) {
                String s = key.tieBreakName;
                if (!MediaPlaylistSync.containsPath(ISyncrApp.appContext, s)) {
                    keysToRemove.add(key.tieBreakName);
                    tSongMap.remove(key);
                }
            }
            if (keysToRemove.size() > 0) {
                songDatabase.removeSongs(ISyncrApp.appContext, keysToRemove);
            }
        }
    }

    /**
     * For each remaining entry, queries MediaStore rows whose path ends with a separator plus the
     * entry's file name. Among rows not already claimed by the tag pass, it keeps every row that
     * ties for the highest positive score. All tied rows get the update and the entry leaves
     * songMap. Entries with a blank file name or no positive score stay for the tag pass.
     */
    private static void matchTracksByFilename(Context c, Uri mediaStoreURI, String[] proj, Map<String, MediaEntry> songMap, List<ContentValues> values,
                                              List<ContentValues> valueArray, List<String> whereArray, HashSet<String> filesMatched) {
        Set<String> keySet = new HashSet<>(songMap.keySet());
        // The loop runs over a copy because matched keys are removed from songMap inside it.
        for (String key : keySet) {
            MediaEntry entry = songMap.get(key);
            String fileName = entry.fileName.trim();
            if (fileName.length() == 0) {
                continue;
            }

            Cursor cur = null;
            synchronized (ContentDeleter.LOCK) {
                // Example: file name "song.mp3" gives a LIKE pattern ending in the separator and
                // "song.mp3". That matches the file in any folder but not "mysong.mp3".
                cur = MediaStoreUtils.queryRowsWithArgs(mediaStoreURI, proj, MediaStore.Audio.AudioColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%" + File.separator + fileName), null, null);
            }
            if (cur != null) {
                List<ContentValues> matches = new ArrayList<>();
                try {
                    if (cur.moveToFirst()) {
                        int titleIndex;
                        int artistIndex;
                        int albumIndex;
                        int fileIndex;
                        int yearIndex;
                        int trackIndex;
                        String title;
                        String artist;
                        String album;
                        titleIndex = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        artistIndex = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        albumIndex = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                        fileIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
                        yearIndex = cur.getColumnIndex(MediaStore.Audio.Media.YEAR);
                        trackIndex = cur.getColumnIndex(MediaStore.Audio.Media.TRACK);
                        int highestScore = -1;
                        do {
                            // Returning here still closes the cursor in the finally block, but the
                            // matches gathered for this entry are dropped.
                            if (MediaScanner.isScanInProgress()) {
                                return;
                            }

                            String path = cur.getString(fileIndex);
                            if (filesMatched.contains(path)) {
                                // In a do-while, continue jumps to the moveToNext condition, so
                                // the loop goes on to the next row.
                                continue;
                            }
                            title = cur.getString(titleIndex);
                            // Missing, empty or "<unknown>" tags become "unknown", the same
                            // placeholder that applyTrackUpdate compares against.
                            if (title == null || title.length() == 0 || title.equals("<unknown>")) {
                                title = "unknown";
                            }
                            artist = cur.getString(artistIndex);
                            if (artist == null || artist.length() == 0 || artist.equals("<unknown>")) {
                                artist = "unknown";
                            } else {
                                artist = artist.trim();
                            }
                            album = cur.getString(albumIndex);
                            if (album == null || album.length() == 0 || album.equals("<unknown>")) {
                                album = "unknown";
                            } else {
                                album = album.trim();
                            }

                            int score = scoreMatch(entry, title, artist, album);
                            // Example: row scores 3, 5, 5 leave two matches. The first is cleared
                            // when 5 beats 3, and the second 5 ties and is added. Rows scoring 0
                            // are never kept.
                            if (score > 0) {
                                if (score > highestScore) {
                                    highestScore = score;
                                    matches.clear();
                                    matches.add(SongDatabase2.toSongValues(entry, title, artist, "", album, path, cur.getLong(yearIndex), cur.getLong(trackIndex)));
                                } else if (score == highestScore) {
                                    matches.add(SongDatabase2.toSongValues(entry, title, artist, "", album, path, cur.getLong(yearIndex), cur.getLong(trackIndex)));
                                }
                            }
                        } while (cur.moveToNext());
                    }
                } finally {
                    cur.close();
                }

                // All tied rows are updated. The key is removed only when something matched, so
                // unmatched entries remain for later passes.
                if (matches.size() > 0) {
                    for (ContentValues track : matches) {
                        applyTrackUpdate(c, entry, values, track, mediaStoreURI, valueArray, whereArray);
                    }
                    songMap.remove(key);
                }
            }
        }
    }

    /**
     * Reads every row of the volume in one query and matches entries by a key built from title,
     * artist, album and base file name. The first pass over the cursor records base names seen
     * more than once. The second pass applies updates and removes matched entries from songMap,
     * except those whose file name repeats. The filename pass can then still score those entries.
     * Returns early once songMap is empty.
     */
    private static void matchTracksByTags(Context c, Uri mediaStoreURI, String[] proj, Map<String, MediaEntry> songMap, List<ContentValues> values, List<ContentValues> valueArray,
                                          List<String> whereArray, HashSet<String> filesMatched) {
        // Lookups use this copy taken at the start, so several rows with the same key all get
        // updated even after the key has left songMap.
        Map<String, MediaEntry> keepers = new HashMap<>(songMap);
        Cursor cur = null;
        synchronized (ContentDeleter.LOCK) {
            cur = MediaStoreUtils.queryRowsWithArgs(mediaStoreURI, proj, null, null, null);
        }
        if (cur != null) {
            try {
                List<String> files = new ArrayList<String>();
                List<String> dupes = new ArrayList<String>();
                if (cur.moveToFirst()) {
                    int fileIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
                    do {
                        String path = cur.getString(fileIndex);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            // Example: two rows named "song.mp3" in different folders put
                            // "song.mp3" in dupes on the second sighting.
                            if (!files.contains(f.getName())) {
                                files.add(f.getName());
                            } else {
                                dupes.add(f.getName());
                            }
                        }
                    } while (cur.moveToNext());
                }
                String title;
                String artist;
                String album;
                if (cur.moveToFirst()) {
                    int titleIndex = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int artistIndex = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    int fileIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int yearIndex = cur.getColumnIndex(MediaStore.Audio.Media.YEAR);
                    int trackIndex = cur.getColumnIndex(MediaStore.Audio.Media.TRACK);
                    do {
                        if (MediaScanner.isScanInProgress()) {
                            return;
                        }
                        title = cur.getString(titleIndex);
                        if (title == null || title.length() == 0 || title.equals("<unknown>")) {
                            title = "unknown";
                        } else {
                            title = title.trim();
                        }
                        artist = cur.getString(artistIndex);
                        if (artist == null || artist.length() == 0 || artist.equals("<unknown>")) {
                            artist = "unknown";
                        } else {
                            artist = artist.trim();
                        }
                        album = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        if (album == null || album.length() == 0 || album.equals("<unknown>")) {
                            album = "unknown";
                        } else {
                            album = album.trim();
                        }
                        String path = cur.getString(fileIndex);
                        File f = new File(path);
                        String key = MediaEntry.buildKey(title, artist, album, f.getName());
                            MediaEntry entry = keepers.get(key);
                            if (entry != null) {
                                applyTrackUpdate(c, entry, values, SongDatabase2.toSongValues(entry, title, artist, "", album, path, cur.getLong(yearIndex), cur.getLong(trackIndex)), mediaStoreURI, valueArray, whereArray);
                            // The path is marked as taken, so the filename pass won't score this
                            // row again for another entry.
                            filesMatched.add(path);
                                // An entry whose file name is in dupes stays in songMap even
                                // though it was updated, so the filename pass still tries it.
                                if (!dupes.contains(entry.fileName)) {
                                    if (songMap.containsKey(key)) {
                                        songMap.remove(key);
                                    }
                                }
                                if (songMap.size() == 0) {
                                    return;
                                }
                        }

                    } while (cur.moveToNext());
            }
            } finally {
                cur.close();
            }
        }
    }

    /**
     * Runs the whole sync pass under syncLock and returns at once while the WiFi service is
     * syncing. Slow devices wait 500 ms first. Most steps have their own try/catch, so one failure
     * doesn't stop the rest. saveWidgetMap, SyncManager.getInstance and DeviceCapabilities.reset
     * are not wrapped, and their exceptions leave through the finally block.
     */
    public static void runFullSync(Context c, String folder) {
        synchronized (MediaSyncManager.syncLock) {
            if (ISyncrWiFiService.isSyncing()) {
                return;
            }
            if (DeviceCapabilities.isSlowDevice()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger.logError(e);
                }
            }
            try {
                try {
                    initializeOnce(c);
                } catch (Exception e) {
                    Logger.logError(e);
                }

                try {
                    if (firstRun) {
                        new LogSink();
                        updateFiles(c);
                        firstRun = false;
                    }
                } catch (Exception e1) {
                }
                saveWidgetMap();

                SyncManager.getInstance();
                DeviceCapabilities.reset();
                try {
                    // When the setting is on, updates song metadata for the whole external volume
                    // under the shared MediaStore lock.
                    if (SyncSettings.isFixupAacEnabled(c)) {
                        new LogSink();
                        synchronized (ContentDeleter.LOCK) {
                            MediaStoreUtils.updateSongMetadata(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
                try {
                    new LogSink();
                    refreshMediaStore(c, folder);
                } catch (Exception e) {
                    Logger.logError(e);
                }
                try {
                    new LogSink();
                    // Type 0 rebuilds every smart playlist, clearing the cache and pruning tracks.
                    buildSmartPlaylists(0);
                } catch (Exception e) {
                    Logger.logError(e);
                }
                try {
                    MediaPlaylistSync.onStorageMounted(c);
                } catch (Exception e) {
                    Logger.logError(e);
                }
                firstRun = true;
            } finally {
                // The notification is cancelled unless a scan is still running.
                if (!MediaScanner.isScanInProgress()) {
                    NotificationHelper.cancelNotification(c);
                }
            }
            // Runs after the finally block, so the current music track count is recorded through
            // SyncSettings only when the pass did not throw.
            SyncSettings.setAmazonLastSyncTime(MediaUtils.getMusicTrackCount());
        }
    }


    /**
     * Records the count change and broadcasts it first, then rebuilds only the playlists the
     * change could affect. A positive skip difference rebuilds skip-based playlists (type 3), even
     * if the play count also changed. Otherwise it rebuilds play-based ones (type 2).
     */
    public static void onPlayCountChanged(TrackInfoWithIds track, int playCountDiff, int skipCountDiff, Long currentTime, String excludedPackage) throws ParserConfigurationException, SAXException, IOException {
        LogCategories.logPlayCounts("Updated From Playcount");
        updateCountsAndBroadcast(track, skipCountDiff, playCountDiff, currentTime, excludedPackage);
        // Check to see if this song is added to any playlists that trigger based on playback count
        if (skipCountDiff > 0) {
            buildSmartPlaylists(3);
        } else {
            buildSmartPlaylists(2);
        }
        LogCategories.logPlayCounts("Finished From Playcount");
    }

    /**
     * Rebuilds only playlists that filterPlaylistsByType ties to ratings (type 1).
     */
    public static void rebuildRatingPlaylists() throws ParserConfigurationException, SAXException, IOException {
        buildSmartPlaylists(1);
    }

    /**
     * Public wrapper that swallows any exception from initializeOnce.
     */
    public static void initialize(Context c) {
        try {
            initializeOnce(c);
        } catch (Exception ignored) {}
    }

    /**
     * Only sets the initialized flag the first time it is called.
     */
    private static void initializeOnce(Context c) {
        if (!initialized) {
            try {
                initialized = true;
            } catch (Exception ignored) {}
        }
    }

    /**
     * Loads every live list definition, keeps those relevant to the given type, and rebuilds them.
     * The type also acts as limitBy, so only type 0 clears the cache and prunes.
     */
    private static void buildSmartPlaylists(int playlistType) throws ParserConfigurationException, SAXException, IOException, AppException {
        LogCategories.logPlaylist("Start Building Smart Playlists");
        List<SmartPlaylist> playlists = new ArrayList<>();
        LiveListStore.loadLiveLists(playlists);
        LogCategories.logPlaylist("Finished Parsing Playlists");
        if (playlists.size() > 0) {
            LogCategories.logPlaylist("filtering Playlists");
            filterPlaylistsByType(playlists, playlistType);
            if (playlists.size() > 0) {
                LogCategories.logPlaylist("building playlists");
                updateSmartPlaylists(ISyncrApp.appContext, playlists, playlistType);
            }
        }
        LogCategories.logPlaylist("End Building Smart Playlists");
    }

    /**
     * Adds the skip and play differences to the song database row for the track, inserting the row
     * with its tags if the update fails. It then broadcasts the new count to every known player
     * except excludePackage. Any exception is logged and ends the call, so no broadcast is sent
     * after a failure.
     */
    public static void updateCountsAndBroadcast(TrackInfoWithIds track, int skipCountDiff, int playCountDiff, Long currentTime, String excludePackage) {
        String filePath;
        int count;

        try (SongDatabase2 musicDatabase = new SongDatabase2()) {
            filePath = track.getFileName();
            // A null file name, or the literal marker string, is resolved through
            // MediaPlaylistSync. An unresolved path ends the call silently. A resolved one is
            // stored on the track, and its artwork is refreshed.
            if (filePath == null || "!^!".equals(filePath)) {
                filePath = MediaPlaylistSync.resolveSongPath(track);
                if (filePath == null || filePath.length() <= 0) {
                    return;
                }
                track.setFileName(filePath);
                ArtworkHashing.refreshArtwork(track);
            }

            ContentValues values = new ContentValues();

            if (skipCountDiff > 0) {
                long skipCount = 0;
                // Read-modify-write: the stored count, or 0 when no row exists, plus the
                // difference. A stored 4 with a difference of 1 writes 5. The date column gets
                // currentTime.
                Cursor mCursor = musicDatabase.queryCursor(new String[]{"_skipcount"}, "_path = " + DatabaseUtils.sqlEscapeString(filePath));
                if (mCursor != null) {
                    try {
                        if (mCursor.moveToFirst()) {
                            skipCount = mCursor.getLong(0);
                        }
                    } finally {
                        mCursor.close();
                    }
                }
                skipCount += skipCountDiff;
                values.put("_skipcount", skipCount);
                values.put("_skippedDate", currentTime);
            }

            if (playCountDiff > 0) {
                long playCount = 0;
                Cursor mCursor = musicDatabase.queryCursor(new String[]{"_playcount"}, "_path = " + DatabaseUtils.sqlEscapeString(filePath));
                if (mCursor != null) {
                    try {
                        if (mCursor.moveToFirst()) {
                            playCount = mCursor.getLong(0);
                        }
                    } finally {
                        mCursor.close();
                    }
                }
                playCount += playCountDiff;

                values.put("_playcount", playCount);
                values.put("_playedDate", currentTime);
            }
            // When updateSong returns false, the same values plus path and tags are inserted as a
            // new row, so a first play creates the row.
            if (!musicDatabase.updateSong(filePath, values)) {
                values.put("_path", filePath);
                values.put("_name", track.getTitleValue());
                values.put("_artist", track.getArtist());
                values.put("_album", track.getAlbum());
                musicDatabase.insertSong(values);
            }
            // The broadcast count is the skip count when skips changed and the play count
            // otherwise, read back after the write.
            if (skipCountDiff > 0) {
                count = musicDatabase.getSkipCount(track.getFileName());
            } else {
                count = musicDatabase.getPlayCount(track.getFileName());
            }

            final AbstractMap<String, PlayerSpec> players = MediaQueryHelper.getServiceMap();

            final String action = (skipCountDiff > 0) ? "com.valrezo.MusicData.SkipCountChanged" : "com.valrezo.MusicData.PlayCountChanged";

            final Intent countIntent = new Intent(action);
            TrackInfo ti = new TrackInfo();
            ti.setTitle(track.getTitleValue());
            ti.setArtist(track.getArtist());
            ti.setAlbum(track.getAlbum());
            ti.setFileName(filePath);
            countIntent.putExtra("track", ti.toString());
            countIntent.putExtra("time", currentTime);
            countIntent.putExtra("count", count);
            // One Intent is reused, and setPackage retargets it to each player in turn. A null
            // excludePackage never equals a package name, so every player then receives it.
            for (PlayerSpec player : players.values()) {
                if (!player.getPackageName().equals(excludePackage)) {
                    countIntent.setPackage(player.getPackageName());
                    ISyncrApp.appContext.sendBroadcast(countIntent);
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Builds two parallel change sets. tAttrs holds MediaStore columns to rewrite for this path,
     * and track holds the song-database values, updated in step. tAttrs is queued with a "DATA =
     * path" filter only when it has changes. track is always appended to values, even when an
     * exception cut the checks short.
     */
    private static void applyTrackUpdate(Context c, MediaEntry entry, List<ContentValues> values, ContentValues track, Uri mediaStoreUri, List<ContentValues> valueArray, List<String> whereArray) {
        try {
            ContentValues tAttrs = new ContentValues();
            String path = track.getAsString("_path");
            // The podcast and bookmark columns are written only on API level 8 or higher.
            if (isFroyoOrLater) {
                Long isPodcast = track.getAsLong("_isPodcast");
                // For podcasts, a non-zero release date is written into the track-number column of
                // both MediaStore and the song values.
                if (isPodcast != null && isPodcast == 1) {
                    if (path != null) {
                        tAttrs.put(android.provider.MediaStore.Audio.AudioColumns.IS_PODCAST, 1l);
                        Long releaseDate = track.getAsLong("_releaseDate");
                        if (releaseDate != null && releaseDate != 0) {
                            tAttrs.put(android.provider.MediaStore.Audio.Media.TRACK, releaseDate.longValue());
                            track.put("_trackNumber", releaseDate.longValue());
                        }
                    }
                }

                if (entry.bookmark > 0l) {
                    Long bm = entry.bookmark;
                    bm.longValue();
                    tAttrs.put(android.provider.MediaStore.Audio.AudioColumns.BOOKMARK, bm);
                    Long bookmark = entry.bookmark;
                    bookmark.longValue();
                    track.put("_bookmarkTime", bookmark);
                }
            }
            String currentName = track.getAsString("_name");
            // A file name with no dot makes substring throw. The exception is swallowed, so the
            // remaining tag checks are skipped, but the track is still added to values.
            String fileNameWithoutExt = entry.fileName.substring(0, entry.fileName.lastIndexOf('.'));
            // Example: entry file "intro.mp3" and current name "intro" mean MediaStore only has
            // the file-name title. The entry's title, such as "Intro Theme", then replaces it.
            if (currentName.equals(fileNameWithoutExt) && !fileNameWithoutExt.equals(entry.title) && entry.title != null) {
                tAttrs.put(android.provider.MediaStore.Audio.Media.TITLE, entry.title);
                track.put("_name", entry.title);
            }

            // Artist and album are filled from the saved entry only when MediaStore has the
            // "unknown" placeholder and the entry has a real value.
            if (track.getAsString("_artist").equals("unknown") && !entry.artist.equals("unknown")) {
                tAttrs.put(android.provider.MediaStore.Audio.Media.ARTIST, entry.artist);
                track.put("_artist", entry.artist);
            }
            if (track.getAsString("_album").equals("unknown") && !entry.album.equals("unknown")) {
                tAttrs.put(android.provider.MediaStore.Audio.Media.ALBUM, entry.album);
                track.put("_album", entry.album);
            }

            // Change sets and filters are added together, keeping the two lists the same length as
            // matchAndUpdateTracks requires.
            if (tAttrs.size() > 0) {
                valueArray.add(tAttrs);
                whereArray.add(android.provider.MediaStore.Audio.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(path));
            }
        } catch (Exception e) {
        }
        values.add(track);
    }
}
