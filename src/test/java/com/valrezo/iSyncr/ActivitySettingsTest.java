/*
 * Opens ActivitySettings on given pages under Robolectric and works its preference lists as a user
 * would. open builds the activity from a page intent and idles until its fragment is in place. tap
 * finds the list row that shows a preference and clicks it. Intents a screen starts are read back
 * from its shadow and opened in turn, so each test follows the path the app takes from index to
 * page. freshInstall clears static settings state before each test, so a value ticked in one test
 * does not show up in the next.
 */
package com.valrezo.iSyncr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import app.settings.SettingsFragment;
import app.settings.SettingsFragment2;
import app.settings.SettingsFragment3;
import app.settings.SettingsFragment4;
import app.settings.SyncManager;
import app.settings.SyncSettings;
import app.settings.SyncSettingsFragment;
import app.settings.SyncSettingsFragment2;
import app.settings.ViewIds;
import app.velvetec.PlayerPackages;
import app.velvetec.PreferenceStore;

/**
 * ActivitySettings as the app opens it: the index leads to the five pages, a change made on each
 * page is what SyncSettings then reads, and an empty folder name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {
    private Application app;

    /** A fresh install: the settings stores and storage layout cached by an earlier test are dropped. */
    @Before
    public void freshInstall() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(PreferenceStore.class, "stores")).clear();
        ReflectionHelpers.setStaticField(SyncManager.class, "manager", null);
        app = RuntimeEnvironment.getApplication();
    }

    private static ActivitySettings open(Intent intent) {
        ActivitySettings a = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        // Idling commits the page fragment, so screen() finds it.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static PreferenceFragment screen(ActivitySettings a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(ViewIds.settingsContainer);
    }

    /** Taps the row that shows this preference, as a finger would. */
    private static void tap(ActivitySettings a, Preference p) {
        ListView list = screen(a).getView().findViewById(android.R.id.list);
        // Rows are matched to the preference by identity, so a preference absent from the list is
        // never clicked; the idle afterwards lets the click's dialog or started activity appear.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == p)
                list.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    private static void tap(ActivitySettings a, String key) {
        tap(a, screen(a).findPreference(key));
    }

    @Test
    public void indexOpensEachPage() {
        // Page 0 is the index, shown by SettingsFragment2.
        ActivitySettings index = open(ActivitySettings.createPageIntent(0));
        assertTrue(screen(index) instanceof SettingsFragment2);
        assertEquals("Settings", index.getSupportActionBar().getTitle());

        // rows after the upgrade entry (unpaid): General, Sync, Notifications, Format, Backups
        int[] pages = {1, 5, 4, 3, 2};
        // Index row r + 1 pairs with pages[r], skipping the upgrade entry at 0: row 1 is General,
        // whose intent carries page 1 and opens SettingsFragment, and row 2 is Sync, page 5,
        // SyncSettingsFragment2.
        Class<?>[] screens = {SettingsFragment.class, SyncSettingsFragment2.class, SyncSettingsFragment.class,
                SettingsFragment4.class, SettingsFragment3.class};
        for (int row = 0; row < pages.length; row++) {
            Preference entry = (Preference) screen(index).getPreferenceScreen().getPreference(row + 1);
            tap(index, entry);
            // The intent the index started is opened as a new activity; its action bar title must
            // be the entry's title.
            Intent next = shadowOf(index).getNextStartedActivity();
            assertEquals(pages[row], next.getIntExtra("page", -1));
            ActivitySettings page = open(next);
            assertEquals(screens[row], screen(page).getClass());
            assertEquals(entry.getTitle(), page.getSupportActionBar().getTitle());

            // back leaves for the main screen
            page.getOnBackPressedDispatcher().onBackPressed();
            // Back both starts ActivityMain and finishes the page.
            assertEquals(ActivityMain.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void eachPageStoresItsChangeWhereSyncSettingsReadsIt() {
        // Each key starts unticked after freshInstall, so one tap turns it on, and the getter
        // shows it was stored where SyncSettings reads it.
        tap(open(ActivitySettings.createPageIntent(1)), "kso");
        assertTrue(SyncSettings.isKsoEnabled(app));

        tap(open(ActivitySettings.createPageIntent(2)), "fixupAAC");
        assertTrue(SyncSettings.isFixupAacEnabled(app));

        // the player integration can be turned on once another player is installed
        PackageInfo player = new PackageInfo();
        player.packageName = PlayerPackages.getAnotherPlayerPackage();
        shadowOf(app.getPackageManager()).installPackage(player);
        // The package is installed before page 3 opens, so the page is built with the player
        // present.
        tap(open(ActivitySettings.createPageIntent(3)), "enableRocket");
        assertTrue(SyncSettings.isRocketEnabled());

        tap(open(ActivitySettings.createPageIntent(4)), "reversesyncphotos");
        assertTrue(SyncSettings.isReverseSyncPhotos(app));

        tap(open(ActivitySettings.createPageIntent(5)), "syncOnlyChecked");
        assertTrue(SyncSettings.isSyncOnlyChecked(app));
    }

    /** "Automatic sync", with an interval set, keeps the sync job while ticked and drops it while unticked. */
    @Test
    public void automaticSyncTickSchedulesTheSync() {
        ActivitySettings a = open(ActivitySettings.createPageIntent(1));
        // The interval row opens a list dialog; choosing item 2 gives an interval, so the tick has
        // a job to keep.
        tap(a, "synchronizationInterval");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Expected pending jobs before each tap: 1 while ticked, 0 after the first tap unticks, 1
        // after the second ticks again; the third tap comes after the last check.
        for (int pending : new int[]{1, 0, 1}) {
            assertEquals(pending, js.getAllPendingJobs().size());
            tap(a, "aah");
        }
    }

    @Test
    public void emptyFolderNameIsRefusedWithItsMessage() {
        ActivitySettings a = open(ActivitySettings.createPageIntent(4));
        // The sync box for this folder is ticked before its name row is tapped.
        tap(a, "syncAmazonChecked");
        tap(a, "amazonFolderName");
        EditTextPreference name = (EditTextPreference) screen(a).findPreference("amazonFolderName");
        name.getEditText().setText("");
        ((AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("The folder name cannot be empty.", ShadowToast.getTextOfLatestToast());
        // Both the value SyncSettings reads and the preference's own text keep "music", so nothing
        // was stored.
        assertEquals("music", SyncSettings.getAmazonFolderName(a));
        assertEquals("music", name.getText());
    }
}
