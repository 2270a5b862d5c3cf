/*
 * Adds a third playlist of 101 tiny tracks, schedules two playlists in turn, then syncs once.
 * Scheduling the second must set the first back to Add. After the pass, the phone must hold the
 * synced playlist's 100th track byte for byte, but neither its 101st track nor a track that only
 * the unscheduled playlist lists.
 */
package com.valrezo.iSyncr.WiFi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.library.HostInfo;
import app.library.StorageLocation;
import app.library.SyncAction;
import app.library.SyncStorage;
import app.settings.SyncManager;

/**
 * Without the purchase a user syncs one playlist, and at most its first 100 tracks: scheduling a
 * second playlist unschedules the first, and track 101 stays on the desktop.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeLimitsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void oneScheduledPlaylistOfAtMost100Tracks() throws Exception {
        try (Desktop d = new Desktop(tmp.newFolder())) {
            // %03d numbers the tracks 001 to 101, 16 bytes each. big[99] is "Various/Big/100
            // Track.mp3" and big[100] is the 101st track.
            String[] big = new String[101];
            for (int i = 0; i < big.length; i++) {
                big[i] = String.format("Various/Big/%03d Track.mp3", i + 1);
                d.audio(big[i], 16);
            }
            d.playlist("Big", big);
            d.startService();
            HostInfo host = d.addHost();
            d.service.syncHostWithMessage(host, null);
            // Size 3 shows the new playlist is listed next to Home and Road.
            d.await(() -> d.screen.map != null && d.screen.map.size() == 3, 20);

            d.service.syncHostWithModeCallback(host, d.screen.map.get(2).item, StorageLocation.Internal);
            d.await(() -> d.screen.map.get(2).action == SyncAction.Scheduled, 20);
            d.service.syncHostWithModeCallback(host, d.screen.map.get(0).item, StorageLocation.Internal);
            d.await(() -> d.screen.map.get(0).action == SyncAction.Scheduled, 20);
            // Entry 2 falling back to Add is the unscheduling of the first choice.
            assertEquals(SyncAction.Add, d.screen.map.get(2).action);

            d.syncNow(host);
            File music = new File(SyncStorage.getMediaRootDir(StorageLocation.Internal, SyncManager.getInstance()));
            assertArrayEquals(Files.readAllBytes(new File(d.folder, big[99]).toPath()),
                    Files.readAllBytes(new File(music, big[99]).toPath()));
            assertFalse(new File(music, big[100]).exists());
            assertFalse(new File(music, "Artist A/Album One/01 First.mp3").exists());
        }
    }
}
