/*
 * Wraps one row of the media store's playlists cursor, keeping its _data, _id and name columns and
 * building the content URIs used to delete the playlist or sync its members.
 */
package com.valrezo.iSyncr;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import tags.ContentDeleter;

class PlaylistInfo
{
    String dataPath = "userCreated"; //$NON-NLS-1$
    String playlistId = "-1"; //$NON-NLS-1$
    String playlistName = "none"; //$NON-NLS-1$
    Uri membersUri = null;
    Uri playlistUri = null;

    /**
     * Reads every column of the cursor's current row as a string, so the cursor must already be
     * positioned on a row; other columns are ignored.
     */
    PlaylistInfo(Cursor cursor)
    {
        final String[] cols = cursor.getColumnNames();
        for (String col : cols)
        {
            String val = cursor.getString(cursor.getColumnIndex(col));
            if (col.equals("_data") == true) //$NON-NLS-1$
            {
                // A null _data keeps the default "userCreated"; an empty one becomes "blank".
                if (val != null)
                {
                    if (val.equals("")) //$NON-NLS-1$
                    {
                        val = "blank"; //$NON-NLS-1$
                    }
                    dataPath = val;
                }
            }
            else if (col.equals("_id") == true) //$NON-NLS-1$
            {
                playlistId = val;
            }
            else if (col.equals("name") == true) //$NON-NLS-1$
            {
                playlistName = val;
            }
        }

        // Both URIs are built from the id read above, so without an _id column they use the
        // default "-1".
        membersUri = Uri.parse("content://media/external/audio/music_playlists/" + playlistId + "/members"); //$NON-NLS-1$ //$NON-NLS-2$
        playlistUri = Uri.parse("content://media/external/audio/music_playlists/" + playlistId); //$NON-NLS-1$
    }

    public void deletePlaylist(final Context context)
    {
        // Holds ContentDeleter.LOCK so this delete never overlaps other code synchronized on that
        // lock.
        synchronized (ContentDeleter.LOCK)
        {
            context.getContentResolver().delete(playlistUri, null, null);
        }
    }

    public boolean matchesName(PlaylistEntry target)
    {
        return playlistName.equals(target.getName());
    }

    public void addToPlaylist(final Context context, PlaylistEntry target)
    {
        // Long.parseLong throws NumberFormatException when the stored id is not numeric.
        MediaPlaylistSync.syncPlaylistMembers(context, target.members, Long.parseLong(playlistId));
    }
}
