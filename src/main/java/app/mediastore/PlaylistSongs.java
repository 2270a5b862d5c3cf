/*
 * Deletes songs by media id from the "song" table of a static SQLite database, and broadcasts
 * OUR_PLAYLISTS_UPDATED to the app's own package when rows were actually removed. All database
 * work runs under one static lock. Nothing happens while the enabled flag is false or no database
 * is set.
 */
package app.mediastore;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;

import app.velvetec.LockGuard;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class PlaylistSongs {
    private final static ReentrantLock lock = new ReentrantLock();

    static String mediaIdColumn = "_mdID";

    private static boolean enabled;
    private static SQLiteDatabase database;

    private static int lastVersion = -1;

    private final static LogSink logger = (new LogSink()).init();

    /**
     * Unboxes the list into a long array for deleteByMediaIds; a null element throws
     * NullPointerException during unboxing.
     */
    public static void deleteSongs(final ArrayList<Long> mediaIds) {
        long[] mediaIdsList = new long[mediaIds.size()];
        int i = 0;
        for (long item : mediaIds) {
            mediaIdsList[i++] = item;
        }
        deleteByMediaIds(mediaIdsList);
    }

    public static void deleteByMediaIds(final long[] mediaIds) {
        ActivityResults.checkThread();
        if (!enabled) {
            return;
        }

        try (LockGuard guard = new LockGuard(lock)) {
            if (database != null) {
                // For ids {5, 9} the clause becomes "_mdID in (  ? ,  ? ) " with arguments {"5",
                // "9"}: one placeholder per id, so the ids are bound as arguments rather than
                // pasted into the SQL.
                StringBuilder deleteWhereQuery = new StringBuilder();

                deleteWhereQuery.append(mediaIdColumn).append(" in ( ");

                String[] mediaIdStrings = new String[mediaIds.length];
                int i = 0;
                for (long mediaId : mediaIds) {
                    mediaIdStrings[i] = String.valueOf(mediaId);
                    if (i > 0) {
                        deleteWhereQuery.append(" , ");
                    }
                    deleteWhereQuery.append(" ?");
                    i++;
                }
                deleteWhereQuery.append(" ) ");
                int c = database.delete("song", deleteWhereQuery.toString(), mediaIdStrings);
                // c is the row count that delete reports; when it is zero, no broadcast is sent.
                if (c > 0) {
                    notifyPlaylistsChanged();
                }
            }
        }
    }

    private static void notifyPlaylistsChanged() {
        try {
            Intent intent = new Intent("OUR_PLAYLISTS_UPDATED");
            // setPackage limits the broadcast to receivers in this app's own package.
            intent.setPackage(ResourceStrings.context.getPackageName());
            ResourceStrings.context.sendBroadcast(intent);
        } catch (Throwable t) {
            ResourceStrings.context.reportError(t);
            Logger.logError(t);
        }
    }
}
