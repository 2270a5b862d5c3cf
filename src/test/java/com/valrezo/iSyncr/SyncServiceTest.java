/*
 * On a device set to Android 7.1, a changed .m3u is passed to FileOps.notifyFileChanged, and the
 * "burt" service intent it starts is run through SyncService. The test checks that the path and
 * the M3U type reached the media scanner. A "ernie" intent naming the file must then delete it.
 */
package com.valrezo.iSyncr;

import static com.valrezo.iSyncr.SyncFolderFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.settings.FileOps;

/**
 * On phones before Android 8 FileOps hands media scans to SyncService ("burt", with the file's
 * type), and a delete it could not do itself ("ernie"); the service scans and deletes the file it
 * is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class SyncServiceTest {
    /**
     * The SDK level is captured before the test fakes an older one, so restoreDevice can put it
     * back for later tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreDevice() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void scansAndDeletesTheFileItIsGiven() throws Exception {
        File root = SyncFolderFixture.setUp();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        // The .m3u extension is what makes "audio/x-mpegurl" the type expected at the scanner.
        File list = write(new File(root, "Music/Road.m3u"), "A/One.mp3");

        FileOps.notifyFileChanged(list);
        // The first service started after setUp must be the scan request.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("burt", scan.getAction());
        SyncService service = Robolectric.setupService(SyncService.class);
        service.onHandleIntent(scan);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(list.getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("audio/x-mpegurl"));

        // "ernie" takes the file's absolute path in its "file" extra.
        service.onHandleIntent(new Intent("ernie").putExtra("file", list.getAbsolutePath()));
        assertFalse(list.exists());
    }
}
