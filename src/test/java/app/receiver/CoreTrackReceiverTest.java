/*
 * Registers a fake media ContentProvider under the "media" authority that knows only track id 7.
 * It then feeds CoreTrackReceiver.buildScrobble player intents. A known id must yield a track
 * built from the provider's row. An unknown id must yield null even right after a successful
 * lookup.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.valrezo.iSyncr.ISyncrApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class CoreTrackReceiverTest {
    /** The phone's media library, holding one song with id 7. */
    public static class MediaLibrary extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns follow whatever projection the caller asks for, so
            // buildScrobble's own column choice works unchanged. Any id other than "7" returns an
            // empty cursor.
            MatrixCursor c = new MatrixCursor(projection);
            if ("7".equals(uri.getLastPathSegment())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case "title": row[i] = "Found Song"; break;
                        case "artist": row[i] = "Found Band"; break;
                        case "album": row[i] = "Found Album"; break;
                        case "_data": row[i] = "/music/found.mp3"; break;
                        // Any column not named here, such as numeric id or length columns, is
                        // filled with 1000L.
                        default: row[i] = 1000L;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A player service reporting an id the library does not hold gives no track. */
    @Test
    public void unknownIdAfterAKnownOneGivesNoTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(MediaLibrary.class).create("media");
        CoreTrackReceiver receiver = new CoreTrackReceiver();

        Intent known = new Intent().putExtra("id", 7L).putExtra("track", "Found Song").putExtra("playing", true);
        // The resulting title comes from the provider row for id 7.
        assertEquals("Found Song", receiver.buildScrobble(app, known).getTitle());

        Intent unknown = new Intent().putExtra("id", 8L).putExtra("track", "Missing Song").putExtra("playing", true);
        // Id 8 finds no row, so the result is null even though the intent carries a track name and
        // the previous call found a track. Neither the extras nor the earlier lookup may stand in
        // for the missing row.
        assertNull(receiver.buildScrobble(app, unknown));
    }
}
