/*
 * The constructor looks up the playlist's id by name, and each exists() call looks it up again.
 * members keeps the latest answer, and create() copies from that id, so it relies on a lookup that
 * found the playlist.
 */
package com.valrezo.iSyncr;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * A playlist of the external media store, known by name, as it is mirrored into the music
 * playlists store. members is its _id in the external store, the source its songs are copied
 * from.
 */
class PlaylistEntry
{
    private final String name;
    long members;

    PlaylistEntry(Context context, String name)
    {
        this.name = name;
        members = MediaPlaylistSync.getIdByName(name, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
    }

    public String getName()
    {
        return name;
    }

    /**
     * True while the external store still holds a playlist of this name.
     */
    public boolean exists(Context context)
    {
        members = MediaPlaylistSync.getIdByName(name, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
        // A negative id from the lookup means the external store has no playlist of that name.
        return members >= 0;
    }

    /**
     * Adds the playlist to the music playlists store and copies its songs into the new row.
     */
    public void create(Context context)
    {
        Uri created = MediaPlaylistSync.exportPlaylist(context, members);
        // When the export gives no new row, no songs are copied.
        if (created != null)
        {
            // parseId reads the new row's id from the end of the returned Uri.
            MediaPlaylistSync.syncPlaylistMembers(context, members, ContentUris.parseId(created));
        }
    }
}
