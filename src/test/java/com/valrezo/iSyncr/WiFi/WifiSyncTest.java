/*
 * Forces an Android 7.1 device, schedules Road and drops four upload files, then runs three
 * passes. The first pass must copy tracks and art byte for byte, write Road.m3u in playlist order
 * with an identical Road.plb, move each upload to the desktop's "From phone" folder and delete it
 * on the phone, show the progress notification, and broadcast the finish. The second pass, after
 * Second leaves Road, must delete it. The third pass is cancelled while a 64 MiB copy runs. A
 * second test starts without the grant and answers the app's prompt before the first pass.
 */
package com.valrezo.iSyncr.WiFi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.tools.ResourceStrings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.library.HostInfo;
import app.library.StorageLocation;
import app.library.SyncStorage;
import app.settings.StringResIds;
import app.settings.SyncManager;
import app.settings.SyncSettings;

/**
 * A sync pass with the desktop, on a phone before Android 8 (there the app announces the finished
 * pass with com.valrezo.sync_finished): the scheduled playlist's tracks and album art land in the
 * sync folder with its M3U/.plb file while the progress notification shows, the phone's play
 * counts, ratings, bookmarks and playlists reach the desktop, a track that left the playlist is
 * removed on the next pass, and a cancel stops a pass. The first pass after the user grants the sync
 * folder, in the same service run, writes everything under the layout the grant brings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Desktop.NotificationLog.class)
public class WifiSyncTest {
    /**
     * Read when the test instance is built, before any test changes SDK_INT; restoreDevice puts it
     * back, so later tests see the real level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreDevice() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void syncsThePlaylistBothWays() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try (Desktop d = new Desktop(tmp.newFolder())) {
            HostInfo host = d.scheduleRoad();
            SyncSettings.getPrefs().putBoolean("removepreviouslysunk2", true);
            SyncSettings.getPrefs().putBoolean("aal", true);
            // Each pair holds the file the phone leaves in syncr and the root element written into
            // it. On the desktop, the upload must appear as exactly one file whose name starts
            // with that element and "-".
            String[][] uploads = {{"iSyncr.xml", "PlayCounts"}, {"DeltaRatings.xml", "Ratings"}, {"bmf.xml", "Bookmarks"},
                    {"pta.xml", "Playlists"}};
            for (String[] u : uploads) {
                Files.write(d.synced("syncr/" + u[0]).toPath(), ("<" + u[1] + "/>").getBytes(StandardCharsets.UTF_8));
            }

            d.syncNow(host);
            File music = new File(SyncStorage.getMediaRootDir(StorageLocation.Internal, SyncManager.getInstance()));
            for (String track : new String[] {"Artist A/Album One/01 First.mp3", "Artist A/Album One/02 Second.mp3",
                    "Artist B/Album Two/01 Third.mp3", "Artist A/Album One/AlbumArt.jpg"}) {
                assertArrayEquals(track, Files.readAllBytes(new File(d.folder, track).toPath()),
                        Files.readAllBytes(new File(music, track).toPath()));
            }
            String m3u = new String(Files.readAllBytes(new File(music, "Road.m3u").toPath()), StandardCharsets.UTF_8);
            // indexOf checks the order: First, then Second, then Third, as the Road playlist lists
            // them.
            assertTrue(m3u, m3u.contains("#EXTM3U") && m3u.indexOf("01 First.mp3") < m3u.indexOf("02 Second.mp3")
                    && m3u.indexOf("02 Second.mp3") < m3u.indexOf("01 Third.mp3"));
            assertEquals(m3u, new String(Files.readAllBytes(new File(music, "Road.plb").toPath()), StandardCharsets.UTF_8));
            for (String[] u : uploads) {
                File[] got = new File(d.folder, "From phone").listFiles((dir, n) -> n.startsWith(u[1] + "-"));
                assertEquals(u[1], 1, got.length);
                assertEquals("<" + u[1] + "/>", new String(Files.readAllBytes(got[0].toPath()), StandardCharsets.UTF_8));
                assertFalse(d.synced("syncr/" + u[0]).exists());
            }
            boolean progressShown = false;
            for (Notification n : Desktop.NotificationLog.posted) {
                // The OR keeps the flag true once any posted notification matches. "Second - 2 /
                // 3" is the second of Road's three tracks.
                progressShown |= ResourceStrings.get(StringResIds.dataProgressTitle).equals(n.extras.getString(Notification.EXTRA_TITLE))
                        && "Second - 2 / 3".equals(n.extras.getString(Notification.EXTRA_TEXT));
            }
            assertTrue(progressShown);
            assertTrue(d.screen.fileCopied.contains(ResourceStrings.get(StringResIds.scan_started)));
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.valrezo.sync_finished".equals(i.getAction())));

            // Road loses Second, so the next pass must delete Second from the phone and from
            // Road.m3u, while First stays.
            d.playlist("Road", "Artist A/Album One/01 First.mp3", "Artist B/Album Two/01 Third.mp3");
            d.syncNow(host);
            assertFalse(new File(music, "Artist A/Album One/02 Second.mp3").exists());
            assertTrue(new File(music, "Artist A/Album One/01 First.mp3").exists());
            m3u = new String(Files.readAllBytes(new File(music, "Road.m3u").toPath()), StandardCharsets.UTF_8);
            assertFalse(m3u, m3u.contains("02 Second.mp3"));

            // 64 << 20 is 67,108,864 bytes. The cancel arrives once the copy's file is non-empty,
            // so the copy is still in progress. The partial file must then be gone, and the status
            // must read status_none.
            d.audio("Artist C/Album Three/01 Long.mp3", 64 << 20);
            d.playlist("Road", "Artist C/Album Three/01 Long.mp3", "Artist A/Album One/01 First.mp3");
            int finished = d.screen.finished;
            d.service.requestHostSync(host);
            File copy = new File(music, "Artist C/Album Three/01 Long.mp3");
            d.await(() -> copy.length() > 0, 30);
            d.service.cancelSync();
            d.awaitSyncEnd(finished);
            assertFalse(copy.exists());
            assertTrue(SyncSettings.getSyncStatus(d.service).startsWith(ResourceStrings.get(StringResIds.status_none)));
        }
    }

    @Test
    public void firstSyncAfterTheFolderGrantWritesWithTheGrantedLayout() throws Exception {
        // granted false starts with no stored grant, as for a user who has not yet answered the
        // prompt.
        try (Desktop d = new Desktop(tmp.newFolder(), false)) {
            HostInfo host = d.scheduleRoad();
            // the app's "Sync folder access" prompt, confirmed; the system's picker grants the folder it opens at
            ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
            ActivityMain main = screen.get();
            // Building ActivityMain brings up the prompt, whose title must be dialogTitleCopy. Its
            // neutral button starts the system's folder picker for a result.
            d.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
            assertEquals(ResourceStrings.get(StringResIds.dialogTitleCopy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            d.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 20);
            Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
            Uri folder = picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            // The returned tree URI uses the authority and document id of the picker's
            // EXTRA_INITIAL_URI, so exactly the folder it opened at is granted. The
            // msgAccessGranted toast confirms the app took the grant.
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(DocumentsContract.buildTreeDocumentUri(folder.getAuthority(), DocumentsContract.getDocumentId(folder))));
            d.await(() -> ResourceStrings.get(StringResIds.msgAccessGranted).equals(ShadowToast.getTextOfLatestToast()), 20);

            d.syncNow(host);
            File music = new File(SyncStorage.getMediaRootDir(StorageLocation.Internal, SyncManager.getInstance()));
            for (String track : new String[] {"Artist A/Album One/01 First.mp3", "Artist A/Album One/02 Second.mp3",
                    "Artist B/Album Two/01 Third.mp3", "Artist A/Album One/AlbumArt.jpg"}) {
                // Only the files' existence is checked here. A status starting with
                // syncStatusComplete shows the pass ran to its end.
                assertTrue(track, new File(music, track).exists());
            }
            String m3u = new String(Files.readAllBytes(new File(music, "Road.m3u").toPath()), StandardCharsets.UTF_8);
            assertTrue(m3u, m3u.contains("01 First.mp3") && m3u.contains("02 Second.mp3") && m3u.contains("01 Third.mp3"));
            assertTrue(SyncSettings.getSyncStatus(d.service).startsWith(ResourceStrings.get(StringResIds.syncStatusComplete)));
            // The activity is torn down inside the try block, before the Desktop closes the
            // service and the process.
            screen.pause().stop().destroy();
        }
    }
}
