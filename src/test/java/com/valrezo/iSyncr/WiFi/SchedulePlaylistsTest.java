/*
 * Opens the desktop by requesting its item map and checks the order the map holds: Home at key 0,
 * Road at key 1, with Road still at Add. It then schedules Road to internal storage and waits for
 * entry 1 to become Scheduled with that location. The stored settings must hold Road mapped to
 * Internal and nothing else.
 */
package com.valrezo.iSyncr.WiFi;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.library.HostInfo;
import app.library.StorageLocation;
import app.library.SyncAction;
import app.library.SyncFile;
import app.settings.SyncSettings;

/**
 * Opening the desktop lists its playlists; a playlist scheduled to a drive is kept for the next
 * sync of that desktop.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulePlaylistsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsThePlaylistsAndSchedulesOneToADrive() throws Exception {
        try (Desktop d = new Desktop(tmp.newFolder())) {
            d.startService();
            HostInfo host = d.addHost();

            d.service.syncHostWithMessage(host, null);
            d.await(() -> d.screen.map != null && d.screen.map.size() == 2, 20);
            assertEquals("Home", d.screen.map.get(0).item.name);
            SyncFile road = d.screen.map.get(1).item;
            assertEquals("Road", road.name);
            assertEquals(SyncAction.Add, d.screen.map.get(1).action);

            d.service.syncHostWithModeCallback(host, road, StorageLocation.Internal);
            d.await(() -> d.screen.map.get(1).action == SyncAction.Scheduled, 20);
            assertEquals(StorageLocation.Internal, d.screen.map.get(1).location);
            // singletonMap makes the comparison fail if any other playlist was stored for this
            // host.
            assertEquals(Collections.singletonMap(road, StorageLocation.Internal), SyncSettings.loadPlaylistLocations(d.service, host));
        }
    }
}
