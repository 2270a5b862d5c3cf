/*
 * MigrationService is driven directly with "migrate" and "removeall" intents, and each test starts
 * from SyncFolderFixture.setUp. The migrate test checks the copied file, the broadcasts and the
 * "removeall" request sent back to the other edition. It then makes a second copy fail and checks
 * that no removal is requested. The removeall test checks that only an intent naming this app's
 * own package deletes its music.
 */
package com.valrezo.iSyncr;

import static com.valrezo.iSyncr.SyncFolderFixture.read;
import static com.valrezo.iSyncr.SyncFolderFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.settings.SyncManager;

/**
 * "migrate" copies another edition's music into this app's folder, announces the new files and
 * tells that edition to remove its copy; "removeall" removes this app's music when it names this
 * app, and nothing otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class MigrationServiceTest {
    /**
     * This gives the Music folder under a package's app data path, so both editions' folders are
     * built the same way.
     */
    private static File packageMusic(String packageName) {
        return new File(SyncManager.getInstance().getAppDataPath(packageName) + "/files/Music");
    }

    @Test
    public void migrateCopiesTheOtherEditionsMusicAndAsksItToRemoveAll() throws Exception {
        SyncFolderFixture.setUp();
        Application app = RuntimeEnvironment.getApplication();
        write(new File(packageMusic("com.valrezo.iSyncrLite"), "A/One.mp3"), "one");

        MigrationService service = Robolectric.setupService(MigrationService.class);
        service.onHandleIntent(new Intent("migrate").putExtra("package", "com.valrezo.iSyncrLite"));

        // The copy keeps the relative path A/One.mp3 and the file's content.
        assertEquals("one", read(new File(packageMusic("iTunes.Sync.Android"), "A/One.mp3")));
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            sent.add(i.getAction());
        assertTrue(sent.contains("com.valrezo.sync_finished") && sent.contains("com.valrezo.iSyncr.MC"));
        // If no "removeall" intent was started, getNextStartedService eventually returns null and
        // the loop fails with a NullPointerException.
        Intent remove = shadowOf(app).getNextStartedService();
        // past what the app's start queued
        while (!"removeall".equals(remove.getAction()))
            remove = shadowOf(app).getNextStartedService();
        assertEquals("removeall", remove.getAction());
        // The request goes to the other edition's package and names that package in its extra.
        assertEquals("com.valrezo.iSyncrLite", remove.getComponent().getPackageName());
        assertEquals("com.valrezo.iSyncrLite", remove.getStringExtra("package"));

        // a copy that fails leaves the other edition's music where it is
        write(new File(packageMusic("iTunes.Sync.Android"), "B"), "a file where the folder goes");
        write(new File(packageMusic("com.valrezo.iSyncrLite"), "B/Two.mp3"), "two");
        // Clearing first means only services started by the failing migrate are checked below.
        shadowOf(app).clearStartedServices();
        service.onHandleIntent(new Intent("migrate").putExtra("package", "com.valrezo.iSyncrLite"));
        // Every service started by the failing migrate is drained, and none may be "removeall".
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            assertNotEquals("removeall", started.getAction());
    }

    @Test
    public void removeAllDeletesOnlyThisAppsMusic() throws Exception {
        SyncFolderFixture.setUp();
        File ours = write(new File(packageMusic("iTunes.Sync.Android"), "A/One.mp3"), "one");
        MigrationService service = Robolectric.setupService(MigrationService.class);

        // This request names another package, so the file must still exist afterwards.
        service.onHandleIntent(new Intent("removeall").putExtra("package", "com.valrezo.iSyncrLite"));
        assertTrue(ours.exists());
        service.onHandleIntent(new Intent("removeall").putExtra("package", "iTunes.Sync.Android"));
        assertFalse(packageMusic("iTunes.Sync.Android").exists());
    }
}
