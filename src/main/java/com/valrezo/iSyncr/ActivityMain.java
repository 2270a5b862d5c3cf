/*
 * Runs the app's main screen: the nav list and the options menu both go through showPage, which
 * turns a page number into a fragment swapped into the content frame, or into an action such as
 * opening settings, launching another app or showing a dialog. currentPage holds the shown page.
 * It is saved under "state" across recreation and decides which nav row is highlighted. On resume,
 * once the sync controller built at the end of onCreate is running, the startup checks show at
 * most one storage-copy dialog; only when none applies do they request a sync, register the
 * message receiver and start a full media sync. MainUiHandler handles marker request objects for
 * syncing and settings checks, and its sync path registers the host listener that feeds discovered
 * hosts to the Wi-Fi fragment until onPause removes it.
 */
package com.valrezo.iSyncr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.DeviceStates.DeviceState;
import com.valrezo.tools.ThreadRunner;

import app.velvetec.ActivityResultHandler;
import app.velvetec.ConnectivityCheck;
import app.velvetec.DeviceCapabilities;

import app.library.HostDiscovery;
import app.library.HostInfo;

import app.mediastore.MediaStoreUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lifecycle.LifecycleListener;
import lifecycle.LifecycleOwner;

import disposables.DisposableGroup;

import bootstrap.hooks.ActivityHook;

import startup.hooks.ProcessHook;

import state.LibraryState;
import state.LibraryStateProvider;

import app.settings.LogFragment;
import app.settings.SyncManager;
import app.settings.PlaylistSelectorFragment;
import app.settings.ToolsFragment;
import app.settings.WifiSyncFragment;
import app.settings.SyncStatsFragment;
import app.settings.SyncSettings;
import app.settings.MediaUtils;
import app.settings.AnalyticsEvents;
import settings.ColorIds;
import app.settings.StorageAccessHelper;
import app.settings.DrawableIds;
import app.settings.ViewIds;
import app.settings.LayoutIds;
import app.settings.SyncHistoryFragment;
import app.settings.StringResIds;
import app.settings.SupportMailer;
import app.settings.StyleResIds;
import app.settings.StoragePrefs;
import app.settings.DirectoryProvider;
import app.settings.ErrorLogger;
import app.settings.HelpFragment;
import app.settings.UsbSyncFragment;
import app.settings.SyncBaseFragment;
import app.settings.PremiumFacade;

public class ActivityMain extends ActivityCallback implements LifecycleListener
{
    public static boolean active = true;
    /** Cleared by StoragePrefs whenever a stored storage location changes. */
    public static boolean storageChecked = false;
    public ActionBar actionBar;
    public WifiSyncFragment contentFragment;
    SyncController syncController;
    private final DisposableGroup disposables = new DisposableGroup();
    /**
     * Set only by showPendingFragment and cleared by every showPage call; while it is true, Back
     * returns to the sync stats page instead of popping fragments.
     */
    boolean pendingSyncReturn = false;
    /**
     * Refresh-item flag. showPage keeps it only on page 0 and never sets it, so a page change can
     * turn it off but never on.
     */
    boolean showRefreshItem = false;
    /**
     * When true, onCreateOptionsMenu shows the refresh item as a progress layout instead of the
     * refresh icon; showPage clears it on every page but 0.
     */
    boolean showProgressItem = false;
    /**
     * Adds the overflow item with id 4, which opens LogFragment; showPage sets it only for page 3.
     */
    boolean showBrowseItem = false;
    /**
     * Set when page 6 is requested in showPage.
     */
    boolean needsRestart = false;
    /**
     * Exclusive upper bound on the value saveSelectedPage stores; with 3, only 0, 1 and 2 are
     * saved.
     */
    private int visibleNavCount = 3;
    /**
     * The page in the content frame, or -1 until one is shown. It is saved under "state" and
     * compared with pageAt(position) to colour the selected nav row. Pages 2, 6, 7 and 9 never
     * become current.
     */
    private int currentPage = -1;
    /**
     * The index saveSelectedPage writes when the activity pauses.
     */
    private int pendingPage = 0;
    /**
     * Added to HostDiscovery by a sync request, removed in onPause and set to null in onDestroy.
     */
    private FileListListener fileListListener = new FileListListener();
    private ListView navList;
    /**
     * Taken by MainUiHandler's sync request around the migration check and progress dialog, and by
     * the message receiver.
     */
    private final Object stateLock = new Object();
    private TextView titleView;
    /**
     * Queues the activity's sync, check and startup requests; see MainUiHandler.
     */
    private MainUiHandler uiHandler = new MainUiHandler();
    /**
     * Library state read by the check request to decide whether play-count tracking is turned on.
     */
    private LibraryState appSettings = null;
    /**
     * Holds the activity weakly and refreshes the menu only for premium users; unregistered in
     * onDestroy.
     */
    private ActivityReceiver statusReceiver = new ActivityReceiver(this);
    /**
     * Home menu item flag. showPage turns it on for every page and off for page 0, where home is
     * already shown.
     */
    private boolean showSettingsItem;
    /**
     * Registered for the "com.valrezo.iSyncr.MC" action only in the last branch of
     * runStartupChecks, and unregistered in onPause.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                synchronized (stateLock)
                {
                }
            }
            catch (NullPointerException eNPE)
            {
            }
            catch (IllegalStateException eNPE)
            {
            }
        }
    };

    private void refreshTick()
    {

    }

    private void registerListener()
    {
        try
        {
            // Any exception from registration is ignored, so the sync request path carries on.
            HostDiscovery.addListener(fileListListener);
        }
        catch (Exception ignored)
        {
        }
    }

    private void unregisterListener()
    {
        try
        {
            // Called from onPause whether or not the listener was ever added; failures are
            // ignored.
            HostDiscovery.removeListener(fileListListener);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * The nav list's rows, in page order. Page 6, which only sets the restart flag, has no row, so
     * pageAt moves the later rows one page on. The zero entries have no string resource.
     */
    private static final Integer[] navItems = new Integer[] {
            StringResIds.titleHome,
            StringResIds.titleFiles,
            0,
            StringResIds.titleSyncStats,
            StringResIds.titleConnection,
            StringResIds.titlePlaylists,
            StringResIds.labelGetDesktop,
            0,
            StringResIds.titleTools,
            StringResIds.titleHelp
    };

    /**
     * Turns a nav row into a page number by skipping page 6. Rows 0 to 5 keep their number, row 6
     * becomes page 7 and row 9 becomes page 10. The setItemChecked call in showPage does the
     * reverse.
     */
    private static int pageAt(int position)
    {
        return position < 6 ? position : position + 1;
    }



    /**
     * Returns the cached Wi-Fi fragment and looks it up in the content frame when the cache is
     * empty. showPage clears the cache on every page change, so a replaced fragment is not
     * returned. The result stays null while any other fragment type is shown.
     */
    private WifiSyncFragment findContentFragment()
    {
        if (contentFragment == null)
        {
            try
            {
                Fragment f = getFragmentManager().findFragmentById(ViewIds.contentFrame);
                if (f instanceof WifiSyncFragment)
                    contentFragment = (WifiSyncFragment) f;
            }
            catch (ClassCastException cce)
            {
                contentFragment = null;
            }
        }
        return contentFragment;
    }

    /**
     * Every entry into the startup checks goes through here: resume on Android P and later, the
     * InfoDialog button, and an activity result handled by ActivityResults.
     */
    private void scheduleStartup()
    {
        ThreadRunner.runAsync(this::runStartupChecks);
    }

    private void runDeferredWork()
    {
        SupportMailer.maybeShowUpgradePrompt(this, false);
        SupportMailer.startBackgroundWork();
    }

    /**
     * Shows the first dialog whose condition holds, in this order: SD-card permission flag,
     * existing external syncr folder, renamed primary folder, existing internal syncr folder,
     * renamed secondary folder. Each copy dialog's button can start a folder sync, and the normal
     * start below runs only when none of the five conditions applies.
     */
    private void runStartupChecks()
    {
        if (StoragePrefs.isSdCardPermissionFlag())
        {
            CopyToDocumentsDialog d = new CopyToDocumentsDialog();
            showDialogFragment(d);
        }
        else if (hasPrimaryFolder())
        {
            CopyExternalDialog d = new CopyExternalDialog();
            showDialogFragment(d);
        }
        else if (needsPrimaryCopy())
        {
            CopyNamedPrimaryDialog d = new CopyNamedPrimaryDialog();
            showDialogFragment(d);
        }
        else if (hasSecondaryFolder())
        {
            CopySecondaryDialog d = new CopySecondaryDialog();
            showDialogFragment(d);
        }
        else if (needsSecondaryCopy())
        {
            CopyNamedSecondaryDialog d = new CopyNamedSecondaryDialog();
            showDialogFragment(d);
        }
        else
        {
            // Normal start: the sync request shows the progress dialog and registers the host
            // listener. The receiver, the install event, the deferred upgrade work and a full
            // media sync follow.
            uiHandler.requestSync();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valrezo.iSyncr.MC");
            ActivityResults.registerReceiver(this, messageReceiver, filter);
            AnalyticsEvents.sendInstallEvent();
            // The upgrade prompt and background work are posted to the UI thread and run after
            // this chain returns.
            ThreadRunner.postToUiThread(this::runDeferredWork);
            MediaSyncManager.runFullSync(ResourceStrings.context, null);
        }
    }

    /**
     * Click handler of the custom title view: logs a USB tutorial event, then opens the tutorial
     * page.
     */
    private void openTutorial(View clickedView)
    {
        AnalyticsEvents.sendUsbTutorialEvent();
        PremiumFacade.openUrl(this, "http://www.tutorials.example/iSyncr/Tutorials/USB/iSyncrDesktop");
    }

    /**
     * Nav rows reach pages through pageAt, so row 6 opens page 7 and never the restart page.
     */
    private void onNavItemClick(AdapterView a, View v, int position, long id)
    {
        showPage(pageAt(position));
    }

    /**
     * Stores pendingPage only when it lies in 0 to visibleNavCount - 1; onPause runs this through
     * ThreadRunner.runAsync.
     */
    private void saveSelectedPage()
    {
        if (pendingPage >= 0 && pendingPage < visibleNavCount)
        {
            SyncSettings.setTrackPlayCount(this, pendingPage);
        }
    }

    /**
     * Ignores the call when the action bar has not been set yet.
     */
    private void setActionBarTitle(String title)
    {
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    /**
     * True when the library is ready, the second folder name setting is not "syncr" and no backup
     * URI is stored; this selects CopyNamedPrimaryDialog.
     */
    public static boolean needsPrimaryCopy()
    {
        return MediaUtils.isLibraryReady() && !SyncSettings.getSyncrFolderName2().equals("syncr") && StoragePrefs.getBackupUri() == null;
    }

    /**
     * True only when the library is ready, no export URI is stored, external storage is available
     * and its "syncr" folder passes FileUtils.isUsableDir; this selects CopyExternalDialog.
     */
    public static boolean hasPrimaryFolder()
    {
        if (MediaUtils.isLibraryReady() && StoragePrefs.getExportUri() == null)
        {
            DeviceState di = SyncManager.getInstance();
            if (di.isExternalAvailable())
            {
                File exdir = new File(di.getExternalPath());
                File mediaDir = new File(exdir, "syncr");
                if (FileUtils.isUsableDir(mediaDir))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the library is ready, the third folder name setting is not "syncr" and no import
     * URI is stored; this selects CopyNamedSecondaryDialog.
     */
    public static boolean needsSecondaryCopy()
    {
        return MediaUtils.isLibraryReady() && !SyncSettings.getSyncrFolderName3().equals("syncr") && StoragePrefs.getImportUri() == null;
    }

    /**
     * Same test as hasPrimaryFolder but against internal storage and the temp URI; this selects
     * CopySecondaryDialog.
     */
    public static boolean hasSecondaryFolder()
    {
        if (MediaUtils.isLibraryReady() && StoragePrefs.getTempUri() == null)
        {
            DeviceState di = SyncManager.getInstance();
            if (di.isInternalAvailable())
            {
                File exdir = new File(di.getInternalPath());
                File mediaDir = new File(exdir, "syncr");
                if (FileUtils.isUsableDir(mediaDir))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the premium screen from this activity, tagged "main_activity".
     */
    private void openUpgradePage(Context c)
    {
        PremiumFacade.startScreen(this, "main_activity");
    }

    /**
     * Returns false and shows nothing when the activity is null or finishing. The activity must be
     * an AppCompatActivity, because the cast throws ClassCastException otherwise.
     */
    public static boolean showSupportDialog(Activity activity)
    {
        if (activity == null || activity.isFinishing())
            return false;

        androidx.fragment.app.FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        PremiumFacade.showPremiumFragment(fm);
        return true;
    }

    /**
     * Posts to the UI thread so it can be called from any thread; showPage uses it for every page
     * that has a title.
     */
    private void setTitleOnUi(String title)
    {
        ThreadRunner.postToUiThread(() -> setActionBarTitle(title));
    }

    /**
     * Each flag setter invalidates the menu, so onCreateOptionsMenu rebuilds it with the new
     * value.
     */
    private void setShowBrowseItem(boolean show)
    {
        showBrowseItem = show;
        invalidateOptionsMenu();
    }

    private void setShowRefreshItem(boolean show)
    {
        showRefreshItem = show;
        invalidateOptionsMenu();
    }

    /**
     * Only the home logo toggles. The custom title view stays enabled either way. showPage enables
     * the logo only for page 1.
     */
    private void setHomeEnabled(boolean enabled)
    {
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayShowHomeEnabled(enabled);
            ab.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Hands the pair to the Wi-Fi fragment as a manual host entry; does nothing while another
     * fragment is shown.
     */
    public void showFragmentMessage(String title, String detail)
    {
        WifiSyncFragment wsf = findContentFragment();
        if (wsf != null)
        {
            wsf.addManualHost(title, detail);
        }
    }

    /**
     * Uses the cached field only, so after showPage has cleared it this does nothing until
     * findContentFragment fills it again.
     */
    public void refreshContentFragment()
    {
        if (contentFragment != null)
        {
            contentFragment.resetPlaylist();
        }
    }

    /**
     * Returns the content frame's fragment when it is a SyncBaseFragment, otherwise null.
     */
    public SyncBaseFragment findListFragment()
    {
        Fragment f = getFragmentManager().findFragmentById(ViewIds.contentFrame);
        if (f instanceof SyncBaseFragment)
            return (SyncBaseFragment) f;
        return null;
    }

    /**
     * Gives the title for a page number. Pages 2 and 8 are headers and page 6 has no case, so all
     * three return an empty string, as does any unknown page.
     */
    public String getPageTitle(int page)
    {
        switch (page)
        {
            case 0:
                return ResourceStrings.get(StringResIds.titleHome);
            case 1:
                return ResourceStrings.get(StringResIds.titleFiles);
            case 2:
                return ""; // header
            case 3:
                return ResourceStrings.get(StringResIds.titleSyncStats);
            case 4:
                return ResourceStrings.get(StringResIds.titleConnection);
            case 5:
                return ResourceStrings.get(StringResIds.titlePlaylists);
            case 7:
                return ResourceStrings.get(StringResIds.labelGetDesktop);
            case 8:
                return ""; // header
            case 9:
                return ResourceStrings.get(StringResIds.titleTools);
            case 10:
                return ResourceStrings.get(StringResIds.titleHelp);
            default:
                return "";
        }
    }

    /**
     * Wraps the refresh flag setter so that any exception is logged instead of thrown.
     */
    public void updateRefreshItem(boolean show)
    {
        try
        {
            setShowRefreshItem(show);
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Refreshes the content only when it is a ConnectionFragment; any other fragment is left
     * alone.
     */
    public void refreshFragment()
    {
        Fragment f = getFragmentManager().findFragmentById(ViewIds.contentFrame);
        if (f instanceof ConnectionFragment)
        {
            ((ConnectionFragment) f).refresh();
        }
    }

    /**
     * Acts only while the activity is not finishing and has reached CREATED. It starts the sync
     * controller when it is idle, runs the startup checks on Android P and later, resets
     * SyncManager and, in sync-folder mode, switches to page 3. syncController is assigned at the
     * end of onCreate, so this must run after it.
     */
    @Override
    public void onLifecycleResume(LifecycleOwner owner)
    {
        if (!isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
        {
            if (!syncController.isRunning())
                syncController.start();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                scheduleStartup();
            SyncManager.reset(this);
            if (SyncSettings.isSyncFolder())
            {
                currentPage = 3;
                showPage(currentPage);
            }
        }
    }

    public void onPendingRestart()
    {
    }

    /**
     * Opens the settings activity at page 0; a failed start is ignored.
     */
    public void openSettings()
    {
        try {
            startActivity(ActivitySettings.createPageIntent(0));
        } catch (Exception ignored) { }
    }

    /**
     * Looks the Wi-Fi fragment up again first, because showPage clears the cache. It then
     * refreshes that fragment and hides the refresh item, and does nothing on other pages.
     */
    public void finishRefresh()
    {
        findContentFragment();
        if (contentFragment != null)
        {
            contentFragment.refreshAfterScheduleDefault();
            setShowRefreshItem(false);
        }
    }

    /**
     * Uses the cached field only, like refreshContentFragment, so it does nothing after a page
     * change until the cache is filled again.
     */
    public void reloadFragment()
    {
        if (contentFragment != null)
        {
            contentFragment.showTimeoutMessage();
        }
    }

    /**
     * Page numbers are the nav list positions passed through pageAt from onNavItemClick. Page 0 is
     * the only page that allows a refresh item and the only one that hides the home menu item.
     */
    protected void showPage(int page)
    {
        // Every page change ends sync-history return mode and drops the cached Wi-Fi fragment.
        pendingSyncReturn = false;
        contentFragment = null;
        showSettingsItem = true;
        // pages that do not become the current page
        List<Integer> faux = new ArrayList(5);
        faux.add(2);
        faux.add(6);
        faux.add(7);
        faux.add(9);
        // Header page 2, restart page 6 and action pages 7 and 9 leave currentPage alone, so the
        // nav highlight and saved state keep the last real page.
        if (!faux.contains(page))
            currentPage = page;
        // Home logo only on the files page, stats-log item only on page 3, progress item kept only
        // on page 0.
        setHomeEnabled(page == 1);
        setShowBrowseItem(page == 3);
        if (page != 0)
            setShowProgressItem(false);
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentById(ViewIds.contentFrame);
        boolean canRefresh = false;
        switch (page)
        {
            case 0:
                setTitleOnUi(getPageTitle(0));
                // Keeps an existing Wi-Fi fragment so its state survives; the replace below puts
                // the same instance back.
                if (!(f instanceof WifiSyncFragment))
                    f = new WifiSyncFragment();
                canRefresh = true;
                showSettingsItem = false;
                break;
            case 1:
                setTitleOnUi(getPageTitle(1));
                f = new UsbSyncFragment();
                break;
            case 3:
                setTitleOnUi(getPageTitle(3));
                f = new SyncStatsFragment();
                break;
            case 4:
                // Returns without swapping the fragment when ConnectivityCheck reports no
                // connection for the stored Wi-Fi state.
                if (!ConnectivityCheck.isConnected(SyncSettings.isWifiConnected()))
                    return;
                setTitleOnUi(getPageTitle(4));
                f = new ConnectionFragment();
                break;
            case 5:
                setTitleOnUi(getPageTitle(5));
                f = new PlaylistSelectorFragment();
                break;
            case 6:
                // Page 6 only flags a restart, with no fragment and no nav row.
                needsRestart = true;
                onPendingRestart();
                return;
            case 7:
                // When the promoted player app (cachedValue) is installed it is launched; otherwise a dialog is shown.
                // Neither path swaps a fragment.
                if (ActivityResults.isAppInstalled(this, SyncSettings.cachedValue, false))
                {
                    ActivityResults.launchApp(this, SyncSettings.cachedValue, Intent.FLAG_ACTIVITY_NEW_TASK);
                    return;
                }
                else
                {
                    MissingDesktopDialog d = new MissingDesktopDialog();
                    showDialogFragment(d);
                    return;
                }
            // Page 9 opens the settings activity, not ToolsFragment.
            case 9:
                openSettings();
                return;
            case 10:
                setTitleOnUi(getPageTitle(10));
                f = new HelpFragment();
                break;
            default:
                return;
        }
        // commitAllowingStateLoss lets a page change made after onSaveInstanceState go through
        // instead of throwing. The replaced fragment is not added to the back stack.
        FragmentTransaction tx = fm.beginTransaction();
        tx.replace(ViewIds.contentFrame, f).commitAllowingStateLoss();
        if (navList != null)
        {
            // Reverses pageAt: pages above 6 sit one row higher, so page 10 checks row 9 and page
            // 3 checks row 3.
            navList.setItemChecked(page > 6 ? page - 1 : page, true);
        }
        // The refresh item survives only on page 0; every other page turns it off and no page
        // turns it on.
        showRefreshItem = showRefreshItem && canRefresh;
        invalidateOptionsMenu();
    }

    public void setShowProgressItem(boolean show)
    {
        showProgressItem = show;
        invalidateOptionsMenu();
    }

    public void showAboutPage()
    {
        showPage(10);
    }

    /**
     * A result goes to the first handler that takes it. MediaStoreUtils comes first, then
     * ActivityResults, whose handled results rerun the startup checks, then request 100 with
     * RESULT_OK, which opens the home page. Anything else goes to the superclass.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        if (MediaStoreUtils.onActivityResult(this, requestCode, resultCode, data))
            return;
        if (ActivityResults.handleActivityResult(this, requestCode, resultCode, data, m -> {
        }))
        {
            scheduleStartup();
            return;
        }
        if (requestCode == 100 && resultCode == Activity.RESULT_OK)
        {
            showPage(0);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration cf)
    {
        super.onConfigurationChanged(cf);
    }

    @TargetApi(21)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The hooks and the theme are applied before super.onCreate, because a theme has to be set
        // before any view is created to apply to it.
        ProcessHook.process(this);
        ActivityHook.attach(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setTheme(StyleResIds.appTheme);
        super.onCreate(savedInstanceState);
        try
        {
            // Edge-to-edge: the window draws behind the system bars, so the insets listener below
            // has to pad the content itself.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            DeviceCapabilities.setupWindow();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            setContentView(LayoutIds.activityMain);

            // Apply edge-to-edge insets: padding for content, margin for toolbar
            View root = findViewById(ViewIds.rootView);
            Toolbar tb = findViewById(ViewIds.toolbar);
            View appInset = findViewById(ViewIds.contentFrame);
            View playerInset = findViewById(ViewIds.bottomPanel);
            // The toolbar gets the status bar height as its top margin, and the content frame is
            // padded on all four sides. The bottom panel keeps its own top padding and takes only
            // the side and bottom insets. The insets are returned unconsumed, so child views still
            // receive them.
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tb.getLayoutParams();
                lp.topMargin = bars.top;
                tb.setLayoutParams(lp);
                if (appInset != null) {
                    appInset.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                }
                if (playerInset != null) {
                    playerInset.setPadding(bars.left, playerInset.getPaddingTop(), bars.right, bars.bottom);
                }
                return insets;
            });
            // Must come before the getSupportActionBar calls below, which would return null
            // without it.
            setSupportActionBar(tb);

            tb.setOverflowIcon(ContextCompat.getDrawable(this, DrawableIds.overflowIcon));

            LayoutInflater inflater = LayoutInflater.from(this);
            // Custom title view; clicking it opens the USB tutorial.
            View v = inflater.inflate(LayoutIds.actionBarTitle, null);
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            titleView = (TextView) v.findViewById(ViewIds.titleText);
            titleView.setText(ResourceStrings.get(StringResIds.titleDefault));
            ISyncrApp.applyRegularFont(this, titleView);
            titleView.setOnClickListener(this::openTutorial);
            // Placed at the right edge of the action bar.
            getSupportActionBar().setCustomView(v,
                    new ActionBar.LayoutParams(Gravity.RIGHT));
            navList = findViewById(ViewIds.navList);
            if (navList != null)
            {
                // NavAdapter builds the row views; clicks go through pageAt to showPage.
                navList.setAdapter(new NavAdapter(this, LayoutIds.navItem, navItems));
                navList.setOnItemClickListener(this::onNavItemClick);
            }
            actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            // Empty title, so only the custom view shows until a page sets one through
            // setTitleOnUi.
            actionBar.setTitle("");
            // Set a transparent background for the ActionBar
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            appSettings = LibraryStateProvider.getState();
            // Fresh start: sync-folder mode opens page 3, and playlist mode shows ToolsFragment
            // directly with currentPage left at -1. Otherwise page 0 opens.
            if (savedInstanceState == null)
            {
                if (SyncSettings.isSyncFolder())
                {
                    currentPage = 3;
                    showPage(currentPage);
                }
                else
                {
                    if (SyncSettings.isUsePlaylists(this))
                    {
                        Fragment f = new ToolsFragment();
                        FragmentTransaction tx = getFragmentManager().beginTransaction();
                        tx.replace(ViewIds.contentFrame, f).commit();
                    }
                    else
                    {
                        currentPage = 0;
                        showPage(currentPage);
                    }
                }
            }
            else
            {
                // Restores the page saved by onSaveInstanceState; -1 means no page had been shown,
                // so the fragment the framework restores stays as is.
                currentPage = savedInstanceState.getInt("state");
                if (currentPage != -1)
                    showPage(currentPage);
            }
        }
        catch (Exception ex)
        {
            // Any failure while building the UI is logged, and the rest of onCreate still runs.
            Logger.logError(ex);
        }
        // computeResult accepts a StartupRequest but takes no action for it.
        uiHandler.requestStartup();

        // Back is handled in this order: sync-history mode returns to stats, then the back stack
        // pops. When neither applies, the callback disables itself and re-dispatches so the system
        // default handles the press.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (pendingSyncReturn) {
                    showSyncPage();
                } else if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        SyncController.Callback callback = new SyncController.Callback()
        {
            @Override
            public void a()
            {
            }

            @Override
            public void b()
            {
            }
        };

        // Built last in onCreate; onLifecycleResume dereferences it.
        syncController = new SyncController(this, SyncController.defaultConfig(), callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Upgrade item, id 2, added only while SupportMailer asks for it.
        if (SupportMailer.shouldShowUpgradeSnackbar())
        {
            MenuItem upgradeItem = menu.add(0, 2, 2, ResourceStrings.get(StringResIds.menuUpgrade));
            upgradeItem.setIcon(DrawableIds.upgradeIcon);
            upgradeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // The progress and refresh items share id 0 and only one is added, progress first; the
        // progress form shows a layout in place of an icon.
        if (showProgressItem)
        {
            MenuItem refreshItem = menu.add(0, 0, 0, ResourceStrings.get(StringResIds.menuRefresh));
            refreshItem.setActionView(LayoutIds.refreshProgress);
            refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else if (showRefreshItem)
        {
            MenuItem refreshItem = menu.add(0, 0, 0, ResourceStrings.get(StringResIds.menuRefresh));
            refreshItem.setIcon(DrawableIds.refreshIcon);
            refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Home item, id 5; absent on page 0, where showPage clears the flag.
        if (showSettingsItem)
        {
            // Home
            MenuItem homeItem = menu.add(0, 5, 5, ResourceStrings.get(StringResIds.titleHome));
            homeItem.setIcon(DrawableIds.homeIcon);
            homeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Files
        MenuItem filesItem = menu.add(0, 6, 6, ResourceStrings.get(StringResIds.titleFiles));
        filesItem.setIcon(DrawableIds.filesIcon);
        filesItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Stats
        menu.add(0, 7, 7, ResourceStrings.get(StringResIds.titleSyncStats))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Connection
        menu.add(0, 8, 8, ResourceStrings.get(StringResIds.titleConnection))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Playlists
        menu.add(0, 9, 9, ResourceStrings.get(StringResIds.titlePlaylists))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Get or open the promoted player app
        String hl = ResourceStrings.get(StringResIds.labelGetDesktop);
        // The item's label changes to the "open" wording when the app is installed.
        if (ActivityResults.isAppInstalled(this, SyncSettings.cachedValue, false))
            hl = ResourceStrings.get(StringResIds.labelOpenDesktop);
        menu.add(0, 11, 11, hl).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Tools
        menu.add(0, 12, 12, ResourceStrings.get(StringResIds.titleTools))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Rate item, id 14, added only while the notify count is below 2, that is at 0 or 1.
        if (SyncSettings.getNotifyCount() < 2)
        {
            // Rate
            menu.add(0, 14, 14, ResourceStrings.get(StringResIds.menuRate))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // Help
        menu.add(0, 13, 13, ResourceStrings.get(StringResIds.titleHelp))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Id 4 carries the stats title but opens LogFragment in onOptionsItemSelected.
        if (showBrowseItem)
        {
            MenuItem statsItem = menu.add(0, 4, 4, ResourceStrings.get(StringResIds.titleSyncStats));
            statsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        menu.add(0, 15, 15, ResourceStrings.get(StringResIds.menuSupport))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 16, 16, ResourceStrings.get(StringResIds.menuEmail))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Releases what the activity owns: the status receiver, pending UI requests, the host
        // listener reference and the disposables.
        super.onDestroy();
        ActivityResults.unregisterReceiver(this, statusReceiver);
        statusReceiver = null;
        if (uiHandler != null)
            uiHandler.cancel();
        fileListListener = null;
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids match those added in onCreateOptionsMenu; 1, 3 and 10 are not among those this class
        // adds. The toolbar home button opens the help page.
        int itemId = item.getItemId();
        switch (itemId)
        {
            case 0:
                // refresh
                finishRefresh();
                return true;
            case 1:
                showPage(10);
                return true;
            case 2:
                ISyncrApp.logEvent("Purchase", "Overflow", "Upgrade Clicked ", 0L);
                openUpgradePage(this);
                return true;
            case android.R.id.home:
                showPage(10);
                return true;
            case 3:
                openSettings();
                return true;
            case 4:
                // Replaces the content directly, without showPage, so currentPage and the menu
                // flags are unchanged.
                Fragment f = new LogFragment();
                getFragmentManager().beginTransaction()
                        .replace(ViewIds.contentFrame, f).commitAllowingStateLoss();
                return true;
            case 5:
                showHomePage();
                return true;
            case 6:
                showFilesPage();
                return true;
            case 7:
                showPage(3);
                return true;
            case 8:
                showPage(4);
                return true;
            case 9:
                showPage(5);
                return true;
            case 10:
                showPage(6);
                return true;
            case 11:
                showPage(7);
                return true;
            case 12:
                // Tools
                showPage(9);
                return true;
            case 13:
                showPage(10);
                return true;
            case 14:
                showSupportDialog(this); // rate
                return true;
            case 15:
                // Returns false after opening support, so the framework treats the click as not
                // consumed.
                PremiumFacade.showPremiumActivity(this); // support
                return false;

            case 16:
                PremiumFacade.showEmailSupport(this); // email
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause()
    {
        // Removes the host listener and saves the selected page through runAsync. The message
        // receiver is unregistered inside a try, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, as happens when
        // startup stopped at a copy dialog.
        super.onPause();
        unregisterListener();
        ThreadRunner.runAsync(this::saveSelectedPage);
        try
        {
            unregisterReceiver(messageReceiver);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Pairs with the "state" read in onCreate.
        savedInstanceState.putInt("state", currentPage);
    }

    @Override
    public void onStart()
    {
        // Queues a settings check on every start, before the superclass start runs.
        uiHandler.requestCheck();
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void showSyncPage()
    {
        showPage(3);
    }

    /**
     * Shows sync history without going through showPage, so currentPage keeps its value; the flag
     * makes Back return to page 3.
     */
    public void showPendingFragment()
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        pendingSyncReturn = true;
        Fragment f = new SyncHistoryFragment();
        tx.replace(ViewIds.contentFrame, f).commitAllowingStateLoss();
    }

    public void showFilesPage()
    {
        showPage(1);
    }

    public void showHomePage()
    {
        showPage(0);
    }

    /** InfoDialog's button: the startup checks go on. */
    public void onInfoConfirmed()
    {
        scheduleStartup();
    }

    public static void start(Activity activity)
    {
        // Starts this activity from another one, with no extras or flags.
        activity.startActivity(new Intent(activity, ActivityMain.class));
    }

    /**
     * Holds the activity softly so the adapter does not keep it alive; once it has been collected,
     * getView hands back the given view unchanged.
     */
    public static class NavAdapter extends ArrayAdapter<Integer>
    {
        SoftReference<ActivityMain> mainRef;

        public NavAdapter(ActivityMain main, int resource, Integer[] data)
        {
            super(main, resource, data);
            mainRef = new SoftReference<>(main);
        }

        @Override
        public View getView(int pos, View listitem, ViewGroup p4)
        {
            ActivityMain activity = mainRef.get();
            if (activity == null)
                return listitem;

            // do we have to inflate?
            boolean needsInflate = listitem == null;

            // do we have to inflate new view because what we have can't be reused?
            if (!needsInflate)
            {
                ViewHolder vh = (ViewHolder) listitem.getTag();
                // Position 2 uses the header layout and every other row uses the item layout, so a
                // recycled view is reused only when its holder's header flag matches the row.
                if ((pos == 2 && !vh.isHeader) || (pos != 2 && vh.isHeader))
                    needsInflate = true;
            }

            // inflate what we need new
            if (needsInflate)
            {
                LayoutInflater inflater = LayoutInflater.from(activity);
                if (pos == 2)
                {
                    listitem = inflater.inflate(LayoutIds.navHeader, p4, false);
                    ViewHolder vh = new ViewHolder();
                    vh.isHeader = true;
                    listitem.setTag(vh);
                }
                else
                {
                    listitem = inflater.inflate(LayoutIds.navItem, p4, false);
                    ViewHolder vh = new ViewHolder();
                    vh.labelView = (TextView) listitem.findViewById(android.R.id.text1);
                    vh.iconView = (ImageView) listitem.findViewById(ViewIds.navIcon);
                    ISyncrApp.applyRegularFont(activity, vh.labelView);
                    vh.isHeader = false;
                    listitem.setTag(vh);
                }
            }

            ViewHolder vh = null;
            vh = (ViewHolder) listitem.getTag();

            // Highlights the row whose page equals currentPage, compared through pageAt so that
            // row 9 matches page 10.
            if (pageAt(pos) == activity.currentPage)
                vh.labelView.setTextColor(mainRef.get().getResources().getColor(ColorIds.navSelected));
            else if (vh.labelView != null)
                vh.labelView.setTextColor(activity.getResources().getColor(ColorIds.navNormal));

            // Only rows 0 and 1 show icons; other rows hide any icon the recycled view still
            // carried.
            if (pos == 0)
            {
                vh.iconView.setVisibility(View.VISIBLE);
                vh.iconView.setImageResource(DrawableIds.homeIcon);
            }
            else if (pos == 1)
            {
                vh.iconView.setVisibility(View.VISIBLE);
                vh.iconView.setImageResource(DrawableIds.filesIcon);
            }
            else if (vh.iconView != null)
            {
                vh.iconView.setVisibility(View.GONE);
            }

            String labTxt = null;
            // Positions 2 and 7 return before any text is set; isEnabled also makes these two rows
            // unclickable.
            if (pos == 7 || pos == 2)
            {
                return listitem;
            }
            else
            {
                // The label comes from getPageTitle of the row's page, not from the navItems
                // value, so a zero entry there carries no text.
                labTxt = activity.getPageTitle(pageAt(pos));
                // Row 6 is page 7; its label switches to the open wording when the promoted app is
                // installed.
                if (pageAt(pos) == 7 && ActivityResults.isAppInstalled(activity, SyncSettings.cachedValue, false))
                    labTxt = ResourceStrings.get(StringResIds.labelOpenDesktop);
            }

            vh.labelView.setText(labTxt);

            return listitem;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // headers are not clickable
            return !(position == 2 || position == 7);
        }

        /**
         * Kept in each row view's tag; header rows have no label or icon view.
         */
        static class ViewHolder
        {
            boolean isHeader = false;
            TextView labelView;
            ImageView iconView;
        }
    }

    /**
     * An inner class, so computeResult can reach the activity's fields and stateLock. Each request
     * method sends a new marker object, and computeResult branches on its type. onPrepare and
     * onResult do nothing, and the result is always null.
     */
    public class MainUiHandler extends ActivityResultHandler
    {
        public MainUiHandler()
        {
            super("manui", ActivityMain.this, true, true, 0);
        }

        private void restartListening()
        {
            registerListener();
        }

        /**
         * Empty marker types; computeResult looks only at their class.
         */
        private class SyncRequest { }
        private class CheckRequest { }
        private class StartupRequest { }

        @Override
        protected void onPrepare(Object data)
        {
        }

        @Override
        protected void onResult(Object data, Object result)
        {
        }

        @Override
        protected Object computeResult(Object data)
        {
            if (data != null)
            {
                if (data instanceof StartupRequest)
                {
                }
                else if (data instanceof SyncRequest)
                {
                    refreshTick();
                    // Reads MigrationService.migrating and shows the progress dialog under
                    // stateLock, the same lock the message receiver takes.
                    synchronized (stateLock)
                    {
                        if (!MigrationService.migrating)
                        {
                            ProgressDialogFragment mProgressDialog = new ProgressDialogFragment();
                            ActivityMain.this.showDialogFragment(mProgressDialog);
                        }
                    }
                    // The host listener is registered only on this path, after the dialog; onPause
                    // removes it.
                    restartListening();
                }
                else if (data instanceof CheckRequest)
                {
                    Context appContext = ActivityMain.this;
                    // When logging is off, the defaults are set: logging on and play count off.
                    // Play count is then turned on only for a loaded library that has no stored
                    // setting, and turned off whenever the library is not loaded.
                    if (!SyncSettings.isLoggingEnabled(appContext))
                    {
                        SyncSettings.setLoggingEnabled(appContext, true);
                        SyncSettings.setPlayCountEnabled(appContext, false);
                    }
                    if (appSettings.isLoaded())
                    {
                        if (!SyncSettings.hasPlayCountSetting())
                            SyncSettings.setPlayCountEnabled(appContext, true);
                    }
                    else
                    {
                        SyncSettings.setPlayCountEnabled(appContext, false);
                    }

                    SyncSettings.initDefaults(ActivityMain.this);

                    // report the CRC of classes.dex
                    (new Thread(() -> {
                        try
                        {
                            // Uses reflection to reach ZipFile, ApplicationInfo and ZipEntry.
                            // sourceDir gives the APK path, the APK is opened as a zip and its
                            // classes.dex entry is looked up.
                            Class<?> zfclass = Class.forName("java.util.zip.ZipFile");
                            Class<?> aclass = Class.forName("android.content.Context");
                            Class<?> aiclass = Class.forName("android.content.pm.ApplicationInfo");
                            Class<?> zeclass = Class.forName("java.util.zip.ZipEntry");

                            Method getApplicationInfo = aclass.getDeclaredMethod("getApplicationInfo");
                            Object appi = getApplicationInfo.invoke(ISyncrApp.appContext);
                            Object appD = aiclass.getDeclaredField("sourceDir").get(appi);
                            Object zip = zfclass.getConstructor(String.class).newInstance(appD);

                            Object ste = zfclass.getDeclaredMethod("getEntry", new Class[]{String.class}).invoke(zip, "classes.dex");
                            Long totalSizeEntry = 0L;

                            // Reads ZipEntry's crc field directly first; if that gives 0, the
                            // public getCrc is used instead. Any failure along the way, such as a
                            // missing field or entry, ends in ErrorLogger.
                            final Field crcField = zeclass.getDeclaredField("crc");
                            if (crcField != null)
                            {
                                crcField.setAccessible(true);
                                totalSizeEntry = crcField.getLong(ste);
                            }

                            Method getCrc = zeclass.getDeclaredMethod("getCrc");
                            if (totalSizeEntry == 0L)
                                totalSizeEntry = (Long) getCrc.invoke(ste);

                            // The value goes both to the error log and to analytics as an "Info"
                            // event named "code".
                            ErrorLogger.logEntry("code", totalSizeEntry);
                            ISyncrApp.logEvent("Info", "code", "" + totalSizeEntry, 0L);
                        }
                        catch (Exception e)
                        {
                            ErrorLogger.logException(e);
                        }
                    })).start();
                }
            }
            return null;
        }

        /**
         * Each call sends a new marker; see computeResult for what each one does.
         */
        public void requestSync()
        {
            send(new SyncRequest());
        }

        public void requestCheck()
        {
            send(new CheckRequest());
        }

        public void requestStartup()
        {
            send(new StartupRequest());
        }
    }

    /**
     * Indeterminate progress dialog the user cannot cancel, shown by the sync request unless a
     * migration is running.
     */
    public static class ProgressDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            setCancelable(false);
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage(ResourceStrings.get(StringResIds.progressMessage));
            progress.setIndeterminate(true);
            return progress;
        }
    }

    /**
     * A notice the user cannot cancel; its only button dismisses it and resumes the startup checks
     * through onInfoConfirmed.
     */
    public static class InfoDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            setCancelable(false);
            return (new AlertDialog.Builder(getActivity()))
                    .setMessage(ResourceStrings.get(StringResIds.dialogMessageInfo))
                    .setTitle(ResourceStrings.get(StringResIds.dialogTitleInfo))
                    .setNeutralButton(ResourceStrings.get(StringResIds.labelSkip), (dialog, id) -> {
                        try
                        {
                            // dismiss throws IllegalStateException once the state has been saved;
                            // the checks resume either way.
                            dismiss();
                        }
                        catch (IllegalStateException ignored)
                        {
                        }
                        ActivityMain actMain = (ActivityMain) getActivity();
                        // The activity may be gone or finishing by the time the button is handled.
                        if (actMain != null && !actMain.isFinishing())
                        {
                            actMain.onInfoConfirmed();
                        }
                    }).create();
        }
    }

    /**
     * Offered when the SD-card permission flag is set. Its button points storage slot 0 at the
     * public Documents "syncr" folder and syncs it.
     */
    public static class CopyToDocumentsDialog extends DialogFragment
    {
        private Activity copyActivity;

        private void copyToDocuments()
        {
            File mediaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "syncr");
            StorageAccessHelper.setStorage(0, mediaDir, null);
            DirectoryProvider di = SyncManager.getInstance();
            ActivityResults.syncFolder(copyActivity, di, mediaDir, null);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return (new AlertDialog.Builder((ActivityMain) getActivity()))
                    .setMessage(ResourceStrings.get(StringResIds.dialogMessageCopy))
                    .setTitle(ResourceStrings.get(StringResIds.dialogTitleCopy))
                    .setNeutralButton(ResourceStrings.get(StringResIds.labelSkip), (dialog, which) -> {
                        // The activity is captured at click time, before the background run,
                        // because getActivity returns null once the fragment is detached.
                        copyActivity = getActivity();
                        ThreadRunner.runAsync(this::copyToDocuments);
                    }).create();
        }
    }

    /**
     * Shown for page 7 when the promoted app is missing. OK opens its market page, and Cancel
     * stores the show flag as true and dismisses. Returns null when there is no activity.
     */
    public static class MissingDesktopDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            ActivityMain actMain = (ActivityMain) getActivity();
            if (actMain != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(actMain);
                builder.setMessage(ResourceStrings.get(StringResIds.dialogMessageConfirm))
                        .setTitle(ResourceStrings.get(StringResIds.dialogTitleConfirm))
                        .setPositiveButton("OK", (dialog, id) -> {
                            SupportMailer.openMarketPage(SyncSettings.cachedValue);
                            dismiss();
                        })
                        .setNegativeButton(ResourceStrings.get(StringResIds.labelCancel), (dialog, id) -> {
                            SyncSettings.setShowRocketPlayer(actMain, true);
                            ActivityResults.dismissQuietly(getActivity(), dialog);
                        });
                return builder.create();
            }
            return null;
        }
    }

    /**
     * Offered when the second folder name is not "syncr". Its button looks up external storage on
     * a worker thread, then on the UI thread points slot 3 at that named folder and syncs it.
     * Nothing happens when SyncManager gives null or external storage is unavailable.
     */
    public static class CopyNamedPrimaryDialog extends DialogFragment
    {
        private void onNeutralClick(DialogInterface dialog, int which)
        {
            // Taken before the worker runs, while the fragment is still attached.
            final Activity activity = getActivity();
            ThreadRunner.runOnWorker(() -> {
                DeviceState di = SyncManager.getInstance();
                if (di != null)
                {
                    if (di.isExternalAvailable())
                    {
                        File exdir = new File(di.getExternalPath());
                        File mediaDir = new File(exdir, SyncSettings.getSyncrFolderName2());
                        ThreadRunner.postToUiThread(() -> {
                            StorageAccessHelper.setStorage(3, mediaDir, null);
                            ActivityResults.syncFolder(activity, di, mediaDir, null);
                        });
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return (new AlertDialog.Builder((ActivityMain) getActivity()))
                    .setMessage(ResourceStrings.get(StringResIds.dialogMessageNamedFolder))
                    .setTitle(ResourceStrings.get(StringResIds.dialogTitleCopy))
                    .setNeutralButton(ResourceStrings.get(StringResIds.labelSkip), this::onNeutralClick).create();
        }
    }

    /**
     * Like CopyNamedPrimaryDialog but on internal storage: the folder named by the third name
     * setting goes to slot 5.
     */
    public static class CopyNamedSecondaryDialog extends DialogFragment
    {
        private void onNeutralClick(DialogInterface dialog, int which)
        {
            final Activity activity = getActivity();
            ThreadRunner.runOnWorker(() -> {
                DeviceState di = SyncManager.getInstance();
                if (di != null)
                {
                    if (di.isInternalAvailable())
                    {
                        File exdir = new File(di.getInternalPath());
                        File mediaDir = new File(exdir, SyncSettings.getSyncrFolderName3());
                        ThreadRunner.postToUiThread(() -> {
                            StorageAccessHelper.setStorage(5, mediaDir, null);
                            ActivityResults.syncFolder(activity, di, mediaDir, null);
                        });
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return (new AlertDialog.Builder((ActivityMain) getActivity()))
                    .setMessage(ResourceStrings.get(StringResIds.dialogMessageNamedFolder))
                    .setTitle(ResourceStrings.get(StringResIds.dialogTitleCopy))
                    .setNeutralButton(ResourceStrings.get(StringResIds.labelSkip), this::onNeutralClick).create();
        }
    }

    /**
     * Offered when an external "syncr" folder exists; its button points slot 2 at that folder and
     * syncs it, doing nothing when the device state or external storage is missing.
     */
    public static class CopyExternalDialog extends DialogFragment
    {
        private void onNeutralClick(DialogInterface dialog, int which)
        {
            final Activity activity = getActivity();
            ThreadRunner.runOnWorker(() -> {
                DeviceState di = SyncManager.getInstance();
                if (di != null)
                {
                    if (di.isExternalAvailable())
                    {
                        File exdir = new File(di.getExternalPath());
                        File mediaDir = new File(exdir, "syncr");
                        ThreadRunner.postToUiThread(() -> {
                            StorageAccessHelper.setStorage(2, mediaDir, null);
                            ActivityResults.syncFolder(activity, di, mediaDir, null);
                        });
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return (new AlertDialog.Builder((ActivityMain) getActivity()))
                    .setMessage(ResourceStrings.get(StringResIds.dialogMessageFolder))
                    .setTitle(ResourceStrings.get(StringResIds.dialogTitleCopy))
                    .setNeutralButton(ResourceStrings.get(StringResIds.labelSkip), this::onNeutralClick).create();
        }
    }

    /**
     * Offered when an internal "syncr" folder exists; its button points slot 4 at that folder and
     * syncs it, doing nothing when the device state or internal storage is missing.
     */
    public static class CopySecondaryDialog extends DialogFragment
    {
        private void onNeutralClick(DialogInterface dialog, int which)
        {
            final Activity activity = getActivity();
            ThreadRunner.runOnWorker(() -> {
                DeviceState di = SyncManager.getInstance();
                if (di != null)
                {
                    if (di.isInternalAvailable())
                    {
                        File indir = new File(di.getInternalPath());
                        File mediaDir = new File(indir, "syncr");

                        ThreadRunner.postToUiThread(() -> {
                            StorageAccessHelper.setStorage(4, mediaDir, null);
                            ActivityResults.syncFolder(activity, di, mediaDir, null);
                        });
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return (new AlertDialog.Builder((ActivityMain) getActivity()))
                    .setMessage(ResourceStrings.get(StringResIds.dialogMessageFolder))
                    .setTitle(ResourceStrings.get(StringResIds.dialogTitleCopy))
                    .setNeutralButton(ResourceStrings.get(StringResIds.labelSkip), this::onNeutralClick).create();
        }
    }

    /**
     * Receives host lists from HostDiscovery and hands them to the Wi-Fi fragment; the lists are
     * dropped while another page is shown.
     */
    private class FileListListener implements HostDiscovery.HostListener
    {
        @Override
        public void onHostsChanged(List<HostInfo> hosts) {
            WifiSyncFragment wsf = findContentFragment();
            if (wsf != null)
                wsf.onHostsLoaded(hosts);
        }
    }

    /**
     * Static with a weak reference, so a registered receiver does not keep a destroyed activity
     * alive; every broadcast posts a menu refresh to the UI thread.
     */
    private static class ActivityReceiver extends BroadcastReceiver
    {
        private final WeakReference<ActivityMain> mainRef;

        public ActivityReceiver(ActivityMain main)
        {
            mainRef = new WeakReference<>(main);
        }

        private void refreshOptionsMenu()
        {
            ActivityMain main = mainRef.get();
            // The menu is not refreshed when the activity has been collected or the user is not
            // premium.
            if (main != null && PremiumFacade.isPremium())
            {
                main.invalidateOptionsMenu();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            ThreadRunner.runOnUiThread(this::refreshOptionsMenu);
        }
    }
}
