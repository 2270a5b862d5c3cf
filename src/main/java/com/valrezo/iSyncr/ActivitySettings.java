/*
 * Hosts one of six preference screens chosen by an integer "page" extra, normally built with
 * createPageIntent. onCreate draws the layout edge to edge with inset padding, starts
 * sync-settings defaults on a background thread, records the device Wi-Fi sleep policy, then shows
 * the fragment for the page and a matching title. Both Back and the Up arrow start ActivityMain
 * and finish this activity, and the page number is kept in the saved instance state.
 */
package com.valrezo.iSyncr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.velvetec.DeviceCapabilities;
import app.velvetec.PreferenceStore;

import disposables.DisposableGroup;

import tags.ContentDeleter;

import ui.BaseActivity;
import app.settings.LayoutIds;
import app.settings.SettingsFragment;
import app.settings.SettingsFragment2;
import app.settings.SettingsFragment3;
import app.settings.SettingsFragment4;
import app.settings.StringIds;
import app.settings.SyncSettings;
import app.settings.SyncSettingsFragment;
import app.settings.SyncSettingsFragment2;
import app.settings.StringResIds;
import app.settings.ViewIds;

import com.valrezo.tools.ResourceStrings;

public class ActivitySettings extends BaseActivity {
    /**
     * Selects both the fragment and the action bar title; read from the intent extra, defaulting
     * to 0.
     */
    private int page;
    private PreferenceFragment currentFragment;

    /**
     * Builds an explicit intent for this activity from the application context, storing the page
     * under the "page" key that onCreate reads, e.g. createPageIntent(4) opens
     * SyncSettingsFragment.
     */
    public static Intent createPageIntent(int page) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(ISyncrApp.application, ActivitySettings.class));
        i.putExtra("page", page);
        return i;
    }

    @SuppressLint("NewApi")
    private void syncWifiSleepPolicy() {
        if (!DeviceCapabilities.isWifiSleepPolicyUnavailable()) {
            try {
                PreferenceStore mPref = PreferenceStore.getInstance(ISyncrApp.application);
                String deviceSleepPolicy = null;
                try {
                    synchronized (ContentDeleter.LOCK) {
                        deviceSleepPolicy = String.valueOf(Settings.System.getInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY));
                    }
                    mPref.setString("wifisleeppolicyshadow23", deviceSleepPolicy);
                } catch (Settings.SettingNotFoundException e) {
                    synchronized (ContentDeleter.LOCK) {
                        Settings.System.putInt(this.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
                    }
                    deviceSleepPolicy = String.valueOf(Settings.System.WIFI_SLEEP_POLICY_NEVER);
                    SyncSettings.getPrefs().setString("wifisleeppolicyshadow23", deviceSleepPolicy);
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        // Content is laid out edge to edge, so the insets listener below has to keep views clear
        // of the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        DeviceCapabilities.isLollipopOrLater();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(StringIds.settingsBackground)));
        setContentView(LayoutIds.activitySettings);

        View mRoot = findViewById(ViewIds.settingsRoot);
        View toolbar = findViewById(ViewIds.toolbar);
        View lowerLeft = findViewById(ViewIds.settingsContainer);
        View lowerMid = findViewById(ViewIds.settingsFooter);
        // The toolbar's top margin takes the status bar height, the settings container is padded
        // by the insets on all four sides, and the footer gets the side and bottom insets while
        // keeping its own top padding.
        ViewCompat.setOnApplyWindowInsetsListener(mRoot, (v, windowInsets) -> {
            androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            mlp.topMargin = insets.top;
            toolbar.setLayoutParams(mlp);

            if(lowerLeft != null) {
                lowerLeft.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            }
            if(lowerMid != null) {
                lowerMid.setPadding(insets.left, lowerMid.getPaddingTop(), insets.right, insets.bottom);
            }
            return windowInsets;
        });
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));

        super.onCreate(savedInstanceState);
        // onCreate does not wait for this thread, so the code below runs while the defaults may
        // still be being set.
        new Thread(() -> SyncSettings.initDefaults(ISyncrApp.application)).start();

        syncWifiSleepPolicy();

        FragmentManager fragmentManager = getFragmentManager();
        // The intent is checked first, so the saved page is used only when getIntent() returns
        // null.
        if (getIntent() != null) {
            this.page = getIntent().getIntExtra("page", 0);
        } else if (savedInstanceState != null) {
            this.page = savedInstanceState.getInt("page");
        }

        // A new fragment is created only when the lookup finds none; otherwise the found one is
        // reused.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            // Page numbers map to fragments, e.g. page 2 gives SettingsFragment3 and page 5 gives
            // SyncSettingsFragment2.
            switch (page) {
                case 0:
                    currentFragment = new SettingsFragment2();
                    break;
                case 2:
                    currentFragment = new SettingsFragment3();
                    break;
                case 3:
                    currentFragment = new SettingsFragment4();
                    break;
                case 1:
                    currentFragment = new SettingsFragment();
                    break;
                case 5:
                    currentFragment = new SyncSettingsFragment2();
                    break;
                case 4:
                    currentFragment = new SyncSettingsFragment();
                    break;
            }
            // replace swaps out any fragment already in the container rather than stacking a
            // second one on top.
            fragmentManager.beginTransaction().replace(ViewIds.settingsContainer, currentFragment).commit();
        } else {
            currentFragment = (PreferenceFragment) fragmentManager.findFragmentById(android.R.id.content);
        }

        String actionBarTitle = "";
        // Mirrors the fragment switch; a page outside 0 to 5 leaves the title empty.
        switch (page) {
            case 0:
                actionBarTitle = ResourceStrings.get(StringResIds.settingsPage0Title);
                break;
            case 2:
                actionBarTitle = ResourceStrings.get(StringResIds.settingsPage2Title);
                break;
            case 3:
                actionBarTitle = ResourceStrings.get(StringResIds.settingsPage3Title);
                break;
            case 1:
                actionBarTitle = ResourceStrings.get(StringResIds.settingsPage1Title);
                break;
            case 4:
                actionBarTitle = ResourceStrings.get(StringResIds.settingsPage4Title);
                break;
            case 5:
                actionBarTitle = ResourceStrings.get(StringResIds.settingsPage5Title);
        }

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setTitle(actionBarTitle);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(actionBarTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Back always starts ActivityMain explicitly and finishes, rather than returning to
        // whatever screen is below.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true
        ) {
            @Override
            public void handleOnBackPressed() {
                ComponentName cn = new ComponentName(ActivitySettings.this, ActivityMain.class);
                Intent returnIntent = new Intent();
                returnIntent.setComponent(cn);
                startActivity(returnIntent);
                finish();
            }
        });
    }

    /**
     * Disposed in onDestroy, after super.onDestroy.
     */
    private final DisposableGroup disposables = new DisposableGroup();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through the back dispatcher, so it gets the same ActivityMain relaunch
                // as Back; the method still returns false.
                getOnBackPressedDispatcher().onBackPressed();
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity without an intent can pick the same page.
        outState.putInt("page", page);
    }
}
