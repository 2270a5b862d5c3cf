/*
 * Registers SongInfoProvider and reads files through it. Ratings.xml comes straight from the app's
 * files directory. bmf.xml and pta.xml open in "rw" mode as a private copy of the sync folder's
 * file, which the test rewrites. Deleting that URI writes the edit back to the sync folder and
 * removes the private copy.
 */
package app.settings;

import static com.valrezo.iSyncr.SyncFolderFixture.read;
import static com.valrezo.iSyncr.SyncFolderFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valrezo.iSyncr.SyncFolderFixture;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iTunes.Android.Sync.Dark.SongInfoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The companion player reads the sync files through SongInfoProvider: Ratings.xml from the
 * app's copy, bmf.xml and pta.xml from the sync folder through a private copy it may rewrite, and
 * a delete hands that copy back to the sync folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class FileSyncProviderTest {
    // Reads through the descriptor without closing it (the JVM's streams close the file).
    private static String readAll(ParcelFileDescriptor pfd) throws Exception {
        // readAllBytes reads from the descriptor's current position, which leaves it at the end of
        // the file.
        return new String(new FileInputStream(pfd.getFileDescriptor()).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void servesSyncFilesAndTakesBackTheEditedCopies() throws Exception {
        File root = SyncFolderFixture.setUp();
        // The authority registered here must match the one in base below.
        Robolectric.setupContentProvider(SongInfoProvider.class, "iTunes.Sync.Android.FileSyncProvider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri base = Uri.parse("content://iTunes.Sync.Android.FileSyncProvider");
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();

        write(new File(filesDir, "Ratings.xml"), "<library/>");
        // The file is read from getFilesDir(), not from the sync folder.
        assertEquals("<library/>", readAll(resolver.openFileDescriptor(Uri.withAppendedPath(base, "Ratings.xml"), "r")));

        for (String name : new String[]{"bmf.xml", "pta.xml"}) {
            File synced = write(new File(root, "syncr/" + name), "<old/>");
            // "rw" hands out a copy whose content matches the sync folder file at open time.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(Uri.withAppendedPath(base, name), "rw");
            assertEquals("<old/>", readAll(pfd));
            try (FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                // The read left the position at the end of the file. Without truncating and
                // rewinding, "<new/>" would be appended after "<old/>" rather than replacing it.
                out.getChannel().truncate(0).position(0);
                out.write("<new/>".getBytes(StandardCharsets.UTF_8));
            }

            // delete reports one row, copies the edited copy over the sync folder's file, and
            // removes the copy from getFilesDir().
            assertEquals(1, resolver.delete(Uri.withAppendedPath(base, name), null, null));
            assertEquals("<new/>", read(synced));
            assertFalse(new File(filesDir, name).exists());
        }
    }
}
