/*
 * Refreshes MediaStore audio rows from MP4 tags, keeps genre membership in step, deletes songs and
 * playlists, and wraps inserts, updates and deletes in batched helpers that fall back to one-row
 * calls when a batch fails or the API level is 4 or lower. Most queries go through
 * queryRowsWithLimit, which returns null instead of throwing. Shared static state ties calls
 * together. The genre caches are rebuilt at the start of each updateSongMetadata pass.
 * pendingDeleteRequest and pendingAction carry work across a system dialog or an access request
 * until onActivityResult takes them with the matching request code.
 */
package app.mediastore;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.velvetec.DeviceCapabilities;
import app.velvetec.LogCategories;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import permissions.PermissionChecker;

import tags.CompilationMode;
import tags.Mp4TagReader;
import tags.TagField;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreUtils {
    public static final Object LOCK = new Object();

    /**
     * Set when a system delete request is started and taken, then cleared, by onActivityResult for
     * request code 2201. The deletion methods also clear it when they finish by themselves. While
     * it is non-null, deleteRows reports nothing on an exception.
     */
    private static PendingDeleteRequest pendingDeleteRequest = null;
    /**
     * Work to repeat once the user grants write access. It is stored before an access request with
     * code 2202, and runPendingAction takes it and clears it.
     */
    private static MediaStoreUtils.PendingAction pendingAction = null;
    /**
     * Platform API level parsed from the legacy string field, so "30" becomes 30.0. The batch
     * helpers compare it with 4.0 to decide whether to send one row at a time.
     */
    private final static Float sdkVersion;
    private final static CompilationMode compilationMode = CompilationMode.ArtistForAll;
    static {
        sdkVersion = Float.valueOf(Build.VERSION.SDK);
    }

    /**
     * Maps a genre name to that genre's members directory URI, so addToGenre can skip the lookup
     * by name. buildGenreCache rebuilds it and addToGenre adds to it.
     */
    private static Map<String, Uri> genreUris = new HashMap<>();
    /**
     * Maps each id read from a genre's members listing to the members URIs of every genre that
     * lists it. addToGenre reads it to find the genres a song already belongs to.
     */
    private static Map<Long, List<Uri>> genreUrisById = new HashMap<>();
    /**
     * Result of the genre_name column probe. It stays null until isGenreSupported first runs and
     * is not reset after that.
     */
    private static Boolean genreSupported = null;
    /**
     * Retry performed by runPendingAction. Kind 0 deletes uris, kind 2 deletes the playlist with
     * playlistId, and other kinds do nothing there.
     */
    private static class PendingAction {
        public Collection<Uri> uris;
        public long playlistId;
        int kind = 0;
        public PendingAction(int actionKind)  {
            kind = actionKind;
        }
    }
    /**
     * Holds what onActivityResult needs to report a system delete request. The activity is held
     * only weakly, so this static field does not stop it from being garbage collected.
     */
    private static class PendingDeleteRequest {
        WeakReference<Activity> activityRef;
        Collection<Uri> uris;
        ResultCallback resultCallback;
        public PendingDeleteRequest(Activity activity, Collection<Uri> uris, ResultCallback resultCallback) {
            this.activityRef = new WeakReference<>(activity);
            this.uris = uris;
            this.resultCallback = resultCallback;
        }
    }

    /**
     * Probes once whether the audio table accepts a genre_name column, by asking for that column
     * under a fixed selection. Any non-null cursor counts as support. The flag is set to false
     * before the probe. A null cursor, which queryRowsWithLimit returns on a missing permission or
     * a failed query, therefore leaves it false for the rest of the process.
     */
    public static boolean isGenreSupported() {
        if (genreSupported == null) {
            genreSupported = false;
            try {
                String[] GENRE_PROJECTION = new String[]{
                        "genre_name",
                };
                Cursor cursor = queryRowsWithArgs(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, GENRE_PROJECTION, "album_id= 0", null, null);
                if (cursor != null) {
                    try {
                        genreSupported = true;
                    } finally {
                        cursor.close();
                    }
                }
            } catch (SQLiteException ex) {
                genreSupported = false;
            }
        }
        return genreSupported;
    }

    /**
     * Columns addToGenre asks for when it looks up a genre by name. Only column 0, the id, is
     * read.
     */
    private static final String[] GENRE_PROJECTION = new String[]{
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME,
    };

    /**
     * Audio columns that updateSongMetadata reads. querySongs uses this set when genre_name is not
     * available.
     */
    private final static String[] SONG_PROJECTION = new String[]{MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM_KEY,
            MediaStore.Audio.Media.ALBUM,
    };

    /**
     * The same columns plus genre_name. querySongs uses this set once isGenreSupported has
     * returned true, so updateSongMetadata can read the genre straight from the audio row.
     */
    private final static String[] SONG_PROJECTION_WITH_GENRE = new String[]{MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM_KEY,
            MediaStore.Audio.Media.ALBUM,
            "genre_name",
    };


    /**
     * Limits querySongs to rows whose path ends in .m4a or .aac, the only formats the loop passes
     * to Mp4TagReader. SQLite's LIKE ignores ASCII case by default, which matches the lowercase
     * check in the loop.
     */
    private final static String SONG_SELECTION = "(" + MediaStore.Audio.Media.DATA + " like '%.m4a' or " +
            MediaStore.Audio.Media.DATA + " like '%.aac')";
    /**
     * Rereads MP4 tags for the songs under uri and writes them back to MediaStore. uri must be a
     * collection URI, because each row's id is appended to it to address the song. The genre cache
     * is rebuilt first so that addToGenre sees current memberships. Rows are queued and sent
     * through updateBatchCompat in groups of up to 300, and the genre cleanup runs only after the
     * cursor is closed. An exception that escapes is logged and ends the pass, so the cleanup is
     * skipped as well.
     */
    public static void updateSongMetadata(Uri uri, ResultCallback returnCallback) {
        try {
            buildGenreCache();
            List<ContentValues> songsToUpdate = new ArrayList<>();
            List<Uri> urisToUpdate = new ArrayList<>();
            boolean genreSupported = isGenreSupported();

            // querySongs returns null when storage permission is missing or the query fails. In
            // that case nothing is updated and no genre is cleaned up.
            Cursor cursor = querySongs(uri);
            if (cursor != null) {
                // Maps a genre name to the ids of the songs recorded in it. It is filled while
                // scanning, before any tags are written.
                HashMap<String, List<Long>> genreCleanups = new HashMap<>();
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));


                            // first, check genre
                            if (genreSupported) {
                                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                                String genre = cursor.getString(cursor.getColumnIndex("genre_name"));
                                // Songs whose genre equals their album name, or is the literal
                                // <unknown>, are recorded here. After the pass, deleteEmptyGenre
                                // removes such a genre only if these songs are all of its members.
                                if (genre != null && (album.equals(genre) || genre.equals("<unknown>"))) {
                                    // remember the song so the genre can be removed once it is empty
                                    List<Long> audioIds = null;
                                    if (genreCleanups.containsKey(genre)) {
                                        audioIds = genreCleanups.get(genre);
                                    }
                                    if (audioIds == null) {
                                        audioIds = new ArrayList<>();
                                        genreCleanups.put(genre, audioIds);
                                    }
                                    audioIds.add(id);
                                }
                            }

                            // now try a metadata update
                            Map<TagField, Object> map = null;
                            // Lowercasing lets a path such as Song.M4A through. Any other path
                            // leaves map null, and the row gets no update.
                            if (filePath.toLowerCase().endsWith(".m4a") || filePath.toLowerCase().endsWith(".aac"))
                                map = Mp4TagReader.readTags(filePath);

                            // A null or empty tag map skips the row. Such a row does not trigger a
                            // flush even when it is the last one, which the check after the loop
                            // covers.
                            if (map != null && map.size() > 0) {
                                // we've got a tag
                                boolean isCompilation = Boolean.TRUE.equals(map.get(TagField.Compilation));

                                // compilationMode is fixed at ArtistForAll, so the default branch
                                // is taken. isCompilation becomes false and the AlbumArtist tag
                                // does not replace the artist below.
                                switch (compilationMode) {
                                    case AlbumArtistForAll:
                                        isCompilation = true;
                                        break;
                                    case AlbumArtistForCompilations:
                                        break;
                                    default:
                                        isCompilation = false;
                                        break;
                                }

                                ContentValues contentValues = new ContentValues();

                                if (map.containsKey(TagField.Album)) {
                                    contentValues.put(MediaStore.Audio.Media.ALBUM, (String) map.get(TagField.Album));
                                }
                                if (map.containsKey(TagField.Artist)) {
                                    contentValues.put(MediaStore.Audio.Media.ARTIST, (String) map.get(TagField.Artist));
                                }
                                if (map.containsKey(TagField.AlbumArtist) && isCompilation) {
                                    // use album artist instead of regular artist
                                    contentValues.put(MediaStore.Audio.Media.ARTIST, (String) map.get(TagField.AlbumArtist));
                                }
                                if (map.containsKey(TagField.Year)) {
                                    contentValues.put(MediaStore.Audio.Media.YEAR, (Integer) map.get(TagField.Year));
                                }
                                if (map.containsKey(TagField.Title)) {
                                    // The title tag is written to both DISPLAY_NAME and TITLE.
                                    contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, (String)map.get(TagField.Title));
                                    contentValues.put(MediaStore.Audio.Media.TITLE, (String)map.get(TagField.Title));
                                }
                                // TRACK holds disk*1000+track, with each part taken modulo 1000.
                                // Track 5 on disk 2 gives 2005, and track 1234 with no disk tag
                                // gives 234.
                                int trackDisk = -1;
                                if (map.containsKey(TagField.Track)) {
                                    trackDisk = ((Integer) map.get(TagField.Track)) % 1000;
                                }
                                if (map.containsKey(TagField.Disk)) {
                                    trackDisk = trackDisk + (((Integer) map.get(TagField.Disk)) % 1000 * 1000);
                                }
                                // A result of zero or less writes no TRACK value. Examples are
                                // track 0 with no disk tag, or neither tag present, which leaves
                                // -1.
                                if (trackDisk > 0) {
                                    contentValues.put(MediaStore.Audio.Media.TRACK, Integer.toString(trackDisk));
                                }
                                // When the audio row has a genre_name column, the genre is written
                                // with the other values. Otherwise addToGenre handles it below
                                // through the genre tables.
                                if (map.containsKey(TagField.Genre) && genreSupported) {
                                    contentValues.put("genre_name", (String)map.get(TagField.Genre));
                                }

                                // Rows without an artist value are not queued, even when other
                                // tags were found. DATA is put back so the update carries the
                                // current path.
                                if (contentValues.size() > 0 && contentValues.containsKey(MediaStore.Audio.Media.ARTIST)) {
                                    contentValues.put(MediaStore.Audio.Media.DATA, filePath);

                                    Uri audioUri = ContentUris.withAppendedId(uri, id);
                                    songsToUpdate.add(contentValues);
                                    urisToUpdate.add(audioUri);

                                    // Without a genre_name column, membership is kept in the genre
                                    // tables instead. Failures here are ignored so they do not
                                    // stop the metadata update.
                                    if (!genreSupported && map.containsKey(TagField.Genre)) {
                                        try {
                                            addToGenre(id, (String) map.get(TagField.Genre), returnCallback);
                                        } catch (Exception ex) {
                                        }
                                    }

                                    // Sends the queue once it holds 300 rows, or when this row is
                                    // the cursor's last. Both lists are cleared together so that
                                    // URIs and values stay paired by index.
                                    if (songsToUpdate.size() >= 300 || cursor.isLast()) {
                                        updateBatchCompat(urisToUpdate, songsToUpdate);
                                        songsToUpdate.clear();
                                        urisToUpdate.clear();
                                    }
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    // Sends what is still queued when the last row was skipped for having no tags
                    // or no artist.
                    if (songsToUpdate.size() > 0) {
                        updateBatchCompat(urisToUpdate, songsToUpdate);
                    }
                } finally {
                    cursor.close();
                }

                // Runs only after every update of this pass has been sent. Each genre is checked
                // on its own, and the deletions run asynchronously.
                if (genreCleanups.size() > 0) {
                    for (String genre : genreCleanups.keySet()) {
                        deleteEmptyGenre(genre, genreCleanups.get(genre), returnCallback);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Makes song id a member of the named genre and of no other genre. The members URI comes from
     * genreUris, otherwise from a lookup by name, otherwise from inserting a new genre row, and is
     * then cached by name. A null or empty genre does nothing.
     */
    private static void addToGenre(long id, String genre, ResultCallback returnCallback) throws RemoteException {
        ContentValues contentValues = new ContentValues();
        if (genre != null && genre.length() > 0) {
            Uri genreUri = genreUris.get(genre);
            if (genreUri == null) {
                Cursor cursor = null;
                try {
                    Uri genreBaseUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                    cursor = queryRowsWithArgs(genreBaseUri, GENRE_PROJECTION, MediaStore.Audio.Genres.NAME + "=?", new String[]{genre}, null);
                    // For an existing genre, the first row's id is appended to the genres
                    // collection URI. For example, id 12 gives that URI with /12 appended, and the
                    // members directory is added below.
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToNext();
                        genreUri = ContentUris.withAppendedId(genreBaseUri, cursor.getLong(0));
                    } else {
                        contentValues.clear();
                        contentValues.put(MediaStore.Audio.Genres.NAME, genre);
                        // insertRow returns null on failure. The genre is then neither cached nor
                        // given a member.
                        genreUri = insertRow(genreBaseUri, contentValues);
                    }
                    if (genreUri != null) {
                        genreUri = Uri.withAppendedPath(genreUri, MediaStore.Audio.Genres.Members.CONTENT_DIRECTORY);
                        genreUris.put(genre, genreUri);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            if (genreUri != null) {
                boolean insertIt = true;
                try {
                    // Relies on the memberships that buildGenreCache recorded. Every other genre
                    // that lists this song gets an asynchronous delete with selection audio_id =
                    // id. If the target genre already lists the song, no insert is made. The
                    // deletes run on ThreadRunner and may finish after the insert below.
                    if (genreUrisById.containsKey(id)) {
                        List<Uri> genreUriList = genreUrisById.get(id);

                        for (Uri existingGenreUri : genreUriList) {
                            if (!existingGenreUri.equals(genreUri)) {
                                Thread.yield();
                                deleteRowAsync(existingGenreUri, "audio_id = " + id, returnCallback);
                            } else {
                                insertIt = false;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }

                // Adds the song to the genre as a members row whose AUDIO_ID is the song id.
                if (insertIt) {
                    contentValues.clear();
                    contentValues.put(MediaStore.Audio.Genres.Members.AUDIO_ID, id);
                    insertRow(genreUri, contentValues);
                }
            }
        }
    }

    /**
     * Deletes the genre row with this name when its member count equals the number of songs
     * collected for it in ids. For example, a genre with 3 members and 3 collected songs is
     * deleted, and one with 4 members is kept. The name goes into the SQL as a literal through
     * DatabaseUtils.sqlEscapeString, which quotes it and doubles any embedded quotes.
     */
    private static void deleteEmptyGenre(String genre, List<Long> ids, ResultCallback returnCallback) {
        final String[] projection = new String[]{MediaStore.Audio.Genres._ID};
        Uri genreBaseUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

        Cursor cursor = queryRowsWithArgs(genreBaseUri, projection, MediaStore.Audio.Genres.NAME +
                " = " + DatabaseUtils.sqlEscapeString(genre), null, null);
        // -1 marks that no genre has this name. Nothing is then counted or deleted.
        Long id = (long) -1;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        if (id != -1) {
            // now need to get count of items in this genre
            int totalCount = -1;

            Uri singleUri = ContentUris.withAppendedId(genreBaseUri, id);
            Uri membersUri = Uri.withAppendedPath(singleUri, MediaStore.Audio.Genres.Members.CONTENT_DIRECTORY);
            cursor = queryRowsWithArgs(membersUri, new String[]{"*"}, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        totalCount = cursor.getCount();
                    }
                } finally {
                    cursor.close();
                }
            }

            // The delete runs on ThreadRunner and reports to returnCallback. It selects by name
            // again rather than by the id found above.
            if (totalCount > 0 && totalCount == ids.size()) {
                deleteRowAsync(genreBaseUri, MediaStore.Audio.Genres.NAME + " = " + DatabaseUtils.sqlEscapeString(genre), returnCallback);
            }
        }

    }

    /**
     * Replaces both genre caches with new maps and fills them from MediaStore. For each genre, its
     * members URI on the "external" volume is stored under its name. Every id in that genre's
     * member listing is then mapped to the genres that list it, with no duplicate URI per id. The
     * cost is one query for the genre list plus one per genre. If the genre query fails, both
     * caches stay empty.
     */
    private static void buildGenreCache() {
        genreUris = new HashMap<>();
        genreUrisById = new HashMap<>();
        String[] connectionProj = new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        Cursor cursor = queryRowsWithArgs(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, connectionProj,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    // Names that are null, unknown or blank all get the same placeholder key, so
                    // only the last such genre stays in genreUris.
                    String genre = MediaStoreUtils.getStringOrDefault(cursor, 1);
                    Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
                    genreUris.put(genre, uri);

                    Cursor ccursor = queryRowsWithArgs(uri, new String[]{MediaStore.Audio.Genres.Members._ID},
                            null, null, null);

                    if (ccursor != null) {
                        if (ccursor.moveToFirst()) {
                            do {
                                Long cid = ccursor.getLong(0);
                                if (genreUrisById.containsKey(cid)) {
                                    List<Uri> uris = genreUrisById.get(cid);
                                    if (!uris.contains(uri)) {
                                        uris.add(uri);
                                    }
                                } else {
                                    List<Uri> uris = new ArrayList<>();
                                    uris.add(uri);
                                    genreUrisById.put(cid, uris);
                                }
                            } while (ccursor.moveToNext());
                        }
                        ccursor.close();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Deletes the given media URIs. The outcome normally goes to resultCallback, with false for a
     * null or finishing activity or an empty collection. Two paths return early and report later
     * through onActivityResult: the system delete request on Android 11 or later, and a
     * write-access request. Otherwise the ids are taken from the URIs and looked up in one query.
     * Each row is then deleted through a document URI when a volume name column exists, or else by
     * file path.
     */
    public static void deleteMediaFiles(Activity activity, Collection uris, ResultCallback resultCallback) {
        try {
            if (activity != null && !activity.isFinishing()) {
                if (uris.size() > 0) {
                    if (DeviceCapabilities.isAndroid11OrLater()) {
                        LogCategories.log("Android 11");
                        // The system shows its own confirmation, and the outcome comes back with
                        // request code 2201, which onActivityResult passes to resultCallback.
                        PendingIntent pendingIntent = MediaStore.createDeleteRequest(activity.getContentResolver(), uris);
                        pendingDeleteRequest = new PendingDeleteRequest(activity, uris, resultCallback);
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 2201,
                            null, 0, 0, 0, null);
                        return;
                    } else {
                        int deleted = 0;
                        File oneFile = null;
                        String albumArtPath = null;
                        ArrayList<Long> ids = new ArrayList<>(uris.size());
                        Uri mediaUri = null;
                        for (Iterator i = uris.iterator(); i.hasNext(); ) {
                            Uri uri = (Uri) i.next();
                            // Every URI is taken to share the base of the first one, mediaUri.
                            // Each id is parsed from the last path segment of its URI.
                            if (mediaUri == null) {
                                mediaUri = ActivityResults.getContentBaseUri(uri);
                            }
                            long id = ContentUris.parseId(uri);
                            ids.add(id);
                        }

                        String proj[] = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
                        if (DeviceCapabilities.hasVolumeNameColumn()) {
                            proj = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.VOLUME_NAME};
                        }

                        // For ids 5, 9 and 12 this builds "_id IN (5,9,12)", and for a single id 7
                        // it builds "_id = 7". The same string is used again for the final row
                        // delete.
                        StringBuilder selectionBuilder = new StringBuilder();
                        if (ids.size() != 1) {
                            selectionBuilder.append(MediaStore.Audio.Media._ID + " IN (");
                            for (int i = 0; i < ids.size(); i++) {
                                selectionBuilder.append(ids.get(i));
                                if (i < ids.size() - 1) {
                                    selectionBuilder.append(",");
                                }
                            }
                            selectionBuilder.append(")");
                        } else {
                            selectionBuilder.append(MediaStore.Audio.Media._ID);
                            selectionBuilder.append(" = ");
                            selectionBuilder.append(ids.get(0));
                        }

                        Cursor cursor = activity.getContentResolver().query(mediaUri, proj, selectionBuilder.toString(), null, null);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    boolean doUriDelete = true;
                                    LogCategories.log("found songs");
                                    // With a volume name column, each row is deleted as a document
                                    // derived from its content URI, and each success also removes
                                    // that id from PlaylistSongs. If a document URI cannot be
                                    // built, the loop stops and the path-based branch runs on
                                    // every row from the first.
                                    if (DeviceCapabilities.hasVolumeNameColumn()) {
                                        doUriDelete = false;
                                        do {
                                            long id = cursor.getLong(0);
                                            // Column 2 in this projection is VOLUME_NAME. The
                                            // value is later passed to requestWriteAccess.
                                            albumArtPath = cursor.getString(2);
                                            // For example, mediaUri .../audio/media with id 42
                                            // gives .../audio/media/42.
                                            Uri contentUri = Uri.withAppendedPath(mediaUri, "" + id);
                                            Uri documentUri;
                                            try {
                                                documentUri = MediaStore.getDocumentUri(ResourceStrings.app, contentUri);
                                                LogCategories.log("got document id = " + documentUri);
                                            } catch (java.lang.Throwable ex) {
                                                Logger.logException(ex);
                                                LogCategories.log("failed to create document id");
                                                doUriDelete = true;
                                                break;
                                            }

                                            if (DocumentsContract.deleteDocument(activity.getContentResolver(), documentUri)) {
                                                LogCategories.log("deleted using document");

                                                ArrayList<Long> idsForIndex = new ArrayList<Long>();
                                                idsForIndex.add(id);
                                                PlaylistSongs.deleteSongs(idsForIndex);
                                                deleted = deleted + 1;
                                            } else {
                                                LogCategories.log("failed document delete");
                                            }
                                        } while (cursor.moveToNext());
                                    }

                                    // In path-based deletion, a file that no longer exists counts
                                    // as deleted. A file that exists but cannot be deleted raises
                                    // SecurityException, which leads into the write-access
                                    // recovery below.
                                    if (doUriDelete) {
                                        LogCategories.log("trying old way");
                                        if (cursor.moveToFirst()) {
                                            do {
                                                String fileLocation = cursor.getString(1);
                                                LogCategories.log("path = " + fileLocation);
                                                try {
                                                    oneFile = new File(fileLocation);
                                                    if (oneFile.exists() && !oneFile.delete()) {
                                                        LogCategories.log("Failed to delete file " + fileLocation);
                                                        throw new SecurityException("Unable to delete file, try with permission");
                                                    }
                                                    deleted = deleted + 1;
                                                } catch (SecurityException exception) {
                                                    LogCategories.log("got security exception");
                                                    boolean wasDeleted = false;
                                                    // When write access can be requested, the delete is
                                                    // tried again. It goes through a document URI where
                                                    // those are supported, otherwise through
                                                    // FileUtils.delete on the same file.
                                                    if (DeviceCapabilities.canRequestWriteAccess()) {
                                                        long id = cursor.getLong(0);
                                                        Uri contentUri = Uri.withAppendedPath(mediaUri, "" + id);
                                                        LogCategories.log("song uri = " + contentUri);
                                                        Uri documentUri = null;
                                                        try {
                                                            if (DeviceCapabilities.supportsDocumentUri()) {
                                                                documentUri = MediaStore.getDocumentUri(ResourceStrings.app, contentUri);
                                                                LogCategories.log("document created");
                                                            } else {
                                                                wasDeleted = FileUtils.delete(oneFile);
                                                            }
                                                        } catch (java.lang.Throwable ex) {
                                                            Logger.logException(ex);
                                                            if (fileLocation != null && fileLocation.startsWith("/system/")) {
                                                                // stop at files under /system/
                                                                break;
                                                            }
                                                            // This SecurityException, like the rethrow below
                                                            // when nothing was deleted, is thrown from inside a
                                                            // catch block. It therefore skips the sibling
                                                            // handlers, leaves the row loop and reaches the
                                                            // outer SecurityException handler, which requests
                                                            // write access.
                                                            if (ex instanceof SecurityException) {
                                                                throw (SecurityException) ex;
                                                            }
                                                        }

                                                        if (!wasDeleted && documentUri != null) {
                                                            wasDeleted = DocumentsContract.deleteDocument(activity.getContentResolver(), documentUri);
                                                            LogCategories.log("wasDeleted = " + wasDeleted);
                                                            if (wasDeleted) {
                                                                ArrayList<Long> idsForIndex = new ArrayList<Long>();
                                                                idsForIndex.add(id);
                                                                PlaylistSongs.deleteSongs(idsForIndex);
                                                            }
                                                        }
                                                    }

                                                    if (wasDeleted) {
                                                        deleted = deleted + 1;
                                                    } else {
                                                        throw exception;
                                                    }
                                                } catch (Exception ex) {
                                                    // together with the loop condition this skips the following row
                                                    cursor.moveToNext();
                                                }
                                            } while (cursor.moveToNext());
                                        }

                                        // Only on the path-based branch are the media rows
                                        // themselves deleted, using the combined selection. All
                                        // ids, not only the deleted ones, are then removed from
                                        // PlaylistSongs.
                                        if (deleted > 0) {
                                            activity.getContentResolver().delete(mediaUri, selectionBuilder.toString(), null);
                                            PlaylistSongs.deleteSongs(ids);
                                        }
                                    } else {
                                        // Reached after the document branch whether or not any
                                        // document delete succeeded. The count in deleted decides
                                        // the result.
                                        LogCategories.log("Failed to delete");
                                    }
                                }
                            } catch (SecurityException exception) {
                                Logger.logException(exception);
                                // ask the user for write access and retry afterwards
                                if (DeviceCapabilities.canRequestWriteAccess()) {
                                    PendingAction pendingAction = new PendingAction(0);
                                    pendingAction.uris = uris;
                                    MediaStoreUtils.pendingAction = pendingAction;
                                    ActivityResults.requestWriteAccess(activity, oneFile, albumArtPath, 2202);
                                    return;
                                }
                            } catch (FileNotFoundException exception) {
                                Logger.logException(exception);
                            } finally {
                                cursor.close();
                            }
                        }

                        // Clearing this means that later exceptions in deleteRows report false
                        // again.
                        pendingDeleteRequest = null;
                        if (deleted > 0) {
                            activity.getContentResolver().notifyChange(Uri.parse("content://media"), null);
                            resultCallback.onResult(true);
                            return;
                        }
                    }

                }
            }
            resultCallback.onResult(false);
        } catch (Exception ex) {
            Logger.logException(ex);
            pendingDeleteRequest = null;
            resultCallback.onResult(false);
        }
    }

    /**
     * Hands the deletion to ThreadRunner.submit as a CollectionTask. runPendingAction uses it for
     * the retry after write access is granted.
     */
    public static void deleteUrisAsync(Activity activity, Collection<Uri> uris, ResultCallback resultCallback) {
        ThreadRunner.submit(new CollectionTask(activity, uris, resultCallback));
    }

    public static void deletePlaylistAsync(Activity activity, long id, boolean fromPermissionRequest, ResultCallback resultCallback) {
        // An id of -1 means there is no playlist. It reports true at once, on the calling thread,
        // and schedules nothing.
        if (id == -1) {
            if (resultCallback != null) {
                resultCallback.onResult(true);
            }
            return;
        }

        ThreadRunner.submit(new ActivityTask(activity, fromPermissionRequest, id, resultCallback));
    }


    /**
     * Deletes a playlist by one of two paths. On Android 11 or later with delete requests enabled,
     * fromPermissionRequest starts the system delete request, whose result arrives with code 2201;
     * otherwise only the playlist row is deleted. On the other path, the file named in DATA is
     * deleted first, then a .plb file beside an m3u, then the row. That path succeeds if either
     * the row or the file is gone.
     */
    public static void deletePlaylist(Activity activity, boolean fromPermissionRequest, long id, ResultCallback resultCallback) {
        try {
            if (activity != null && !activity.isFinishing()) {
                if (DeviceCapabilities.isAndroid11OrLater() && ResourceStrings.app.useDeleteRequests()) {
                    if (fromPermissionRequest) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
                        List<Uri> list = new ArrayList<>(1);
                        list.add(uri);
                        PendingIntent pendingIntent = MediaStore.createDeleteRequest(activity.getContentResolver(), list);
                        pendingDeleteRequest = new PendingDeleteRequest(activity, list, resultCallback);
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 2201, null, 0, 0, 0, null);
                        return;
                    }

                    // only the playlist row is removed here
                    int deleted = 0;
                    try {
                        Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
                        // A security or state error leaves deleted at 0, so the result is false.
                        deleted = ResourceStrings.app.getContentResolver().delete(deleteUri, null, null);
                    } catch (SecurityException | IllegalStateException exception) {
                    }

                    pendingDeleteRequest = null;
                    if (deleted > 0) {
                        activity.getContentResolver().notifyChange(Uri.parse("content://media"), null);
                        if (resultCallback != null) {
                            resultCallback.onResult(true);
                        }
                        return;
                    }
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                    return;
                }

                boolean fileWasDeleted = false;

                File file = null;
                Cursor cursor = null;
                String[] columns = new String[] { MediaStore.Audio.Playlists.DATA };
                final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
                cursor = ResourceStrings.app.getContentResolver().query(uri, columns, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            String path = cursor.getString(0);
                            // A null or empty path leaves file null, which counts as deleted
                            // below.
                            if (path != null && path.length() > 0) {
                                file = new File(path);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                if (file != null) {
                    try {
                        fileWasDeleted = FileUtils.delete(file);
                        if (fileWasDeleted) {
                            // delete extra file
                            String fileName = file.getAbsolutePath();
                            // For example, /sdcard/Music/Mix.m3u gives /sdcard/Music/Mix.plb. When
                            // that file exists, the result of deleting it replaces fileWasDeleted.
                            if (fileName.toLowerCase(Locale.US).endsWith("m3u")) {
                                fileName = fileName.replaceAll(".[Mm]3[Uu]", ".plb");
                            }
                            File tempFile = new File(fileName);
                            if (FileUtils.exists(tempFile)) {
                                fileWasDeleted = FileUtils.delete(tempFile);
                            }
                        }
                    } catch (SecurityException | IllegalStateException exception) {
                        fileWasDeleted = false;
                    } catch (Exception exception) {
                        // A file that cannot be found counts as deleted. Any other exception
                        // reaches the outer handler, which reports false.
                        if (exception instanceof FileNotFoundException) {
                            fileWasDeleted = true;
                        } else {
                            throw exception;
                        }
                    }
                } else {
                    // no file to delete, say we deleted it
                    fileWasDeleted = true;
                }

                // Only a call with fromPermissionRequest turns a failed file delete into an access
                // request, stored as a kind 2 action. The retry from runPendingAction passes
                // false, so it goes on to the row delete instead of asking again.
                if (fromPermissionRequest) {
                    if (!fileWasDeleted) {
                        // try to delete the file
                        if (DeviceCapabilities.canRequestWriteAccess()) {
                            PendingAction pendingAction = new PendingAction(2);
                            pendingAction.playlistId = id;
                            MediaStoreUtils.pendingAction = pendingAction;
                            ActivityResults.requestWriteAccess(activity, file, null, 2202);
                            return;
                        }
                    }
                }

                int deleted = 0;
                try {
                    // try to delete the URI
                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
                    deleted = ResourceStrings.app.getContentResolver().delete(deleteUri, null, null);
                } catch (SecurityException | IllegalStateException exception) {
                }

                pendingDeleteRequest = null;
                // Reports true when either the row or the file was removed. For example, a file
                // already gone with 0 rows deleted still counts as success.
                if (deleted <= 0 && !fileWasDeleted) {
                    resultCallback.onResult(false);
                    return;
                } else {
                    activity.getContentResolver().notifyChange(Uri.parse("content://media"), null);
                    resultCallback.onResult(true);
                    return;
                }
            }

            resultCallback.onResult(false);
        } catch (Exception ex) {
            Logger.logException(ex);
            pendingDeleteRequest = null;
            resultCallback.onResult(false);
        }
    }

    /**
     * Runs a synchronous delete and reports true only when at least one row matched. On an
     * exception, false is reported only while no system delete request is pending; otherwise the
     * callback is not called.
     */
    public static void deleteRows(Uri itemUri, String selection, ResultCallback resultCallback) {
        try {
            int count = ResourceStrings.app.getContentResolver().delete(itemUri, selection, null);

            if (resultCallback != null) {
                resultCallback.onResult(count > 0);
            }
        } catch (Exception ex) {
            if (pendingDeleteRequest == null) {
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
            }
        }
    }

    public static void deleteWhere(Uri itemUri, String selection, ResultCallback resultCallback) {
        deleteRows(itemUri, selection, resultCallback);
    }

    /**
     * Each selection becomes its own delete, grouped into batches by deleteBatchCompat.
     */
    public static void deleteWhereAny(Uri itemUri, List<String> selections, ResultCallback resultCallback) {
        deleteBatchCompat(itemUri, selections, resultCallback);
    }

    public static void deleteRowAsync(Uri uri, String selection, ResultCallback resultCallback) {
        // Runs deleteRows on ThreadRunner through UriTask. Callers such as addToGenre and
        // batchDelete do not wait for it.
        ThreadRunner.execute(new UriTask(uri, selection, resultCallback));
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Returns the new row's URI, or null when the provider returns null or any exception is
     * thrown.
     */
    public static Uri insertRow(Uri itemUri, ContentValues contentValues) {
        try {
            return ResourceStrings.app.getContentResolver().insert(itemUri, contentValues);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Returns the number of rows changed, or -1 when the update threw, so an error can be told
     * apart from a match on no rows.
     */
    public static int updateRow(Uri uri, ContentValues contentValues, String selection) {
        try {
            return ResourceStrings.app.getContentResolver().update(uri, contentValues, selection, null);
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Sends the selections as delete operations through applyBatch on the MediaStore authority, in
     * groups of 10. For example, 23 selections make the groups 0–9, 10–19 and 20–22. Null
     * selections are left out of their group. The first group that fails stops the loop.
     */
    private static void batchDelete(Uri itemUri, List<String> selections, ResultCallback resultCallback) {
        try {
            ContentProviderResult[] programming = null;
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            final int batchSize = 10;
            int size = selections.size();
            int loops = 0;
            while (loops * batchSize < size) {
                ops.clear();
                for (int i = 0; i < batchSize; i++) {
                    if (i + (loops * batchSize) < size) {
                        int index = i + (loops * batchSize);
                        String selection = selections.get(index);
                        if (selection != null) {
                            ops.add(ContentProviderOperation.newDelete(itemUri)
                                .withSelection(selection, null)
                                .build());
                        }
                    } else {
                        break;
                    }
                }

                try {
                    programming = ResourceStrings.app.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
                    // Pauses 1 ms before the next group is built.
                    Thread.sleep(1);

                    if (programming == null) {
                        break;
                    }
                } catch (Exception ex) {
                    programming = null;
                    Logger.logException(ex);
                    break;
                }
                loops++;
            }

            // A failed group stops the loop, so ops and programming hold that group, or the last
            // one when all succeeded. The fallback sends every selection again one by one.
            if (programming == null || programming.length != ops.size()) {
                // didn't work; do one at a time
                for (String selection: selections) {
                    // Each selection gets its own asynchronous delete and its own resultCallback
                    // call. When every batch succeeds, resultCallback is never called from this
                    // method.
                    if (selection != null) {
                        deleteRowAsync(itemUri, selection, resultCallback);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public static void deleteBatchCompat(Uri itemUri, List<String> selections, ResultCallback resultCallback) {
        try {
            // On API level 4 or lower, each selection, including a null one, goes straight to
            // deleteRowAsync. Otherwise batchDelete groups them.
            if (sdkVersion <= 4.0f) {
                // do one at a time;
                for (String selection: selections) {
                    deleteRowAsync(itemUri, selection, resultCallback);
                }
            } else {
                batchDelete(itemUri, selections, resultCallback);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Works like batchDelete, pairing selections and contentValues by index. A group also counts
     * as failed when fewer results come back than operations were sent. Any failure reruns every
     * update one at a time through updateEachWithSelection, including the groups already applied.
     */
    private static void batchUpdate(Uri itemUri, List<String> selections, List<ContentValues> contentValues) {
        try {
            ContentProviderResult[] programming = null;
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            final int batchSize = 10;
            int size = selections.size();
            int loops = 0;
            while (loops * batchSize < size) {
                ops.clear();
                for (int i = 0; i < batchSize; i++) {
                    if (i + (loops * batchSize) < size) {
                        int index = i + (loops * batchSize);
                        ContentValues cv = contentValues.get(index);
                        String selection = selections.get(index);
                        if (selection != null) {
                            ops.add(ContentProviderOperation.newUpdate(itemUri)
                                .withValues(cv)
                                .withSelection(selection, null)
                                .build());
                        }
                    } else {
                        break;
                    }
                }

                try {
                    // actually update
                    programming = ResourceStrings.app.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
                    Thread.sleep(1);

                    if (programming == null) {
                        break;
                    }

                    if (programming.length != ops.size()) {
                        programming = null;
                        break;
                    }
                } catch (Exception ex) {
                    programming = null;
                    Logger.logException(ex);
                    break;
                }
                loops++;
            }

            if (programming == null || programming.length != ops.size()) {
                // didn't work; do one at a time
                updateEachWithSelection(itemUri, contentValues, selections);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Applies each URI with the values at the same index, in groups of 10, and returns false at
     * the first group that fails. It returns true when every group goes through, including when
     * the list is empty. Groups already applied stay applied, and updateBatchCompat then repeats
     * the whole list one row at a time. Null URIs are left out.
     */
    private static boolean batchUpdateUris(List<Uri> uris, List<ContentValues> contentValues) {
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            final int batchSize = 10;
            int size = uris.size();
            int loops = 0;
            while (loops * batchSize < size) {
                ops.clear();
                for (int i = 0; i < batchSize; i++) {
                    if (i + (loops * batchSize) < size) {
                        int index = i + (loops * batchSize);
                        Uri uri = uris.get(index);
                        ContentValues cv = contentValues.get(index);
                        if (uri != null) {
                            ops.add(ContentProviderOperation.newUpdate(uri)
                                .withValues(cv)
                                .build());
                        }
                    } else {
                        break;
                    }
                }

                try {
                    // actually update
                    ContentProviderResult[] programming = ResourceStrings.app.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
                    Thread.sleep(1);

                    if (programming == null) {
                        return false;
                    }
                    if (programming.length != ops.size()) {
                        return false;
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                    return false;
                }
                loops++;
            }
            return true;
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return false;
    }

    /**
     * Pairs values and selections by position, so selections must be at least as long as
     * contentValues.
     */
    private static void updateEachWithSelection(Uri itemUri, List<ContentValues> contentValues, List<String> selections) {
        int i = 0;
        for (ContentValues cv : contentValues) {
            updateRow(itemUri, cv, selections.get(i));
            i++;
        }
    }

    /**
     * Skips null URIs and null values while keeping the indices aligned. updateRow swallows the
     * errors of each single update.
     */
    private static void updateEachUri(List<Uri> uris, List<ContentValues> contentValues) {
        int i = 0;
        for (Uri uri : uris) {
            if (uri != null) {
                ContentValues cv = contentValues.get(i);
                if (cv != null) {
                    updateRow(uri, cv, null);
                }
            }
            i++;
        }
    }

    /**
     * Used by updateSongMetadata. The two lists must be the same length and are paired by index.
     */
    public static void updateBatchCompat(List<Uri> uris, List<ContentValues> contentValues) {
        try {
            if (sdkVersion <= 4.0f) {
                // do one at a time;
                updateEachUri(uris, contentValues);
            } else {
                // great, we can batch update
                if (!batchUpdateUris(uris, contentValues)) {
                    updateEachUri(uris, contentValues);
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Selection-based counterpart of updateBatchCompat, with the same API level test and the same
     * fallback.
     */
    public static void updateBatch(Context context, Uri itemUri, List<ContentValues> contentValues, List<String> selections) {
        try {
            if (sdkVersion <= 4.0f) {
                // do one at a time;
                updateEachWithSelection(itemUri, contentValues, selections);
            } else {
                batchUpdate(itemUri, selections, contentValues);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    private static Cursor querySongs(Uri itemUri) {
        // The projection follows the genre probe, so the cursor has a genre_name column only when
        // isGenreSupported is true, and updateSongMetadata reads it only then.
        return queryRowsWithArgs(itemUri, isGenreSupported() ? SONG_PROJECTION_WITH_GENRE : SONG_PROJECTION,
                SONG_SELECTION, null, null);
    }

    public static Cursor queryRows(Uri itemUri, String[] projection, String selection) {
        return queryRowsWithLimit(itemUri, projection, selection, null, null, 0);
    }

    public static Cursor queryRowsWithArgs(Uri itemUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryRowsWithLimit(itemUri, projection, selection, selectionArgs, sortOrder, 0);
    }

    /**
     * Returns null instead of throwing in three cases: storage permission is needed but
     * WRITE_EXTERNAL_STORAGE is not granted, there is no resolver, or the query throws, which is
     * logged. A positive limit is appended as a query parameter, so limit 50 adds limit=50; zero
     * or less adds nothing. Callers own the returned cursor and must close it.
     */
    public static Cursor queryRowsWithLimit(Uri itemUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int limit) {
        if (DeviceCapabilities.needsStoragePermission()) {
            PermissionChecker permissionChecker = PermissionChecker.INSTANCE;
            if (!permissionChecker.hasPermission(ResourceStrings.app, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return null;
            }
        }

        try {
            ContentResolver contentResolver = ResourceStrings.app.getContentResolver();
            if (contentResolver == null) {
                return null;
            }
            if (limit > 0) {
                itemUri = itemUri.buildUpon().appendQueryParameter("limit", "" + limit).build();

            }
            return contentResolver.query(itemUri, projection, selection, selectionArgs, sortOrder);
        } catch (Throwable t) {
            Logger.logException(t);
        }
        return null;
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Request codes 2200 to 2204 are consumed here. Only 2201, 2202 and 2204 act on the result.
        if (requestCode == 2200) {
            return true;
        }
        if (requestCode == 2201) {
            // The request is taken and cleared before its callback runs, so a second 2201 result
            // finds nothing. The callback gets true only for RESULT_OK.
            PendingDeleteRequest request = pendingDeleteRequest;
            pendingDeleteRequest = null;
            if (request != null && request.resultCallback != null) {
                request.resultCallback.onResult(resultCode == Activity.RESULT_OK);
            }
            return true;
        }
        if (requestCode == 2202) {
            // FileUtils interprets the grant. On success, runPendingAction repeats the stored
            // deletion. If the callback does not report success, the action stays stored until it
            // is replaced or taken.
            FileUtils.handleAccessResult(activity, resultCode, data, i -> {
                if (i) {
                    runPendingAction(activity);
                }
            });

            return true;
        }
        if (requestCode == 2203) {
            return true;
        }
        if (requestCode == 2204) {
            final PendingAction pendingAction = MediaStoreUtils.pendingAction;
            if (pendingAction != null) {
                // a refused or cancelled grant is not handled
                if (resultCode != Activity.RESULT_OK) {
                    throw new NullPointerException();
                }
                FileUtils.handleAccessResult(activity, resultCode, data, i -> {
                    if (!i) {
                        throw new NullPointerException();
                    }
                });
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Takes and clears the stored action first, so each action is used at most once; a null
     * activity discards it. The retry is queued on ThreadRunner. Kind 0 deletes the stored URIs,
     * and kind 2 deletes the playlist without asking for access again. Both pass a null callback.
     */
    public static void runPendingAction(Activity activity) {
        final PendingAction pendingAction = MediaStoreUtils.pendingAction;
        MediaStoreUtils.pendingAction = null;

        if (activity == null) {
            return;
        }

        if (pendingAction == null) {
            return;
        }

        ThreadRunner.execute(() -> {
            try {
                switch (pendingAction.kind) {
                    case 0:
                        deleteUrisAsync(activity, pendingAction.uris, null);
                        break;
                    case 2:
                        deletePlaylistAsync(activity, pendingAction.playlistId, false, null);
                        break;
                }
            } catch (java.lang.Throwable throwable) {
                Logger.logException(throwable);
            }
        });
    }

    /**
     * Inserts the rows with bulkInsert in chunks of 100, so 250 rows go as 100, 100 and 50. A
     * chunk that reports zero or fewer rows, or an exception, ends bulk mode. The rows from index
     * inserted onward are then inserted one at a time with insertRow, and null entries are
     * skipped.
     */
    public static void bulkInsertAll(Context context, Uri itemUri, List<ContentValues> valuesContainer) {
        try {
            final int batchSize = 100;
            ContentResolver contentResolver = context.getContentResolver();
            // -1 never equals a list size, so the one-at-a-time fallback runs whenever no chunk
            // succeeds.
            int updatesSoFar = -1; // give it an invalid value to start with
            int inserted = 0;
            try {
                while (inserted < valuesContainer.size()) {
                    int batchCount = Math.min(batchSize, valuesContainer.size() - inserted);
                    ContentValues[] cv = new ContentValues[batchCount];
                    for (int i = 0; i < batchCount; i++) {
                        cv[i] = valuesContainer.get(i + inserted);
                    }

                    int updated = contentResolver.bulkInsert(itemUri, cv);

                    if (updated <= 0) {
                        // didn't work, so just add them all individually
                        break;
                    }
                    // Advances by the count the provider reports, which also decides where the
                    // next chunk and the fallback start. For example, 100 reported after the first
                    // chunk starts the next chunk at index 100.
                    inserted += updated;
                    updatesSoFar = inserted;
                }
            }
            catch (final Exception e) { Logger.logException(e); }

            // If bulk insertion did not cover the whole list, the rows not yet inserted are
            // inserted one at a time.
            if (updatesSoFar != valuesContainer.size()) {
                for (ContentValues cv : valuesContainer.subList(inserted, valuesContainer.size())) {
                    if (cv != null) {
                        insertRow(itemUri, cv);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Returns the column value, or a fixed placeholder when the value is null, equals
     * MediaStore.UNKNOWN_STRING or is only whitespace. buildGenreCache relies on this, so all such
     * genres map to one key.
     */
    private final static String getStringOrDefault(Cursor cursor, int col) {
        String value = cursor.getString(col);
        if (value == null || value.equals(MediaStore.UNKNOWN_STRING) || value.trim().length() == 0) {
            value = "askflslkdjf";
        }
        return value;

    }
}
