/*
 * Each sync-folder test gets a fresh phone, and a full media update runs to its end. setUp waits
 * for the app's background start-up, mounts storage, drops the app's cached storage layout,
 * preference stores and playlist state, and registers a new TestMediaStore. mediaUpdate plays the
 * scanner-finished broadcast and runs whichever service it started on the test's schedule. write
 * and read handle the test files as UTF-8.
 */
package com.valrezo.iSyncr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import app.settings.FileOps;
import app.settings.SyncManager;
import app.velvetec.PreferenceStore;

/**
 * A fresh phone for each sync-folder test: shared storage mounted, the app's cached storage layout,
 * preference stores and playlist cache dropped, and the media store served by TestMediaStore.
 */
public class SyncFolderFixture {
    /** Sets the phone up and returns the sync root, the folder that holds syncr/. */
    public static File setUp() throws InterruptedException {
        // the app's start-up rebuild of the storage layout runs in the background: let it end first
        while (!(Boolean) ReflectionHelpers.getStaticField(SyncManager.class, "initialized")) {
            // The wait polls every 10 ms with no time limit, so a start-up that never sets the
            // flag hangs the test.
            Thread.sleep(10);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the cached singleton and paths makes the next SyncManager.getInstance() and
        // FileOps lookup rebuild them for the storage state set just above.
        ReflectionHelpers.setStaticField(SyncManager.class, "manager", null);
        ReflectionHelpers.setStaticField(FileOps.class, "musicPathPrivate", null);
        ReflectionHelpers.setStaticField(FileOps.class, "musicPathPublic", null);
        // The map is cleared in place, so settings from an earlier test, such as forceplaylists,
        // do not leak into this one.
        Map<?, ?> stores = ReflectionHelpers.getStaticField(PreferenceStore.class, "stores");
        stores.clear();
        MediaPlaylistSync.clearCache();
        MediaScanner.clearPending();
        // Every call registers a new provider instance, whose onCreate makes an empty in-memory
        // database, so no media rows survive between tests.
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        // The root is the internal path, and syncr/ is created under it so tests can write
        // Ratings.xml and similar files straight away.
        File root = new File(SyncManager.getInstance().getInternalPath());
        new File(root, "syncr").mkdirs();
        return root;
    }

    /**
     * A USB copy has ended: the scanner's broadcast, then the media update it starts (in SyncService
     * before Android 8), run to its end.
     */
    public static void mediaUpdate(Application app) throws Exception {
        new MTPReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
        Intent update = null;
        // The receiver's service start is polled every 20 ms for up to 5 seconds; if none arrives,
        // update stays null and the action check below throws.
        for (long until = System.currentTimeMillis() + 5000; update == null && System.currentTimeMillis() < until; Thread.sleep(20))
            update = shadowOf(app).getNextStartedService();
        // A "sync" intent is handled on the test thread, so it has ended when onHandleIntent
        // returns.
        if ("sync".equals(update.getAction())) {
            Robolectric.setupService(SyncService.class).onHandleIntent(update);
            return;
        }
        assertEquals("updateM", update.getAction());
        // The service is started with startId 1, and the loop waits up to 20 seconds for it to
        // call stopSelf with that id; on timeout it returns anyway and the caller's assertions
        // fail instead.
        MediaInfoService service = Robolectric.buildService(MediaInfoService.class, update).create().get();
        service.onStartCommand(update, 0, 1);
        for (long until = System.currentTimeMillis() + 20000; shadowOf(service).getStopSelfId() != 1 && System.currentTimeMillis() < until; )
            Thread.sleep(20);
    }

    public static File write(File f, String text) throws IOException {
        // Parent folders are created first, so tests can write into folders that do not exist yet;
        // the same File is returned so it can be kept inline.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
