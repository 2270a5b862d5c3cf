/*
 * A ContentProvider stands in for the media store during tests, backed by an in-memory SQLite
 * database made in onCreate. Every URI goes through resolve, which gives the table to write, an id
 * filter from the path and the table or view to read; query reads from the last of these, while
 * insert, update and delete use the first. Member rows are written to members, but they are read
 * through member_view, which adds the audio columns. addAudio and members are helpers that tests
 * call through the content resolver.
 */
package com.valrezo.iSyncr;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The phone's media store for the tests, on the "external" volume only: audio rows, playlists and
 * their members (read joined with the audio columns), and the files table, which holds the audio
 * rows. Other volumes and tables answer null, as a device without them does.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * This database belongs to one provider instance and is lost when SyncFolderFixture registers
     * a new one.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, relative_path TEXT,"
                + " title TEXT, artist TEXT, album TEXT, year INTEGER, track INTEGER, duration INTEGER,"
                + " album_id INTEGER, is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0, bookmark INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        // Member queries read through this join, so they can return columns such as title that the
        // members table does not have.
        db.execSQL("CREATE VIEW member_view AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order,"
                + " a._data, a.title, a.artist, a.album, a.duration FROM members m JOIN audio a ON m.audio_id = a._id");
        return true;
    }

    /** Table, id filter and whether it is a member list, from a path like external/audio/playlists/3/members. */
    private String[] resolve(Uri uri) {
        // Trace: "external/audio/playlists/3/members" gives {"members", "playlist_id = 3",
        // "member_view"}; "external/audio/media/5" gives {"audio", "_id = 5", "audio"};
        // "external/file" gives audio with no filter. An id that is not a number throws
        // NumberFormatException.
        List<String> p = uri.getPathSegments();
        if (p.size() < 2 || !"external".equals(p.get(0)))
            return null;
        if (p.get(1).equals("file"))
            return new String[]{"audio", p.size() > 2 ? "_id = " + Long.parseLong(p.get(2)) : null, "audio"};
        if (p.size() < 3 || !p.get(1).equals("audio"))
            return null;
        String item = p.size() > 3 ? "_id = " + Long.parseLong(p.get(3)) : null;
        if (p.get(2).equals("media"))
            return new String[]{"audio", item, "audio"};
        if (!p.get(2).equals("playlists"))
            return null;
        if (p.size() > 4 && p.get(4).equals("members"))
            return new String[]{"members", "playlist_id = " + Long.parseLong(p.get(3)), "member_view"};
        return new String[]{"playlists", item, "playlists"};
    }

    /**
     * Example: filter "_id = 5" and selection "name = ?" give "_id = 5 AND (name = ?)"; the
     * parentheses keep an OR in the selection from getting past the filter.
     */
    private static String where(String filter, String selection) {
        if (filter == null)
            return selection;
        return selection == null || selection.isEmpty() ? filter : filter + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] t = resolve(uri);
        return t == null ? null : db.query(t[2], projection, where(t[1], selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = resolve(uri);
        if (t == null)
            return null;
        // The values are copied, so the caller's ContentValues never receive playlist_id; member
        // rows take their playlist id from segment 3 of the path.
        ContentValues v = new ContentValues(values);
        if (t[0].equals("members"))
            v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        // The new row id is appended to the request URI, which gives a URI the caller can pass to
        // ContentUris.parseId.
        return ContentUris.withAppendedId(uri, db.insert(t[0], null, v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = resolve(uri);
        // Updates and deletes go to the write table, so a member URI changes the members table,
        // not the view.
        return t == null ? 0 : db.update(t[0], values, where(t[1], selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = resolve(uri);
        return t == null ? 0 : db.delete(t[0], where(t[1], selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Adds one audio row for the file and returns its id. Like the platform, the row names the
     * file by full path and by folder (relative to the shared storage root) plus name.
     */
    public static long addAudio(android.content.Context context, java.io.File file, String title, String album, int year, int track) {
        // relative_path is the file's folder with the storage root cut off, plus "/"; for example
        // <storage>/Music/A/Run.mp3 gives "Music/A/". The file must lie under shared storage for
        // this cut to be correct.
        String volume = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", file.getName());
        v.put("relative_path", file.getParent().substring(volume.length()) + "/");
        v.put("title", title);
        // Every row gets artist "Band" and a 200000 duration; tests that need another artist
        // update the row afterwards.
        v.put("artist", "Band");
        v.put("album", album);
        v.put("duration", 200000L);
        v.put("track", track);
        v.put("year", year);
        return ContentUris.parseId(context.getContentResolver().insert(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
    }

    /** The member paths of the named playlist, in play order, as one string per row. */
    public static String members(android.content.Context context, String playlist) {
        Uri lists = android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // Only the first playlist with that name is used, and the method returns null when none
        // exists.
        try (Cursor c = context.getContentResolver().query(lists, new String[]{"_id"}, "name = ?", new String[]{playlist}, null)) {
            if (c == null || !c.moveToFirst())
                return null;
            Uri members = android.provider.MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0));
            // The result is the members' titles, not their paths, joined by commas in play_order;
            // a playlist with no members gives an empty string.
            try (Cursor m = context.getContentResolver().query(members, new String[]{"title"}, null, null, "play_order")) {
                StringBuilder b = new StringBuilder();
                while (m.moveToNext())
                    b.append(b.length() > 0 ? "," : "").append(m.getString(0));
                return b.toString();
            }
        }
    }
}
