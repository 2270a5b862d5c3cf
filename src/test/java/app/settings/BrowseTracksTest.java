/*
 * Runs a Desktop service, syncs the first of its two playlists to internal storage, then opens the
 * track browser on the second. The browser is bound to the same service. Each of the three track
 * rows must show its title, artist and ItemStatus. Only the third track is expected on the phone
 * after syncing the first playlist alone.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.TextView;

import com.valrezo.iSyncr.ActivityTrackSyncBrowser;
import com.valrezo.iSyncr.WiFi.Desktop;
import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.library.HostInfo;
import app.library.ItemStatus;
import app.library.LibraryItem;
import app.library.StorageLocation;
import app.library.SyncAction;
import app.library.SyncFile;
import app.sync.SyncError;

/**
 * The track list of a desktop playlist (ActivityTrackSyncBrowser, opened from the WiFi screen):
 * one row per track with its artist and whether it is already on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTracksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsThePlaylistsTracksWithTheirSyncState() throws Exception {
        try (Desktop d = new Desktop(tmp.newFolder())) {
            d.startService();
            HostInfo host = d.addHost();
            // A null message loads the host's playlists into screen.map. The wait for two entries
            // guarantees that map.get(0) and map.get(1) exist.
            d.service.syncHostWithMessage(host, null);
            d.await(() -> d.screen.map != null && d.screen.map.size() == 2, 20);
            SyncFile home = d.screen.map.get(0).item;
            SyncFile road = d.screen.map.get(1).item;
            // Marks the first playlist for internal storage. syncNow runs only after the entry
            // reads Scheduled.
            d.service.syncHostWithModeCallback(host, home, StorageLocation.Internal);
            d.await(() -> d.screen.map.get(0).action == SyncAction.Scheduled, 20);
            d.syncNow(host);

            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), ISyncrWiFiService.class), d.service.onBind(null));
            // Clearing the cache makes the browser look items up afresh after the sync.
            LibraryItem.clearCache();
            Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityTrackSyncBrowser.class)
                    .putExtra("Playlist", road).putExtra("HostInfo", (Parcelable) host);
            ActivityController<ActivityTrackSyncBrowser> screen = Robolectric.buildActivity(ActivityTrackSyncBrowser.class, open).setup();
            ActivityTrackSyncBrowser browser = screen.get();
            TrackSyncListFragment list = (TrackSyncListFragment) browser.getFragmentManager().findFragmentById(ViewIds.trackSyncContainer);
            d.await(() -> list.fileList != null && list.fileList.getAdapter() != null && list.fileList.getAdapter().getCount() == 3, 20);

            String[] titles = {"First", "Second", "Third"};
            // The first two tracks are not on the phone; only the third is.
            ItemStatus[] states = {ItemStatus.No, ItemStatus.No, ItemStatus.Yes};
            for (int i = 0; i < 3; i++) {
                SyncError row = (SyncError) list.fileList.getAdapter().getItem(i);
                assertEquals(titles[i], row.title);
                assertEquals(i < 2 ? "Artist A" : "Artist B", row.subtitle);
                // The title is passed as the failure message, so a wrong status names its track.
                assertEquals(titles[i], states[i], row.status);
                android.view.View view = list.fileList.getAdapter().getView(i, null, list.fileList);
                // Calling getView with a null convertView inflates a fresh row, whose viewIdBThird
                // text must show the title.
                assertEquals(titles[i], ((TextView) view.findViewById(ViewIds.viewIdBThird)).getText().toString());
            }
            screen.pause().stop().destroy();
        }
    }
}
