/*
 * Resolves track metadata from the Android MediaStore audio tables, either by media id or by title
 * with a best-match score, and shares the result through static fields. Subclasses parse one
 * broadcast format each in buildScrobble and call resolveTrack. resolveTrack picks the id path or
 * the name path; each path first checks whether the cached result already matches, then queries
 * external storage and, when ConnectivityCheck reports it, the "phoneStorage" volume. Every query
 * runs inside the ContentDeleter.LOCK monitor. lookupByPath is a separate static entry point that
 * finds a track by its file path.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.valrezo.MusicTracker.AlbumArtLoader;
import com.valrezo.MusicTracker.TrackScrobbler;

import app.velvetec.ConnectivityCheck;
import app.mediastore.MediaStoreUtils;
import app.mediastore.TrackInfoWithIds;
import tags.ContentDeleter;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;

/**
 * Subclasses turn a broadcast Intent into a TrackInfoWithIds or null, using the lookups below.
 */
public abstract class TrackInfoResolver {
    /**
     * These statics are shared by every subclass and instance. A successful lookup leaves the
     * matched row in them, and they also serve as the cache that isCurrentTrack and matchesCurrent
     * check against.
     */
    protected static String trackTitle = "Unknown";
    protected static String artistName = "Unknown";
    protected static String albumName = "Unknown";
    protected static long trackDuration = -1L;
    protected static long albumId = -1L;
    /**
     * The id of the last resolved track; it starts as (-2, false), and queryBestMatch resets it to
     * that value before each scan.
     */
    protected static TrackScrobbler lastTrackId = new TrackScrobbler(-2, false);
    protected static String filePath = "Unknown";

    /**
     * Queries the rows for one media id on the chosen volume. If a hint title is given, only rows
     * whose normalised title equals it are accepted; the last accepted row wins and the statics
     * keep its values. Returns true if any row was accepted, and false on no rows, a null cursor
     * or any exception.
     */
    private boolean queryByTitle(Context context, boolean usePhoneStorage, TrackScrobbler trackInfo, String hintTitle) {
        Uri uri = usePhoneStorage ? MediaStore.Audio.Media.getContentUri("phoneStorage") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columns = new String[]{"artist", "title", "album", "duration", "album_id", "_data"};
        Cursor cursor = null;
        try {
            // The id is appended to the volume URI, so the query is scoped to that single item.
            Uri scoped = trackInfo.appendToUri(uri);
            synchronized (ContentDeleter.LOCK) {
                cursor = MediaStoreUtils.queryRowsWithArgs(scoped, columns, null, null, null);
            }
            if (cursor == null) {
                return false;
            }
            try {
                if (cursor.moveToFirst()) {
                    boolean result = false;
                    do {
                        trackTitle = cursor.getString(cursor.getColumnIndex("title"));
                        // A null, empty or "<unknown>" value becomes "Unknown"; the artist and
                        // album below are normalised the same way.
                        if (trackTitle == null || trackTitle.length() == 0 || trackTitle.equals("<unknown>")) {
                            trackTitle = "Unknown";
                        }
                        if (hintTitle == null || hintTitle.equals("")) {
                            // no hint
                        } else if (!trackTitle.equals(hintTitle)) {
                            // Inside do-while, continue jumps to the moveToNext() condition, so a
                            // row that fails the hint is skipped, not retried.
                            continue;
                        }

                        trackDuration = cursor.getLong(cursor.getColumnIndex("duration"));

                        artistName = cursor.getString(cursor.getColumnIndex("artist"));
                        if (artistName == null || artistName.length() == 0 || artistName.equals("<unknown>")) {
                            artistName = "Unknown";
                        }

                        albumName = cursor.getString(cursor.getColumnIndex("album"));
                        if (albumName == null || albumName.length() == 0 || albumName.equals("<unknown>")) {
                            albumName = "Unknown";
                        }

                        albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                        filePath = cursor.getString(cursor.getColumnIndex("_data"));

                        // This records on the caller's TrackScrobbler which volume the match came
                        // from.
                        trackInfo.setPhoneStorage(usePhoneStorage);
                        result = true;
                    } while (cursor.moveToNext());
                    return result;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Finds the row whose title matches the hint under SQL LIKE and scores each row with
     * AlbumArtLoader.matchScore against the hinted title and artist. The highest score wins;
     * because the comparison is strict, the first row wins a tie. The album hint is accepted but
     * is not used in the query or the score.
     */
    private static boolean queryBestMatch(Context context, boolean usePhoneStorage, String hintTitle, String hintArtist, String hintAlbum) {
        Uri uri = usePhoneStorage ? MediaStore.Audio.Media.getContentUri("phoneStorage") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String sortOrder = null;
        String[] columns = new String[]{"title", "artist", "album", "_id", "duration", "album_id", "_data"};
        // The title is quoted with sqlEscapeString and no wildcards are added, so the whole title
        // must match the LIKE pattern.
        String selection = "title LIKE " + android.database.DatabaseUtils.sqlEscapeString(hintTitle);
        Cursor cursor;
        synchronized (ContentDeleter.LOCK) {
            cursor = MediaStoreUtils.queryRowsWithArgs(uri, columns, selection, null, sortOrder);
        }
        if (cursor != null) {
            try {
                // The statics are reset only when a cursor was returned, so a scan with no
                // qualifying row leaves them at their defaults.
                trackDuration = -1L;
                trackTitle = "Unknown";
                artistName = "Unknown";
                albumName = "Unknown";
                lastTrackId = new TrackScrobbler(-2, false);
                albumId = -1L;
                filePath = "Unknown";
                if (cursor.moveToFirst()) {
                    int indexTitle = cursor.getColumnIndex("title");
                    int indexArtist = cursor.getColumnIndex("artist");
                    int indexAlbum = cursor.getColumnIndex("album");
                    int indexAlbumId = cursor.getColumnIndex("album_id");
                    int indexDuration = cursor.getColumnIndex("duration");
                    int indexId = cursor.getColumnIndex("_id");
                    int indexData = cursor.getColumnIndex("_data");
                    int bestScore = -1;
                    do {
                        String candidateTitle = cursor.getString(indexTitle);
                        String candidateArtist = cursor.getString(indexArtist);
                        String candidateAlbum = cursor.getString(indexAlbum);
                        int score = AlbumArtLoader.matchScore(hintTitle, hintArtist, candidateTitle, candidateArtist);
                        if (score > bestScore) {
                            bestScore = score;
                            long bestId = cursor.getLong(indexId);
                            long bestAlbumId = cursor.getLong(indexAlbumId);
                            trackDuration = cursor.getLong(indexDuration);
                            if (candidateTitle.toLowerCase(Locale.US).equals("<unknown>")) {
                                candidateTitle = "Unknown";
                            }
                            if (candidateArtist.toLowerCase(Locale.US).equals("<unknown>")) {
                                candidateArtist = "Unknown";
                            }
                            if (candidateAlbum.toLowerCase(Locale.US).equals("<unknown>")) {
                                candidateAlbum = "Unknown";
                            }
                            trackTitle = candidateTitle;
                            artistName = candidateArtist;
                            albumName = candidateAlbum;
                            // The winning row's _id and volume become the shared lastTrackId,
                            // which name-based callers copy into their result.
                            lastTrackId = new TrackScrobbler(bestId, usePhoneStorage);
                            albumId = bestAlbumId;
                            filePath = cursor.getString(indexData);
                        }
                    } while (cursor.moveToNext());

                    // Any row with a score of 0 or above counts as a match; a result only succeeds
                    // if some row scored at least 0.
                    if (bestScore > -1) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }


    /**
     * Resolves by id, returning at once when the cached id and title already match. Otherwise it
     * queries external storage first and the "phoneStorage" volume second. A null hint is treated
     * as "", which means no title filter.
     */
    private boolean lookupById(Context context, TrackScrobbler trackInfo, String hintTitle) {
        String effectiveHint = hintTitle == null ? "" : hintTitle;
        if (isCurrentTrack(trackInfo, effectiveHint)) {
            return true;
        }
        // lastTrackId is updated before the queries run, so it holds this id even when both
        // queries fail.
        lastTrackId = trackInfo;
        boolean result = queryByTitle(context, false, trackInfo, effectiveHint);
        if (!result && ConnectivityCheck.hasPhoneStorage(context)) {
            result = queryByTitle(context, true, trackInfo, effectiveHint);
        }
        return result;
    }

    /**
     * Resolves by title, artist and album, skipping the queries when all three equal the cached
     * values (ignoring case). Otherwise it tries external storage, then the "phoneStorage" volume.
     */
    private boolean lookupByName(Context context, String name, String artist, String album) {
        boolean result;
        if (matchesCurrent(name, artist, album)) {
            return true;
        }
        result = queryBestMatch(context, false, name, artist, album);
        if (!result) {
            if (ConnectivityCheck.hasPhoneStorage(context)) {
                result = queryBestMatch(context, true, name, artist, album);
            }
        }
        return result;
    }

    /**
     * Reads the "id" extra, turning a Long, Integer or Uri value into a TrackScrobbler; any other
     * type, or no value, gives TrackScrobbler.empty().
     */
    protected static TrackScrobbler trackIdFromIntent(Intent intent) {
        TrackScrobbler trackInfo = TrackScrobbler.empty();
        Object idValue = intent.getExtras().get("id");
        if (idValue != null) {
            if (idValue instanceof Long) {
                trackInfo = new TrackScrobbler((Long) idValue, false);
            } else if (idValue instanceof Integer) {
                trackInfo = new TrackScrobbler((Integer) idValue, false);
            } else if (idValue instanceof Uri) {
                trackInfo = new TrackScrobbler((Uri) idValue);
            }
        }
        return trackInfo;
    }

    /**
     * Finds a track by file path. It first tries an exact _data LIKE match; if that gives no valid
     * id, it searches for the file name anywhere in _data and accepts a row only when its parent
     * folder has the same name. Returns null unless some row supplied a valid id. For example,
     * "/a/Album/song.mp3" can match "/b/Album/song.mp3" but not "/b/Other/song.mp3".
     */
    public static TrackInfoWithIds lookupByPath(Context context, String path, boolean usePhoneStorage) throws JSONException {
        TrackInfoWithIds trackData = null;
        TrackScrobbler trackInfo = new TrackScrobbler(-1, false);
        Uri uri = usePhoneStorage ? MediaStore.Audio.Media.getContentUri("phoneStorage") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columns = new String[]{"title", "artist", "album", "_id", "duration", "album_id", "_data"};
        String selection = "_data LIKE " + android.database.DatabaseUtils.sqlEscapeString(path);

        Cursor cursor = null;
        synchronized (ContentDeleter.LOCK) {
            cursor = MediaStoreUtils.queryRowsWithArgs(uri, columns, selection, null, null);
        }
        String title = "";
        String artist = "";
        String album = "";
        long duration = 0;
        long albumId = -1;
        String filePath = path;
        if (cursor != null) {
            try {
                title = "Unknown";
                artist = "Unknown";
                album = "Unknown";
                // The id is reset to (-2, false) whenever a cursor exists, so only a row read
                // below can make it valid.
                trackInfo = new TrackScrobbler(-2, false);

                if (cursor.moveToFirst()) {
                    int indexTitle = cursor.getColumnIndex("title");
                    int indexArtist = cursor.getColumnIndex("artist");
                    int indexAlbum = cursor.getColumnIndex("album");
                    int indexAlbumId = cursor.getColumnIndex("album_id");
                    int indexDuration = cursor.getColumnIndex("duration");
                    int indexId = cursor.getColumnIndex("_id");
                    int indexData = cursor.getColumnIndex("_data");
                    // Every matching row overwrites the previous one, so the last row returned
                    // wins.
                    do {
                        title = cursor.getString(indexTitle);
                        artist = cursor.getString(indexArtist);
                        album = cursor.getString(indexAlbum);
                        long trackIdLong = cursor.getLong(indexId);
                        trackInfo = new TrackScrobbler(trackIdLong, usePhoneStorage);
                        duration = cursor.getLong(indexDuration);
                        albumId = cursor.getLong(indexAlbumId);
                        filePath = cursor.getString(indexData);
                    } while (cursor.moveToNext());
                } else {
                    duration = -1;
                    albumId = -1;
                }
            } finally {
                cursor.close();
            }
        }

        // fall back to a file name match inside a folder of the same name
        if (!trackInfo.isValid()) {
            File match = new File(filePath);
            String name = match.getName();

            // The file name gets % on both sides, so any _data value containing it is a candidate.
            selection = "_data LIKE " + android.database.DatabaseUtils.sqlEscapeString("%" + name + "%");
            Cursor cursor2 = null;
            synchronized (ContentDeleter.LOCK) {
                cursor2 = MediaStoreUtils.queryRowsWithArgs(uri, columns, selection, null, null);
            }
            if (cursor2 != null) {
                try {
                    title = "Unknown";
                    artist = "Unknown";
                    album = "Unknown";
                    trackInfo = new TrackScrobbler(-2, false);

                    if (cursor2.moveToFirst()) {
                        int indexTitle = cursor2.getColumnIndex("title");
                        int indexArtist = cursor2.getColumnIndex("artist");
                        int indexAlbum = cursor2.getColumnIndex("album");
                        int indexAlbumId = cursor2.getColumnIndex("album_id");
                        int indexDuration = cursor2.getColumnIndex("duration");
                        int indexId = cursor2.getColumnIndex("_id");
                        int indexData = cursor2.getColumnIndex("_data");
                        duration = -1;
                        albumId = -1;

                        do {
                            String candidatePath = cursor2.getString(indexData);
                            File checkFile = new File(candidatePath);

                            if (match.getParentFile().getName().equals(checkFile.getParentFile().getName())) {
                                title = cursor2.getString(indexTitle);
                                artist = cursor2.getString(indexArtist);
                                album = cursor2.getString(indexAlbum);
                                long trackIdLong = cursor2.getLong(indexId);
                                trackInfo = new TrackScrobbler(trackIdLong, usePhoneStorage);
                                duration = cursor2.getLong(indexDuration);
                                albumId = cursor2.getLong(indexAlbumId);
                                filePath = cursor2.getString(indexData);
                            }
                        } while (cursor2.moveToNext());
                    } else {
                        duration = -1;
                        albumId = -1;
                    }
                } finally {
                    cursor2.close();
                }
            }
        }

        // The "<unknown>" values from the store are replaced here, in both the exact-path and
        // folder-fallback cases.
        if (trackInfo.isValid()) {
            Locale enUs = Locale.ENGLISH;
            if (title.toLowerCase(enUs).equals("<unknown>")) {
                title = "Unknown";
            }
            if (artist.toLowerCase(enUs).equals("<unknown>")) {
                artist = "Unknown";
            }
            if (album.toLowerCase(enUs).equals("<unknown>")) {
                album = "Unknown";
            }

            trackData = new TrackInfoWithIds(title, artist);
            trackData.setAlbum(album);
            trackInfo.applyTo(trackData);

            trackData.setAlbumId(albumId);
            trackData.setMediaId(duration);
            // The path is the store's _data value when a row matched; otherwise it is the path
            // that was passed in.
            trackData.setPath(filePath);
        }
        return trackData;
    }

    /**
     * Entry point for the subclasses: a null context gives false, a valid id goes to lookupById,
     * and anything else goes to lookupByName. On true, the matched values are in the static fields
     * and must be read before the next resolve.
     */
    protected boolean resolveTrack(Context context, String hintTitle, String hintArtist, String hintAlbum, TrackScrobbler trackInfo, long timeout) {
        Thread.yield();
        if (context == null) {
            return false;
        }
        if (trackInfo.isValid()) {
            return lookupById(context, trackInfo, hintTitle);
        }
        return lookupByName(context, hintTitle, hintArtist, hintAlbum);
    }

    /**
     * Cache check for the id path; hintTitle must not be null, which lookupById ensures.
     */
    protected boolean isCurrentTrack(TrackScrobbler trackInfo, String hintTitle) {
        return trackInfo.equals(lastTrackId) && hintTitle.equals(trackTitle);
    }

    /**
     * Cache check for the name path; a null in any argument means no match.
     */
    protected boolean matchesCurrent(String name, String artist, String album) {
        return name != null && artist != null && album != null
                && name.equalsIgnoreCase(trackTitle)
                && artist.equalsIgnoreCase(artistName)
                && album.equalsIgnoreCase(albumName);
    }

    /**
     * Implementations return null when a broadcast should produce no scrobble.
     */
    public abstract TrackInfoWithIds buildScrobble(Context context, Intent intent) throws JSONException;
}
