/*
 * Wraps one shared song database helper with lookups that turn stored rows into track objects,
 * keyed by file path, by title plus fuzzy artist and album scores, or by id. Each instance raises
 * a static reference count under a fair lock and shares the same helper, which close releases only
 * when the count drops back to zero. Path lookups match the last three path parts with LIKE, then
 * keep the row whose stored path shares the longest tail with the full path. The songs table also
 * gets rows built from intents and resolver lookups, while the "itunes" table is filled from media
 * entries and read by id or name.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.widget.ArrayAdapter;

import com.valrezo.MusicTracker.TrackScrobbler;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.Logger;

import app.velvetec.ConnectivityCheck;
import app.velvetec.LockGuard;
import app.velvetec.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import app.receiver.TrackInfoResolver;

import app.library.SyncStorage;

import media.MediaEntry;

/**
 * Instances carry no state of their own; every method goes through the static helper, so an
 * instance only pins the helper open until it is closed.
 */
public class SongDatabase2 implements AutoCloseable
{
    /**
     * Count of constructed instances not yet closed; read and written only while lock is held.
     */
    private static int refCount = 0;
    /**
     * Created by the first constructor call and closed and cleared when refCount returns to zero;
     * a later constructor creates a fresh one.
     */
    private static SongDatabase dbHelper = null;
    /**
     * Column whitelist for querySongs, filled once on first use and shared by every builder that
     * query creates.
     */
    private static final HashMap<String, String> projectionMap = new HashMap<>();
    /**
     * Fair lock, so threads opening and closing instances take turns in arrival order when they
     * update refCount and dbHelper together.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    public SongDatabase2()
    {
        // Counting and lazy creation happen under one lock, so two threads cannot both see a null
        // helper and each create one.
        try (LockGuard guard = new LockGuard(lock))
        {
            refCount++;
            if (dbHelper == null)
            {
                dbHelper = new SongDatabase();
            }
        }
    }

    /**
     * Sorts column names into four integer codes: play count, skip count, rating, year and track
     * number give 1; the added, played and skipped dates give 2; _isPodcast gives 3; any other
     * name, including unknown ones, gives 0.
     */
    public static int getColumnType(String column)
    {
        if (column.equals("_playcount"))
        {
            return 1;
        }
        if (column.equals("_rating"))
        {
            return 1;
        }
        if (column.equals("_skipcount"))
        {
            return 1;
        }
        if (column.equals("_year"))
        {
            return 1;
        }
        if (column.equals("_isPodcast"))
        {
            return 3;
        }
        if (column.equals("_dateAdded"))
        {
            return 2;
        }
        if (column.equals("_playedDate"))
        {
            return 2;
        }
        if (column.equals("_skippedDate"))
        {
            return 2;
        }
        if (column.equals("_trackNumber"))
        {
            return 1;
        }
        return 0;
    }

    /**
     * Fills only keys that are absent or null, so values the caller set are kept; strings become
     * "" and numbers 0L, which lets inserts carry every listed column.
     */
    private static void fillDefaults(ContentValues v)
    {
        putStringDefault(v, "_name");
        putStringDefault(v, "_artist");
        putStringDefault(v, "_album");
        putLongDefault(v, "_rating");
        putLongDefault(v, "_id");
        putStringDefault(v, "_genre");
        putLongDefault(v, "_playcount");
        putLongDefault(v, "_skipcount");
        putLongDefault(v, "_playedDate");
        putLongDefault(v, "_skippedDate");
        putLongDefault(v, "_year");
        putLongDefault(v, "_isPodcast");
        putLongDefault(v, "_dateAdded");
        putLongDefault(v, "_trackNumber");
        putLongDefault(v, "_bookmarkTime");
        putLongDefault(v, "_startTime");
        putLongDefault(v, "_stopTime");
        putLongDefault(v, "_volumeAdjustment");
        putLongDefault(v, "_albumRating");
        putLongDefault(v, "_isGapless");
        putLongDefault(v, "_releaseDate");
    }
    /**
     * ContentValues.getAsLong also returns null when a stored value cannot be converted to a
     * number, so such a value is replaced by 0L here too.
     */
    private static void putLongDefault(ContentValues v, String key)
    {
        if (v.getAsLong(key) == null)
        {
            v.put(key, 0L);
        }
    }
    private static void putStringDefault(ContentValues v, String key)
    {
        if (v.getAsString(key) == null)
        {
            v.put(key, "");
        }
    }

    /**
     * Builds a row for the "itunes" table as used by saveSongMap; unlike toSongValues it stores
     * _filename and leaves out _path, _genre, _year and _trackNumber.
     */
    public static ContentValues toContentValues(MediaEntry track)
    {
        ContentValues trackValues = new ContentValues();

        trackValues.put("_name", track.title);
        trackValues.put("_artist", track.artist);
        trackValues.put("_album", track.album);
        trackValues.put("_rating", track.rating);
        trackValues.put("_id", track.identifier);
        trackValues.put("_playcount", track.playCount);
        trackValues.put("_skipcount", track.skipCount);
        // Dates go through SyncStorage.convertDate so they are stored in the same form as the
        // other date columns.
        trackValues.put("_playedDate", SyncStorage.convertDate(track.lastPlayed));
        trackValues.put("_skippedDate", SyncStorage.convertDate(track.lastSkipped));
        // Booleans are stored as 1L or 0L so they fit the long default that fillDefaults uses for
        // _isPodcast and _isGapless.
        trackValues.put("_isPodcast", track.isPodcast ? 1L : 0L);
        trackValues.put("_dateAdded", SyncStorage.convertDate(track.dateAdded));
        trackValues.put("_duration", track.duration);
        trackValues.put("_startTime", track.startTime);
        trackValues.put("_stopTime", track.stopTime);
        trackValues.put("_volumeAdjustment", track.volumeAdjustment);
        trackValues.put("_albumRating", track.albumRating);
        trackValues.put("_isGapless", track.isGapless ? 1L : 0L);
        trackValues.put("_releaseDate", SyncStorage.convertDate(track.releaseDate));
        trackValues.put("_filename", track.fileName);

        return trackValues;
    }

    /**
     * Builds a songs-table row where title, artist, genre, album, path, year and track number come
     * from the arguments and the counters, dates and playback fields come from the entry; null
     * year or trackNumber stay null until fillDefaults turns them into 0L.
     */
    public static ContentValues toSongValues(MediaEntry track, String title, String artist, String genre, String album, String filename, Long year, Long trackNumber)
    {
        ContentValues trackValues = new ContentValues();

        trackValues.put("_path", filename);
        trackValues.put("_name", title);
        trackValues.put("_artist", artist);
        trackValues.put("_album", album);
        trackValues.put("_rating", track.rating);
        trackValues.put("_id", track.identifier);
        trackValues.put("_genre", genre);
        trackValues.put("_playcount", track.playCount);
        trackValues.put("_skipcount", track.skipCount);
        trackValues.put("_year", year);
        trackValues.put("_playedDate", SyncStorage.convertDate(track.lastPlayed));
        trackValues.put("_skippedDate", SyncStorage.convertDate(track.lastSkipped));
        trackValues.put("_isPodcast", track.isPodcast ? 1L : 0L);
        trackValues.put("_dateAdded", SyncStorage.convertDate(track.dateAdded));
        trackValues.put("_trackNumber", trackNumber);
        trackValues.put("_duration", track.duration);
        trackValues.put("_startTime", track.startTime);
        trackValues.put("_stopTime", track.stopTime);
        trackValues.put("_volumeAdjustment", track.volumeAdjustment);
        trackValues.put("_albumRating", track.albumRating);
        trackValues.put("_isGapless", track.isGapless ? 1L : 0L);
        trackValues.put("_releaseDate", SyncStorage.convertDate(track.releaseDate));

        return trackValues;
    }

    // Keeps only the last three path parts
    public static String normalizePath(String oldPath)
    {
        // Splitting is left to StringUtils.splitPath, so separator handling depends on that
        // method; the rejoin below always uses "/".
        String[] filePart = StringUtils.splitPath(oldPath);
        String newPath = oldPath;
        // Paths that split into three parts or fewer come back unchanged; for parts [a, b, c, d]
        // the loop starts at index 1 and builds "b/c/d".
        if (filePart.length > 2)
        {
            int pathIndex = filePart.length - 3;

            StringBuilder b = new StringBuilder();
            while (pathIndex < filePart.length)
            {
                b.append(filePart[pathIndex]);
                pathIndex++;
                if (pathIndex < filePart.length)
                {
                    b.append("/");
                }
            }
            newPath = b.toString();
        }
        return newPath;
    }

    /**
     * Maps a field name to its column, and several sort names share one column, e.g. highestRating
     * and lowestRating both give _rating; any name not listed gives "".
     */
    public static String toColumnName(String attribute)
    {
        if (attribute.equals("artist"))
        {
            return "_artist";
        }
        else if (attribute.equals("album"))
        {
            return "_album";
        }
        else if (attribute.equals("genre"))
        {
            return "_genre";
        }
        else if (attribute.equals("playCount"))
        {
            return "_playcount";
        }
        else if (attribute.equals("lastPlayed"))
        {
            return "_playedDate";
        }
        else if (attribute.equals("lastSkipped"))
        {
            return "_skippedDate";
        }
        else if (attribute.equals("rating"))
        {
            return "_rating";
        }
        else if (attribute.equals("skipCount"))
        {
            return "_skipcount";
        }
        else if (attribute.equals("title"))
        {
            return "_name";
        }
        else if (attribute.equals("year"))
        {
            return "_year";
        }
        else if (attribute.equals("dateAdded"))
        {
            return "_dateAdded";
        }
        else if (attribute.equals("isPodcast"))
        {
            return "_isPodcast";
        }
        else if (attribute.equals("album"))
        {
            return "_album";
        }
        else if (attribute.equals("artist"))
        {
            return "_artist";
        }
        else if (attribute.equals("genre"))
        {
            return "_genre";
        }
        else if (attribute.equals("highestRating"))
        {
            return "_rating";
        }
        else if (attribute.equals("lowestRating"))
        {
            return "_rating";
        }
        else if (attribute.equals("mostRecentlyPlayed"))
        {
            return "_playedDate";
        }
        else if (attribute.equals("leastRecentlyPlayed"))
        {
            return "_playedDate";
        }
        else if (attribute.equals("mostOftenPlayed"))
        {
            return "_playcount";
        }
        else if (attribute.equals("leastOftenPlayed"))
        {
            return "_playcount";
        }
        else if (attribute.equals("mostRecentlyAdded"))
        {
            return "_dateAdded";
        }
        else if (attribute.equals("leastRecentlyAdded"))
        {
            return "_dateAdded";
        }
        // The empty string tells callers such as getAdapterForColumn that no column matched.
        return "";
    }

    /**
     * Scores how well two strings agree, with 0 meaning no match; callers treat any positive score
     * as a candidate and add the album and artist scores to rank rows.
     */
    public static int matchScore(String a, String b)
    {
        String aLower = a.toLowerCase(Locale.US);
        String bLower = b.toLowerCase(Locale.US);
        int score = 0;
        // When exactly one side is empty, the score stays 0 unless the other side contains
        // "unknown" in any case, which gives 2.
        if (b.length() == 0 || a.length() == 0)
        {
            if ((b.length() == 0) && (a.length() == 0))
            {
                // Two empty strings get the top score, 8, the same as two identical non-empty
                // strings.
                score = 4 * 2;
            }
            else if (bLower.contains("unknown") || aLower.contains("unknown"))
            {
                score = 2;
            }
        }
        else
        {
            // Each containment check adds 2, so "Abbey Road" against itself scores 8, against
            // "abbey road" only the two lower-case checks pass for 4, and against "Abbey Road
            // (Remastered)" only a.contains(b) and its lower-case form pass for 4.
            if (a.contains(b))
            {
                score = score + 2;
            }
            if (b.contains(a))
            {
                score = score + 2;
            }
            if (aLower.contains(bLower))
            {
                score = score + 2;
            }
            if (bLower.contains(aLower))
            {
                score = score + 2;
            }
        }

        // Fallbacks run only while the score is still 0, so a stronger match above is never
        // lowered; a similarity above 0.75 from StringUtils.similarity counts as 2.
        if (score == 0)
        {
            final double ld = StringUtils.similarity(aLower, bLower);
            if (ld > 0.75)
            {
                score = 2;
            }
        }

        // Exactly "unknown" on either side, in any case, scores 1 when nothing else matched.
        if (score == 0)
        {
            if ("unknown".equals(bLower) || "unknown".equals(aLower))
            {
                score = 1;
            }
        }

        // The literal "!^!" on either side also scores 1 as a last resort.
        if (score == 0)
        {
            if ("!^!".equals(bLower) || "!^!".equals(aLower))
            {
                score = 1;
            }
        }

        return score;
    }

    // Number of matching trailing characters; negative once they differ
    private static int commonSuffixLength(String a, String b)
    {
        // Walks both strings from their ends; on a full match the result is the length of the
        // shorter string, e.g. "bc" against "abc" gives 2.
        int suffix = 0;
        // The loop runs over b's length; once n reaches a's length the check below skips the step,
        // so extra leading characters of b cost nothing.
        for (int n = 0; n < b.length(); n++)
        {
            if (a.length() > n)
            {
                if (a.charAt(a.length() - n - 1) == b.charAt(b.length() - n - 1))
                {
                    suffix = suffix + 1;
                }
                else
                {
                    // On the first mismatch the matched count is reduced by the characters of a
                    // still left, e.g. "x/abc.mp3" against "y/abc.mp3" matches 8 characters,
                    // differs at n=8, and returns 8 - 1 = 7.
                    return suffix - (a.length() - n);
                }
            }
        }
        return suffix;
    }

    /**
     * Returns null when no row matches or the query throws; exceptions are logged, not rethrown.
     */
    public TrackInfo loadSongByPath(String path)
    {
        TrackInfo trackInfo = null;
        try
        {
            String[] projection = new String[]{"_name", "_artist", "_album", "_playcount", "_playedDate", "_skipcount", "_skippedDate", "_genre", "_rating", "_path"};
            // The leading "%" makes LIKE match any stored path that ends in the normalized tail,
            // so rows from other folders with the same last three parts can match as well.
            String[] args = {"%" + normalizePath(path)};
            // Column positions read below by index follow this projection's order, so _path is
            // column 9; reordering the array means updating every getString and getInt call.
            Cursor c = dbHelper.querySongs("songs", projection, "_path LIKE ? ", args, null, null, null);
            if (c != null)
            {
                try
                {
                    if (c.moveToFirst())
                    {
                        // With one row, index 0 is used directly; with several, each row's _path
                        // is scored against the full caller path.
                        int matchingIndex = 0;
                        if (c.getCount() > 1 && c.moveToFirst())
                        {
                            // Starts far below any real score, since commonSuffixLength can be
                            // negative, so the first row always becomes the first best.
                            int bestScore = -100000;
                            int count = 0;
                            do
                            {
                                // Only a strictly higher score replaces the best, so on a tie the
                                // earliest row in cursor order wins.
                                int cscore = commonSuffixLength(path, c.getString(9));
                                if (cscore > bestScore)
                                {
                                    bestScore = cscore;
                                    matchingIndex = count;
                                }
                                count++;
                            }
                            while (c.moveToNext());
                        }

                        // The scan above leaves the cursor past the last row, so it is moved back
                        // to the chosen position before reading.
                        if (c.moveToPosition(matchingIndex))
                        {
                            String name = c.getString(0);
                            String artist = c.getString(1);
                            String album = c.getString(2);
                            int playCount = c.getInt(3);
                            long playedDate = c.getLong(4);
                            int skipCount = c.getInt(5);
                            long skipDate = c.getLong(6);
                            String genre = c.getString(7);
                            int rating = c.getInt(8);

                            trackInfo = new TrackInfo();
                            // The file name is the path the caller passed, not the stored _path of
                            // the matched row.
                            trackInfo.setFileName(path);
                            trackInfo.setTitle(name);
                            trackInfo.setArtist(artist);
                            trackInfo.setAlbum(album);
                            trackInfo.setTrackNumber(playCount);
                            trackInfo.setLastPlayed(playedDate);
                            trackInfo.setPopularity(skipCount);
                            trackInfo.setLastSkipped(skipDate);
                            trackInfo.setGenre(genre);
                            // The stored rating is multiplied by 20 before it is stored as the
                            // provider id, e.g. 4 becomes 80.
                            trackInfo.setProviderId(rating * 20);
                        }
                    }
                }
                finally
                {
                    c.close();
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
        return trackInfo;
    }

    /**
     * Deletion is passed straight to the helper along with the context.
     */
    public void removeSongs(Context context, List<String> models)
    {
        dbHelper.deleteSongs(context, models);
    }

    /**
     * Runs a query through a strict SQLiteQueryBuilder on the songs table; returns null when the
     * helper throws.
     */
    public Cursor querySongs(String[] requested, String title)
    {
        SQLiteQueryBuilder table = new SQLiteQueryBuilder();
        // With strict mode and a projection map, requested columns not in the map are rejected
        // instead of passed through; _genre, _year, _trackNumber, _duration and _filename are not
        // in the map.
        table.setStrict(true);
        table.setTables("songs");
        synchronized (projectionMap)
        {
            // Filling and handing over the map happen inside one synchronized block, so no builder
            // can see a half-filled map.
            if (projectionMap.size() == 0)
            {
                projectionMap.put("_name", "_name");
                projectionMap.put("_artist", "_artist");
                projectionMap.put("_album", "_album");
                projectionMap.put("_rating", "_rating");
                projectionMap.put("_skipcount", "_skipcount");
                projectionMap.put("_playcount", "_playcount");
                projectionMap.put("_skippedDate", "_skippedDate");
                projectionMap.put("_playedDate", "_playedDate");
                projectionMap.put("_isPodcast", "_isPodcast");
                projectionMap.put("_dateAdded", "_dateAdded");
                projectionMap.put("_id", "_id");
                projectionMap.put("_bookmarkTime", "_bookmarkTime");
                projectionMap.put("_startTime", "_startTime");
                projectionMap.put("_stopTime", "_stopTime");
                projectionMap.put("_isGapless", "_isGapless");
                projectionMap.put("_releaseDate", "_releaseDate");
                projectionMap.put("_path", "_path");
            }

            table.setProjectionMap(projectionMap);
        }

        try
        {
            // The title argument and the builder are passed to the helper as they are; failures
            // come back as null after logging.
            return dbHelper.queryWithBuilder(table, requested, title);
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
            return null;
        }
    }

    /**
     * Passes the path and values straight to the helper and returns its result.
     */
    public boolean updateSong(String syncStoragePath, ContentValues attributes)
    {
        return dbHelper.updateSong(syncStoragePath, attributes);
    }

    /**
     * Returns 0 when the path matches no row or the query throws, so a missing song cannot be told
     * apart from one never played.
     */
    public int getPlayCount(String path)
    {
        int playCount = 0;
        try
        {
            String[] projection = new String[]{"_playcount", "_path"};
            String normalizedPath = normalizePath(path);
            // The LIKE pattern is built with sqlEscapeString, so quotes in the path are escaped
            // and the "%" still acts as a wildcard.
            Cursor c = dbHelper.querySongs("songs", projection, "_path LIKE " + DatabaseUtils.sqlEscapeString("%" + normalizedPath), null, null, null, null);
            if (c != null)
            {
                try
                {
                    if (c.moveToFirst())
                    {
                        int matchingIndex = 0;
                        if (c.getCount() > 1 && c.moveToFirst())
                        {
                            int count = 0;
                            int bestScore = -100000;
                            do
                            {
                                int cscore = commonSuffixLength(path, c.getString(1));
                                if (cscore > bestScore)
                                {
                                    bestScore = cscore;
                                    matchingIndex = count;
                                }
                                count++;
                            }
                            while (c.moveToNext());
                        }

                        if (c.moveToPosition(matchingIndex))
                        {
                            // The stored count is read as a long and narrowed to int.
                            playCount = (int) c.getLong(0);
                        }
                    }
                }
                finally
                {
                    c.close();
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }

        return playCount;
    }

    /**
     * Finds rows by exact title and returns the rating, times 20, of the row whose album and
     * artist scores add up highest; returns 0 when none qualifies.
     */
    public int getRatingForTrack(String name, String artist, String album)
    {
        int rating = 0;

        // Trimming means a null name, artist or album throws here; this method has no catch around
        // it.
        name = name.trim();
        artist = artist.trim();
        album = album.trim();

        String[] projection = new String[]{"_artist", "_album", "_rating", "_path"};

        // Uses "=" rather than LIKE, so the title must match exactly, unlike findSongByName.
        Cursor c = dbHelper.querySongs("songs", projection, "_name" + "=" + DatabaseUtils.sqlEscapeString(name), null, null, null, null);
        if (c != null)
        {
            try
            {
                if (c.moveToFirst())
                {
                    // Any qualifying row has a sum of at least 2, so -1 lets the first qualifying
                    // row win; later rows must score strictly higher.
                    int bestScore = -1;

                    int artistIndex = c.getColumnIndex("_artist");
                    int albumIndex = c.getColumnIndex("_album");
                    int pathIndex = c.getColumnIndex("_path");

                    do
                    {
                        String path = c.getString(pathIndex);
                        // Rows with a null or empty _path are skipped before scoring.
                        if (path != null &&  path.length() > 0)
                        {
                            String i_album = c.getString(albumIndex);
                            if (i_album != null)
                            {
                                // Both album and artist must score above zero; a zero on either
                                // drops the row.
                                int albumScore = matchScore(album, i_album);
                                if (albumScore > 0)
                                {
                                    String i_artist = c.getString(artistIndex);
                                    if (i_artist != null)
                                    {
                                        int artistScore = matchScore(artist, i_artist);
                                        if (artistScore > 0)
                                        {
                                            int score = (albumScore + artistScore);
                                            // On a tie the first row in cursor order keeps its
                                            // rating.
                                            if (score > bestScore)
                                            {
                                                bestScore = score;
                                                int ndx = c.getColumnIndex("_rating");
                                                rating = c.getInt(ndx);
                                                // Rating is scaled by 20 here, as in the other
                                                // lookups, e.g. 3 becomes 60.
                                                rating = rating * 20;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    while (c.moveToNext());
                }
            }
            finally
            {
                c.close();
            }
        }

        return rating;
    }

    /**
     * Same path lookup and tail ranking as getPlayCount, reading _skipcount instead; returns 0
     * when nothing matches or the query throws.
     */
    public int getSkipCount(String path)
    {
        int skipCount = 0;
        try
        {
            String[] projection = new String[]{"_skipcount", "_path"};
            String normalizedPath = normalizePath(path);
            // The "%" prefix lets any stored path ending in the normalized tail match.
            Cursor c = dbHelper.querySongs("songs", projection, "_path LIKE " + DatabaseUtils.sqlEscapeString("%" + normalizedPath), null, null, null, null);
            if (c != null)
            {
                try
                {
                    if (c.moveToFirst())
                    {
                        int matchingIndex = 0;
                        if (c.getCount() > 1 && c.moveToFirst())
                        {
                            int count = 0;
                            int bestScore = -100000;
                            do
                            {
                                int cscore = commonSuffixLength(path, c.getString(1));
                                if (cscore > bestScore)
                                {
                                    bestScore = cscore;
                                    matchingIndex = count;
                                }
                                count++;
                            }
                            while (c.moveToNext());
                        }

                        if (c.moveToPosition(matchingIndex))
                        {
                            skipCount = (int) c.getLong(0);
                        }
                    }
                }
                finally
                {
                    c.close();
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }

        return skipCount;
    }

    /**
     * Takes the path from the intent extras and passes the same intent on for the fallback data.
     */
    public TrackInfoWithIds resolveSongFromIntent(Context context, Intent intent) throws JSONException
    {
        String path = IntentExtras.getPath(intent);
        return resolveSong(path, intent);
    }

    /**
     * Returns null only when the table, the intent and both resolver lookups all fail to give
     * data.
     */
    public TrackInfoWithIds resolveSong(String path, Intent intent) throws JSONException
    {
        /*
         * Finds the song for the given path in the songs table. If it is not there, the data is taken from the intent
         * or from a lookup by path, and the result is added to the songs table.
         */
        TrackInfoWithIds trackInfo = null;
        try
        {
            // find the song data
            String[] projection = new String[]{"_name", "_artist", "_album", "_path", "_id", "_rating"};
            // The full path is kept for ranking and inserts; only the LIKE pattern uses the
            // shortened form.
            String normalizedPath = normalizePath(path);
            // _path is column 3 and _id column 4 in this projection; the reads below depend on
            // that order.
            Cursor c = dbHelper.querySongs("songs", projection, "_path LIKE " + DatabaseUtils.sqlEscapeString("%" + normalizedPath), null, null, null, null);
            if (c != null)
            {
                try
                {
                    // if we found it
                    if (c.moveToFirst())
                    {
                        int matchingIndex = 0;
                        if (c.getCount() > 1 && c.moveToFirst())
                        {
                            int count = 0;
                            int bestScore = -100000;
                            do
                            {
                                // Candidates are ranked by how much of the stored path's tail
                                // matches the full path.
                                int cscore = commonSuffixLength(path, c.getString(3));
                                if (cscore > bestScore)
                                {
                                    bestScore = cscore;
                                    matchingIndex = count;
                                }
                                count++;
                            }
                            while (c.moveToNext());
                        }

                        if (c.moveToPosition(matchingIndex))
                        {
                            String name = c.getString(0);
                            String artist = c.getString(1);
                            String album = c.getString(2);
                            String filename = c.getString(3);
                            long playlistId = c.getLong(4);
                            int rating = c.getInt(5);
                            // build the trackInfoWithId object
                            trackInfo = new TrackInfoWithIds(name, artist);
                            trackInfo.setAlbum(album);
                            // A new TrackScrobbler with 0L and false is applied to the found track
                            // before priority and confidence are set.
                            new TrackScrobbler(0L, false).applyTo(trackInfo);
                            // Priority and confidence of 3 are the same values findSongByName sets
                            // on table matches.
                            trackInfo.setPriority(3);
                            trackInfo.setConfidence(3);
                            trackInfo.setFileNameSafe(filename);
                            trackInfo.setPlaylistSongId(playlistId);
                            trackInfo.setProviderId(rating * 20);
                        }
                    }
                }
                finally
                {
                    c.close();
                }
            }
        }
        catch (Exception ex)
        {
            trackInfo = null;
            Logger.logException(ex);
        }
        // if we didn't find anything
        if ((trackInfo != null && trackInfo.getPlaylistSongId() == 0) || (trackInfo == null))
        {
            // and we have an id in the intent
            long idFromExtra = IntentExtras.getId(intent);
            // Reached when the table gave no row or a row with id 0; a non-zero intent id replaces
            // the result with intent data and inserts a row, while an id of 0 keeps any row found.
            if (idFromExtra != 0)
            {
                // create a new trackInfoWithId object with the data from the intent
                trackInfo = new TrackInfoWithIds(IntentExtras.getTitle(intent), IntentExtras.getArtist(intent));
                trackInfo.setAlbum(IntentExtras.getAlbum(intent));
                trackInfo.setFileNameSafe(path);
                trackInfo.setPlaylistSongId(idFromExtra);
                // add the file to the database
                ContentValues trackValues = new ContentValues();
                trackValues.put("_path", path);
                trackValues.put("_name", trackInfo.getTitleValue());
                trackValues.put("_artist", trackInfo.getArtist());
                trackValues.put("_album", trackInfo.getAlbum());
                trackValues.put("_id", trackInfo.getPlaylistSongId());
                insertSong(trackValues);
            }
        }
        // if we don't have data for this song
        if (trackInfo == null)
        {
            // Only reached when the intent id is 0, because a non-zero id always set trackInfo
            // above; the lookup runs with false first and again with true only when a connection
            // is reported.
            trackInfo = TrackInfoResolver.lookupByPath(ISyncrApp.appContext, path, false);
            if (trackInfo == null && ConnectivityCheck.isConnected(ISyncrApp.appContext))
            {
                trackInfo = TrackInfoResolver.lookupByPath(ISyncrApp.appContext, path, true);
            }
            // if the title is unknown or there is no data at all for it.
            if ((trackInfo != null && trackInfo.getTitleValue().equals("Unknown")) || (trackInfo == null))
            {
                // get the id from the intent
                long idFromExtra = IntentExtras.getId(intent);
                // unless we have no id and the title is Unknown
                if (!((idFromExtra == 0) && (IntentExtras.getTitle(intent).equals("Unknown"))))
                {
                    // grab the data from the intent and create the trackInfo object
                    TrackInfoWithIds trackInfoTemp = new TrackInfoWithIds(IntentExtras.getTitle(intent), IntentExtras.getArtist(intent));
                    // Since the intent id is 0 here, intent data replaces a missing or "Unknown"
                    // result unless the intent's own title is also "Unknown"; the replacement
                    // keeps the resolver's provider id when there was one.
                    trackInfoTemp.setAlbum(IntentExtras.getAlbum(intent));
                    trackInfoTemp.setFileNameSafe(path);
                    trackInfoTemp.setPlaylistSongId(idFromExtra);
                    if (trackInfo != null)
                    {
                        trackInfoTemp.setProviderId(trackInfo.getProviderId());
                    }
                    trackInfo = trackInfoTemp;
                }
            }

            // Any result reaching here is inserted, so the next call for this path can find it in
            // the songs table.
            if (trackInfo != null)
            {
                ContentValues trackValues = new ContentValues();
                trackValues.put("_path", path);
                trackValues.put("_name", trackInfo.getTitleValue());
                trackValues.put("_artist", trackInfo.getArtist());
                trackValues.put("_album", trackInfo.getAlbum());
                // The _duration column receives the track's media id.
                trackValues.put("_duration", trackInfo.getMediaId());
                insertSong(trackValues);
            }
        }


        return trackInfo;
    }

    /**
     * Like getRatingForTrack but returns the best row as a track object; unlike it, rows need no
     * non-empty path.
     */
    public TrackInfoWithIds findSongByName(String name, String artist, String album) throws JSONException
    {
        TrackInfoWithIds trackInfoWithIds = null;
        name = name.trim();
        artist = artist.trim();
        album = album.trim();

        String[] projection = new String[]{"_artist", "_album", "_id", "_path", "_name", "_duration", "_rating"};

        // LIKE with no wildcards added acts as a title match that SQLite treats case-insensitively
        // for ASCII letters; "%" or "_" in the title still act as wildcards.
        Cursor c = dbHelper.querySongs("songs", projection, "_name LIKE " + DatabaseUtils.sqlEscapeString(name), null, null, null, null);
        if (c != null)
        {
            try
            {
                if (c.moveToFirst())
                {
                    // Starting at -1 lets the first row with positive album and artist scores win;
                    // ties keep the earlier row.
                    int bestScore = -1;

                    int artistIndex = c.getColumnIndex("_artist");
                    int albumIndex = c.getColumnIndex("_album");
                    do
                    {
                        String i_album = c.getString(albumIndex);
                        if (i_album != null)
                        {
                            int albumScore = matchScore(album, i_album);
                            if (albumScore > 0)
                            {
                                String i_artist = c.getString(artistIndex);
                                if (i_artist != null)
                                {
                                    int artistScore = matchScore(artist, i_artist);
                                    if (artistScore > 0)
                                    {
                                        int score = (albumScore + artistScore);
                                        // Only a strictly higher sum builds a new result, so at
                                        // most one object is kept and it belongs to the
                                        // highest-scoring row.
                                        if (score > bestScore)
                                        {
                                            long songId = c.getLong(c.getColumnIndex("_id"));
                                            // Columns 3 to 6 are _path, _name, _duration and
                                            // _rating in this projection's order.
                                            String path = c.getString(3);
                                            String title = c.getString(4);
                                            long duration = c.getLong(5);
                                            int rating = c.getInt(6);
                                            rating = rating * 20;
                                            trackInfoWithIds = new TrackInfoWithIds(title, i_artist);
                                            trackInfoWithIds.setAlbum(i_album);
                                            trackInfoWithIds.setMediaId(duration);
                                            trackInfoWithIds.setPriority(3);
                                            trackInfoWithIds.setConfidence(3);
                                            trackInfoWithIds.setFileNameSafe(path);
                                            trackInfoWithIds.setPlaylistSongId(songId);
                                            trackInfoWithIds.setProviderId(rating);
                                            bestScore = score;
                                        }
                                    }
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            }
            finally
            {
                c.close();
            }
        }

        return trackInfoWithIds;
    }

    /**
     * Reads from the "itunes" table by _id; returns null when no row has that id or the query
     * throws.
     */
    public TrackInfoWithIds getSongById(long songId)
    {
        TrackInfoWithIds trackInfo = null;
        try
        {
            String[] projection = new String[]{"_name", "_artist", "_album", "_playcount", "_playedDate", "_skipcount", "_skippedDate", "_rating", "_filename"};

            // The numeric id is passed as a quoted string literal, which SQLite compares against
            // _id under its usual type conversion rules.
            String where = "_id" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(songId));
            // The stored _filename goes into the external id, and the requested id is kept as the
            // playlist song id.
            Cursor c = dbHelper.querySongs("itunes", projection, where, null, null, null, null);
            if (c != null)
            {
                try
                {
                    if (c.moveToFirst())
                    {
                        String name = c.getString(0);
                        String artist = c.getString(1);
                        String album = c.getString(2);
                        int playCount = c.getInt(3);
                        long playedDate = c.getLong(4);
                        int skipCount = c.getInt(5);
                        long skipDate = c.getLong(6);
                        int rating = c.getInt(7);
                        String filename = c.getString(8);

                        trackInfo = new TrackInfoWithIds(name, artist);
                        trackInfo.setAlbum(album);
                        trackInfo.setTrackNumber(playCount);
                        trackInfo.setLastPlayed(playedDate);
                        trackInfo.setPopularity(skipCount);
                        trackInfo.setLastSkipped(skipDate);
                        trackInfo.setProviderId(rating * 20);
                        trackInfo.setExternalId(filename);
                        trackInfo.setPlaylistSongId(songId);
                    }
                }
                finally
                {
                    c.close();
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }

        return trackInfo;
    }

    /**
     * Defaults are written into the caller's own ContentValues objects, so the list is changed in
     * place before the helper replaces rows.
     */
    public void insertSongs(Context context, List<ContentValues> tracks)
    {
        for (ContentValues v : tracks)
        {
            fillDefaults(v);
        }
        dbHelper.replaceSongs(context, tracks);
    }

    /**
     * Each constructed instance is balanced by one close; the helper is closed and dropped when
     * the count reaches zero, and a later constructor creates a new one.
     */
    @Override
    public void close()
    {
        try (LockGuard guard = new LockGuard(lock))
        {
            refCount--;
            // The null check covers a close that runs after the helper was already cleared.
            if (refCount == 0 && dbHelper != null)
            {
                dbHelper.close();
                dbHelper = null;
            }
        }
    }

    /**
     * Converts each map value with toContentValues and hands the batch to the helper's itunes
     * replace; map keys are used only to look up values.
     */
    public void saveSongMap(Map<String, MediaEntry> songs)
    {
        ArrayList<ContentValues> items = new ArrayList<>(songs.size());
        for (String key : songs.keySet())
        {
            MediaEntry track = songs.get(key);
            items.add(toContentValues(track));
        }
        // An empty map makes no helper call at all.
        if (items.size() > 0)
        {
            dbHelper.replaceItunesSongs(items);
        }
    }

    /**
     * Fills defaults into the given values, then treats a helper result of -1 as failure.
     */
    public boolean insertSong(ContentValues v)
    {
        fillDefaults(v);
        return dbHelper.insertSong(v) != -1;
    }

    /**
     * Builds a dropdown adapter of the distinct non-null values in the column mapped from
     * fieldName; returns null when the context is null, no values exist, or the query returns no
     * cursor.
     */
    public ArrayAdapter<String> getAdapterForColumn(Context context, String fieldName)
    {
        // An unknown field name maps to "", and the resulting query is left to queryCursor, which
        // returns null if it throws.
        String columnName = toColumnName(fieldName);
        Cursor c = queryCursor(new String[]{columnName}, null);
        String[] values = null;
        if (c != null)
        {
            try
            {
                if (c.moveToFirst())
                {
                    // A HashSet drops duplicate values, so the adapter's order is the set's
                    // iteration order, not the table order.
                    Set<String> adapterStrings = new HashSet<String>(c.getCount());
                    String val;
                    do
                    {
                        val = c.getString(0);
                        if (val != null)
                        {
                            adapterStrings.add(val);
                        }

                    } while (c.moveToNext());

                    if (adapterStrings.size() > 0)
                    {
                        values = new String[adapterStrings.size()];
                        int a = 0;
                        for (String s : adapterStrings)
                        {
                            values[a] = s;
                            a = a + 1;
                        }
                    }
                }
            }
            finally
            {
                c.close();
            }
        }
        ArrayAdapter<String> column_adapter = null;
        // Both a context and at least one value are needed to build an adapter.
        if (context != null && values != null)
        {
            column_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, values);
        }
        return column_adapter;
    }

    /**
     * Matches titles in the "itunes" table with the same album and artist scoring as
     * findSongByName, then loads the best row again through getSongById.
     */
    public TrackInfoWithIds findItunesSong(String name, String artist, String album) throws JSONException
    {
        TrackInfoWithIds trackInfoWithIds = null;
        name = name.trim();
        artist = artist.trim();
        album = album.trim();

        String[] projection = new String[]{"_name", "_artist", "_album", "_id"};

        String where = "_name" + " LIKE " + DatabaseUtils.sqlEscapeString(name);
        // Only _id is needed from the best row here; getSongById reads the full row.
        Cursor c = dbHelper.querySongs("itunes", projection, where, null, null, null, null);
        if (c != null)
        {
            try
            {
                if (c.moveToFirst())
                {
                    int bestScore = -1;

                    int artistIndex = c.getColumnIndex("_artist");
                    int albumIndex = c.getColumnIndex("_album");
                    do
                    {
                        String i_album = c.getString(albumIndex);
                        if (i_album != null)
                        {
                            int albumScore = matchScore(album, i_album);
                            if (albumScore > 0)
                            {
                                String i_artist = c.getString(artistIndex);
                                if (i_artist != null)
                                {
                                    int artistScore = matchScore(artist, i_artist);
                                    if (artistScore > 0)
                                    {
                                        int score = (albumScore + artistScore);
                                        if (score > bestScore)
                                        {
                                            long songId = c.getLong(c.getColumnIndex("_id"));
                                            bestScore = score;
                                            // getSongById opens a second cursor while this one is
                                            // still open, once for each strictly better row; if it
                                            // returns null the result is null even though
                                            // bestScore was raised.
                                            trackInfoWithIds = getSongById(songId);
                                        }
                                    }
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            }
            finally
            {
                c.close();
            }
        }

        return trackInfoWithIds;
    }

    /**
     * Returns a fresh copy carrying the caller's search query, or null when neither the id nor the
     * name lookup finds a row.
     */
    public TrackInfoWithIds refreshSong(TrackInfoWithIds trackInfoWithIds)
    {
        try
        {
            String searchQuery = trackInfoWithIds.getSearchQuery();
            // An id of 0 skips the id lookup; a stored id with no row falls through to the name
            // lookup.
            if (trackInfoWithIds.getPlaylistSongId() != 0)
            {
                TrackInfoWithIds byId = getSongById(trackInfoWithIds.getPlaylistSongId());
                if (byId != null)
                {
                    byId.setSearchQuery(searchQuery);
                    return byId;
                }
            }
            // If findItunesSong throws JSONException, the method returns the track that was passed
            // in.
            trackInfoWithIds = findItunesSong(trackInfoWithIds.getTitleValue(), trackInfoWithIds.getArtist(), trackInfoWithIds.getAlbum());
            if (trackInfoWithIds != null)
            {
                trackInfoWithIds.setSearchQuery(searchQuery);
            }
        }
        catch (JSONException ex)
        {
            Logger.logException(ex);
        }

        return trackInfoWithIds;
    }

    /**
     * Returns false only for highestRating, mostRecentlyPlayed, mostOftenPlayed and
     * mostRecentlyAdded; every other name, including the least variants, returns true.
     */
    public boolean isSortable(String field)
    {
        boolean canSort = true;

        if (field.equals("highestRating"))
        {
            canSort = false;

        }
        if (field.equals("mostRecentlyPlayed"))
        {
            canSort = false;

        }
        if (field.equals("mostOftenPlayed"))
        {
            canSort = false;

        }
        if (field.equals("mostRecentlyAdded")) {
            canSort = false;

        }

        return canSort;
    }

    /**
     * Queries the songs table directly, without the projection map, so any column may be
     * requested; any exception yields null with nothing logged.
     */
    public Cursor queryCursor(String[] projection, String selection)
    {
        Cursor cursor = null;
        try
        {
            cursor = dbHelper.querySongs("songs", projection, selection, null, null, null, null);
        }
        catch (Exception ignored)
        {
        }
        return cursor;
    }
}
