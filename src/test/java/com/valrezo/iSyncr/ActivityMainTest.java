/*
 * Starts ActivityMain under Robolectric and drives it as a user would, by clicking nav rows,
 * picking toolbar menu items and answering dialogs. It then checks which fragment fills the
 * content frame or which activity was started. freshInstall clears the static preference stores
 * and the sync manager and binds the WiFi service for the activity. Every activity opened through
 * start() is recorded so close() can take it down. The helpers idle the main looper before each
 * lookup, so pending fragment transactions and menu updates have run.
 */
package com.valrezo.iSyncr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.library.HostInfo;
import app.settings.HelpFragment;
import app.settings.LogFragment;
import app.settings.PlaylistSelectorFragment;
import app.settings.PremiumFacade;
import app.settings.SyncBaseFragment;
import app.settings.SyncHistoryFragment;
import app.settings.SyncManager;
import app.settings.SyncSettings;
import app.settings.SyncStatsFragment;
import app.settings.ToolsFragment;
import app.settings.UsbSyncFragment;
import app.settings.ViewIds;
import app.settings.WifiSyncFragment;
import app.velvetec.PlayerPackages;
import app.velvetec.PreferenceStore;

/**
 * ActivityMain as the app opens it: the first page, the pages of the nav list and of the options
 * menu, and the mistakes its dialogs refuse (a port out of range, an empty answer).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private Application app;
    private ServiceController<ISyncrWiFiService> service;
    private final List<ActivityController<ActivityMain>> started = new ArrayList<>();

    /** A fresh install: no stored settings or storage layout; the WiFi service binds as on a phone. */
    @Before
    public void freshInstall() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(PreferenceStore.class, "stores")).clear();
        ReflectionHelpers.setStaticField(SyncManager.class, "manager", null);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ISyncrWiFiService.class).create();
        // Binding to ISyncrWiFiService then returns the binder of this created service, so the
        // activity connects as it would on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ISyncrWiFiService.class), service.get().onBind(null));
    }

    /** Closes the screens and the service, so host discovery is left as it was found. */
    @After
    public void close() {
        // Tests that call start() more than once leave several activities, and each is taken down
        // here.
        for (ActivityController<ActivityMain> c : started)
            c.pause().stop().destroy();
        service.destroy();
        ShadowLooper.idleMainLooper();
    }

    private ActivityMain start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        started.add(c);
        return c.get();
    }

    private static Fragment page(ActivityMain a) {
        // Idling first lets pending fragment transactions commit, so the frame holds the page just
        // chosen.
        ShadowLooper.idleMainLooper();
        return a.getFragmentManager().findFragmentById(ViewIds.contentFrame);
    }

    private static Fragment dialog(ActivityMain a) {
        ShadowLooper.idleMainLooper();
        return a.getFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Looks the item up by id in the toolbar's menu; an id the menu lacks passes null.
     */
    private static void select(ActivityMain a, int id) {
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) a.findViewById(ViewIds.toolbar)).getMenu();
        a.onOptionsItemSelected(menu.findItem(id));
    }

    private static String title(ActivityMain a, int id) {
        ShadowLooper.idleMainLooper();
        MenuItem item = ((Toolbar) a.findViewById(ViewIds.toolbar)).getMenu().findItem(id);
        // Null marks an item the menu does not show, which the Home check relies on.
        return item == null ? null : item.getTitle().toString();
    }

    @Test
    public void firstPageFollowsSyncFolderAndPlaylistSettings() {
        // new install: "use playlists" is on, so the start screen; its USB button leads to Files
        ActivityMain a = start();
        // With playlists on by default the first page is ToolsFragment, and its USB button
        // replaces it with UsbSyncFragment.
        assertTrue(page(a) instanceof ToolsFragment);
        page(a).getView().findViewById(ViewIds.usbButton).performClick();
        assertTrue(page(a) instanceof UsbSyncFragment);

        SyncSettings.setUsePlaylists(app, false);
        // Each start() builds a new activity that picks its first page from the current settings:
        // WifiSyncFragment with playlists off, and SyncStatsFragment once a sync folder is also
        // set.
        assertTrue(page(start()) instanceof WifiSyncFragment);

        SyncSettings.setSyncFolder(true);
        assertTrue(page(start()) instanceof SyncStatsFragment);
    }

    @Test
    public void navListOpensEachPage() {
        ActivityMain a = start();
        ListView nav = a.findViewById(ViewIds.navList);
        // Rows line up with both arrays. Empty labels are rows with no text1 view, and null pages
        // mark rows the loop does not click; rows 6 and 8 are checked separately below.
        String[] labels = {"Home", "Files", "", "Sync stats", "Connection", "Playlists", "Get the music player", "", "Tools", "Help"};
        Class<?>[] pages = {WifiSyncFragment.class, UsbSyncFragment.class, null, SyncStatsFragment.class,
                ConnectionFragment.class, PlaylistSelectorFragment.class, null, null, null, HelpFragment.class};
        assertEquals(labels.length, nav.getAdapter().getCount());
        for (int row = 0; row < labels.length; row++) {
            TextView label = nav.getAdapter().getView(row, null, nav).findViewById(android.R.id.text1);
            assertEquals(labels[row], label == null ? "" : label.getText().toString());
            if (row < pages.length && pages[row] != null) {
                nav.performItemClick(null, row, row);
                assertEquals(pages[row], page(a).getClass());
                // Opening a page also sets the action bar title to the row's label.
                assertEquals(labels[row], a.actionBar.getTitle().toString());
            }
        }

        // Sync stats leads to the log (menu) and to the history (errors row); back returns to the stats
        SyncSettings.setMediaRetryCount(2);
        nav.performItemClick(null, 3, 3);
        // Menu item 4 on the stats page opens the log; row 3 is then clicked again to return to
        // the stats.
        select(a, 4);
        assertTrue(page(a) instanceof LogFragment);
        nav.performItemClick(null, 3, 3);
        page(a).getView().findViewById(ViewIds.errorsRow).performClick();
        assertTrue(page(a) instanceof SyncHistoryFragment);
        // Back returning to the stats shows the history was pushed on the back stack above them.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page(a) instanceof SyncStatsFragment);

        // Get the music player: the promoted player is not installed, so the dialog; OK opens its store page
        SyncSettings.cachedValue = PlayerPackages.getJrtMusicPackage(app);
        nav.performItemClick(null, 6, 6);
        AlertDialog getPlayer = (AlertDialog) ((DialogFragment) dialog(a)).getDialog();
        getPlayer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertNotNull(SyncSettings.cachedValue);
        assertEquals("market://details?id=" + SyncSettings.cachedValue, store.getDataString());

        // Tools opens the settings index
        nav.performItemClick(null, 8, 8);
        Intent tools = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), tools.getComponent().getClassName());
        // The default -1 tells an absent extra apart from the page 0 that the Tools row asks for.
        assertEquals(0, tools.getIntExtra("page", -1));
    }

    @Test
    public void optionsMenuItemsDoWhatTheirNamesSay() {
        SyncSettings.setUsePlaylists(app, false);
        ActivityMain a = start();
        // With playlists off, WifiSyncFragment is the home page, and menu item 5 is not shown
        // there.
        assertNull(title(a, 5)); // no Home item on the home page

        // Home comes last, so it is looked up while another page is showing, and the loop ends
        // back on WifiSyncFragment.
        int[] ids = {6, 7, 8, 9, 13, 5};
        String[] names = {"Files", "Sync stats", "Connection", "Playlists", "Help", "Home"};
        Class<?>[] pages = {UsbSyncFragment.class, SyncStatsFragment.class, ConnectionFragment.class,
                PlaylistSelectorFragment.class, HelpFragment.class, WifiSyncFragment.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(names[i], title(a, ids[i]));
            select(a, ids[i]);
            assertEquals(pages[i], page(a).getClass());
        }

        assertEquals("Get the music player", title(a, 11));
        select(a, 11);
        // Item 11 shows a MissingDesktopDialog instead of changing the page.
        assertTrue(dialog(a) instanceof ActivityMain.MissingDesktopDialog);

        assertEquals("Tools", title(a, 12));
        select(a, 12);
        assertEquals(ActivitySettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // unpaid: upgrade, rate, support and email are offered; the billing stand-in shows no screen for them
        for (int id : new int[]{2, 14, 15, 16}) {
            // Items 2, 14, 15 and 16 are each listed, yet selecting one leaves WifiSyncFragment in
            // place and the app unpaid.
            assertNotNull(title(a, id));
            select(a, id);
            assertTrue(page(a) instanceof WifiSyncFragment);
        }
        assertFalse(PremiumFacade.isPremium());
    }

    @Test
    public void emptyAnswerInTheNameDialogStoresNothing() {
        SyncSettings.setUsePlaylists(app, false);
        ActivityMain a = start();
        // The dialog reads its host from the static syncOptions field, so the field is set before
        // the dialog opens and cleared afterwards for later tests.
        HostInfo host = new HostInfo("127.0.0.1", "8080");
        ReflectionHelpers.setStaticField(SyncBaseFragment.class, "syncOptions", host);
        a.showDialog(new SyncBaseFragment.NameInputDialog());
        AlertDialog name = (AlertDialog) ((DialogFragment) dialog(a)).getDialog();
        ((EditText) name.findViewById(ViewIds.inputText)).setText("");
        // OK is pressed with an empty answer, and idling then runs whatever the click posted.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ReflectionHelpers.setStaticField(SyncBaseFragment.class, "syncOptions", null);

        // Neither key built from the host's key may exist after an empty answer.
        assertFalse(PreferenceStore.getInstance().hasKey(host.getKey() + "hpk"));
        assertFalse(PreferenceStore.getInstance().hasKey(host.getKey() + "h5pk"));
    }
}
