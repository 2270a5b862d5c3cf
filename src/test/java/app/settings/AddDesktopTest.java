/*
 * Drives the main activity against a Desktop running in a temp folder, with its service bound
 * through Robolectric. The steps must run in order. A low port is refused with a dialog. The real
 * port adds the host, which then answers with the reset prompt because no PIN is stored. The PIN
 * entered in the follow-up dialog is stored in hashed form. Selecting the host then lists the
 * desktop's playlists.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.widget.EditText;
import android.widget.ListView;

import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.iSyncr.WiFi.Desktop;
import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;
import com.valrezo.tools.ResourceStrings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.library.HostInfo;
import app.library.SyncTask;
import app.velvetec.CryptoUtil;

/**
 * Adding a desktop on the WiFi screen by its address and port: a port outside 1024-65535 is
 * refused, the desktop is then added and, until its PIN is entered, refused with the PIN prompt;
 * with its PIN its playlists are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDesktopTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addsTheDesktopByAddressAndPortWithItsPin() throws Exception {
        // try-with-resources closes the Desktop, and its temp folder is cleaned by the rule.
        try (Desktop d = new Desktop(tmp.newFolder())) {
            d.startService();
            // Any bind to the WiFi service class receives the Desktop's own binder, so the
            // activity talks to the in-process service.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), ISyncrWiFiService.class), d.service.onBind(null));
            ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
            ActivityMain main = screen.get();
            main.showHomePage();
            // The fragment's static service field is set only once the bind has connected, and the
            // next steps need it.
            d.await(() -> SyncBaseFragment.service != null, 20);

            // Port 80 falls below 1024, so the host is refused with the no-network message and not
            // saved.
            main.showFragmentMessage("127.0.0.1", "80");
            d.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
            assertEquals(ResourceStrings.get(StringResIds.noNetworkMessage),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            main.showFragmentMessage("127.0.0.1", String.valueOf(d.port));
            d.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                    && ResourceStrings.get(StringResIds.resetMessage).equals(
                            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30);
            // Exactly one host shows that the refused port-80 entry was never stored.
            List<HostInfo> added = SyncSettings.getManualHostList(main);
            assertEquals(1, added.size());
            assertEquals(d.port, added.get(0).getPort());

            // The positive button on the reset prompt opens the PIN input dialog, detected by its
            // inputText view.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            d.await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.inputText) != null, 20);
            AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) pin.findViewById(ViewIds.inputText)).setText(Desktop.PIN);
            pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the click queued, so the PIN is stored before
            // the check.
            ShadowLooper.idleMainLooper();
            // The stored PIN is CryptoUtil.encryptSecret of what was typed, not the typed text.
            assertEquals(CryptoUtil.encryptSecret(Desktop.PIN), SyncSettings.getHostPin(added.get(0), main));

            main.contentFragment.onHostSelected(added.get(0));
            ListView playlists = main.contentFragment.panelRoot.findViewById(ViewIds.playlistList);
            d.await(() -> playlists.getAdapter() != null && playlists.getAdapter().getCount() >= 2, 30);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < playlists.getAdapter().getCount(); i++) {
                SyncTask row = (SyncTask) playlists.getAdapter().getItem(i);
                // Rows without an item are skipped when collecting names.
                if (row != null && row.item != null) {
                    names.add(row.item.name);
                }
            }
            // containsAll allows extra rows beyond the two playlists. On failure the message shows
            // the collected names.
            assertTrue(names.toString(), names.containsAll(Arrays.asList("Home", "Road")));
            screen.pause().stop().destroy();
        }
    }
}
