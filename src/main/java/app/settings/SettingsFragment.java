/*
 * Builds the app's settings screen in code and keeps each change in step with the rest of the app.
 * onCreate stages defaults for seven keys, then fills a new PreferenceScreen whose entries depend
 * on device checks: the number of storage roots, the Wi-Fi sleep policy lock and schedule
 * restriction. While the fragment is resumed it listens to SharedPreferences. Each change to a
 * known key is recorded in PreferenceStore, and some keys also reschedule sync, write the system
 * Wi-Fi sleep policy or switch the default storage path.
 */
package app.settings;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MenuItem;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import app.velvetec.DeviceCapabilities;
import app.velvetec.PreferenceStore;

import app.library.SyncRunner;
import app.library.TimePreference;

import app.preferences.ListPreferenceBuilder;
import app.preferences.PreferenceBuilder;

import tags.ContentDeleter;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The Up button closes the hosting activity; any other item returns false so it stays
     * available to the activity or other fragments.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                getActivity().finish();
                return true;
            }
            default:
            {
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initPreferences();
    }

    /**
     * The order of additions sets the order on screen; the result holds five entries, or six when
     * the storage picker is added.
     */
    private void populatePreferences(PreferenceScreen preferenceScreen)
    {
        // storage options
        if (SyncManager.getInstance().getStorageRoots().length > 1)
        {
            // The drive picker is added only when SyncManager reports more than one storage root;
            // with a single root there is nothing to choose.
            final ListPreferenceBuilder driveMonitorBuilder = new ListPreferenceBuilder(getActivity(), "defaultdrivekey");
            driveMonitorBuilder.setEntries(SyncSettings.getLocalizedStorageOptions(getActivity()));
            driveMonitorBuilder.setEntryValues(SyncSettings.storageLocationLabels);
            driveMonitorBuilder.setTitle(ResourceStrings.get(StringResIds.defaultDriveTitle));
            driveMonitorBuilder.setSummary(ResourceStrings.get(StringResIds.defaultDriveSummary));
            driveMonitorBuilder.setDialogTitle(ResourceStrings.get(StringResIds.defaultDriveDialogTitle));
            preferenceScreen.addPreference(driveMonitorBuilder.build());
        }

        // wifi options
        if (DeviceCapabilities.isWifiSleepPolicyLocked())
        {
            // When the sleep policy is locked, the row is a plain screen whose click opens the
            // system Wi-Fi settings; otherwise a list stored under wifisleeppolicyshadow23 lets
            // the user pick a policy.
            PreferenceScreen wifiScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            final Intent wifiSettingsIntent = new Intent(
                    "android.settings.WIFI_SETTINGS");
            wifiScreen.setTitle(ResourceStrings.get(StringResIds.wifiSleepPolicyTitle));
            wifiScreen.setSummary(ResourceStrings.get(StringResIds.wifiSettingsSummary));
            wifiScreen.setOnPreferenceClickListener(clicked -> launchIntent(wifiSettingsIntent, clicked));
            preferenceScreen.addPreference(wifiScreen);
        } else
        {
            final ListPreferenceBuilder wifiSleepPolicyBuilder = new ListPreferenceBuilder(getActivity(), "wifisleeppolicyshadow23");
            wifiSleepPolicyBuilder.setEntries(SyncSettings.getLocalizedAggressionOptions(getActivity()));
            wifiSleepPolicyBuilder.setEntryValues(SyncSettings.sleepPolicyValues);
            wifiSleepPolicyBuilder.setTitle(ResourceStrings.get(StringResIds.wifiSleepPolicyTitle));
            wifiSleepPolicyBuilder.setSummary(ResourceStrings.get(StringResIds.wifiSleepPolicySummary));
            wifiSleepPolicyBuilder.setDialogTitle(ResourceStrings.get(StringResIds.wifiSleepPolicyDialogTitle));
            // The handler checks the lock again at click time rather than relying on the state
            // when the screen was built.
            wifiSleepPolicyBuilder.setOnClickListener(clicked -> openWifiSettingsIfAllowed(clicked));
            preferenceScreen.addPreference(wifiSleepPolicyBuilder.build());
        }

        final ListPreferenceBuilder syncIntervalBuilder = new ListPreferenceBuilder(getActivity(), "synchronizationInterval");
        syncIntervalBuilder.setEntries(SyncSettings.getLocalizedIntervalOptions(getActivity()));
        syncIntervalBuilder.setEntryValues(SyncSettings.syncIntervalLabels);
        syncIntervalBuilder.setTitle(ResourceStrings.get(StringResIds.syncIntervalTitle));
        syncIntervalBuilder.setSummary(ResourceStrings.get(StringResIds.syncIntervalSummary));
        syncIntervalBuilder.setDialogTitle(ResourceStrings.get(StringResIds.syncIntervalDialogTitle));
        preferenceScreen.addPreference(syncIntervalBuilder.build());

        // On schedule-restricted devices there is no time-of-day picker; an auto-sync switch under
        // "aah", default true, takes its place.
        if (!DeviceCapabilities.isScheduleRestricted())
        {
            // The picker is built with a null attribute set and its key is set by hand. 86400000
            // ms is 24 × 60 × 60 × 1000, one day, so any other interval adds the picker disabled.
            final TimePreference syncTimePrefs = new TimePreference(getActivity(), null);
            syncTimePrefs.setDialogTitle(ResourceStrings.get(StringResIds.syncTimeDialogTitle));
            syncTimePrefs.setKey("synchronizationtime");
            syncTimePrefs.setTitle(ResourceStrings.get(StringResIds.syncTimeTitle));
            syncTimePrefs.setSummary(ResourceStrings.get(StringResIds.syncTimeSummary));
            // the time of day only applies to a daily interval
            if (SyncSettings.getSyncIntervalMillis() == 86400000L)
                syncTimePrefs.setEnabled(true);
            else
                syncTimePrefs.setEnabled(false);
            preferenceScreen.addPreference(syncTimePrefs);
        }
        else
        {
            final PreferenceBuilder syncOnLaunch = new PreferenceBuilder(getActivity(), "aah");
            syncOnLaunch.setDefaultValue(true);
            syncOnLaunch.setTitle(ResourceStrings.get(StringResIds.autoSyncTitle));
            syncOnLaunch.setSummary(ResourceStrings.get(StringResIds.autoSyncSummary));
            // Rescheduling happens here because onSharedPreferenceChanged only records "aah" and
            // takes no further action for it.
            syncOnLaunch.setOnChangeListener((prefBuilder, newValue) ->
            {
                SyncRunner.reschedule(true);
                return true;
            });
            preferenceScreen.addPreference(syncOnLaunch.build());
        }

        final ListPreferenceBuilder syncModeBuilder = new ListPreferenceBuilder(getActivity(), "beaggressive");
        syncModeBuilder.setEntries(SyncSettings.getLocalizedSyncModeOptions(getActivity()));
        syncModeBuilder.setEntryValues(SyncSettings.aggressionLabels);
        syncModeBuilder.setTitle(ResourceStrings.get(StringResIds.syncModeTitle));
        syncModeBuilder.setSummary(ResourceStrings.get(StringResIds.syncModeSummary));
        syncModeBuilder.setDialogTitle(ResourceStrings.get(StringResIds.syncModeDialogTitle));
        preferenceScreen.addPreference(syncModeBuilder.build());

        // kso is a boolean entry, default false, with no action beyond being recorded by
        // onSharedPreferenceChanged.
        final PreferenceBuilder ksoBuilder = new PreferenceBuilder(getActivity(), "kso");
        ksoBuilder.setDefaultValue(false);
        ksoBuilder.setTitle(ResourceStrings.get(StringResIds.ksoTitle));
        ksoBuilder.setSummary(ResourceStrings.get(StringResIds.ksoSummary));
        preferenceScreen.addPreference(ksoBuilder.build());
    }

    /**
     * Defaults are staged on one editor through PreferenceStore.putDefault. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so the entries built
     * next read the new values.
     */
    private void initPreferences()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        PreferenceStore store = PreferenceStore.getInstance();

        PreferenceStore.putDefault(editor, store, "aah", Boolean.TRUE);
        PreferenceStore.putDefault(editor, store, "beaggressive", SyncSettings.aggressionLabels[0]);
        PreferenceStore.putDefault(editor, store, "kso", Boolean.FALSE);
        PreferenceStore.putDefault(editor, store, "defaultdrivekey", SyncSettings.storageLocationLabels[0]);
        // "3" is also the value onSharedPreferenceChanged treats as leaving the system Wi-Fi
        // setting untouched.
        PreferenceStore.putDefault(editor, store, "wifisleeppolicyshadow23", "3");
        PreferenceStore.putDefault(editor, store, "synchronizationInterval", SyncSettings.syncIntervalLabels[0]);
        PreferenceStore.putDefault(editor, store, "synchronizationtime", "00:00");

        editor.apply();

        // preferences
        final PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(preferenceScreen);

        // An exception while adding entries is swallowed, and the screen keeps whatever entries
        // were added before it.
        try
        {
            populatePreferences(preferenceScreen);
        } catch (Exception ex)
        {
        }
    }

    /**
     * Returns true so the click counts as handled; premium state is refreshed after startActivity
     * returns.
     */
    private boolean launchIntent(Intent intent, Preference p)
    {
        startActivity(intent);
        PremiumFacade.refreshPremium();
        return true;
    }

    private void openWifiSettings()
    {
        final Intent wifiSettingsIntent = new Intent(
                "android.settings.WIFI_SETTINGS");
        startActivity(wifiSettingsIntent);
        PremiumFacade.refreshPremium();
    }

    /**
     * Serves as the sleep-policy list's click handler. When the policy is locked it posts
     * openWifiSettings to the UI thread and returns true; otherwise it returns false.
     */
    private boolean openWifiSettingsIfAllowed(Preference p)
    {
        if (DeviceCapabilities.isWifiSleepPolicyLocked())
        {
            Runnable r = () -> openWifiSettings();
            ThreadRunner.runOnUi(r);
            return true;
        }
        return false;
    }

    /**
     * Pairs with the registration in onResume, so changes made while the fragment is paused are
     * not seen here.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        ISyncrApp.logValue(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // String-valued and boolean-valued keys are each read with the matching getter before
        // being recorded; an unknown key matches no case and is not recorded.
        switch (key)
        {
            case "beaggressive":
            case "wifisleeppolicyshadow23":
            case "synchronizationInterval":
            case "synchronizationtime":
            case "defaultdrivekey":
            {
                String value = sharedPreferences.getString(key, "");
                PreferenceStore.recordValue(key, value);
                break;
            }
            case "kso":
            case "aah":
            {
                boolean value = sharedPreferences.getBoolean(key, false);
                PreferenceStore.recordValue(key, value);
                break;
            }
        }
        // Side effects run after recording and inside a catch-all, so an exception from any of
        // them is dropped and the recorded value stays.
        try
        {
            if (key.equals("wifisleeppolicyshadow23"))
            {
                ContentResolver cr = getActivity().getContentResolver();
                String sleepPolicy = sharedPreferences.getString(
                        "wifisleeppolicyshadow23", "3");
                // Any value other than "3" is parsed with Integer.valueOf and written to
                // Settings.System while holding ContentDeleter.LOCK; a non-numeric value throws
                // and lands in the catch.
                if (!sleepPolicy.equals("3"))
                {
                    synchronized (ContentDeleter.LOCK)
                    {
                        Settings.System.putInt(cr,
                                Settings.System.WIFI_SLEEP_POLICY,
                                Integer.valueOf(sleepPolicy));
                    }
                }
            } else if (key.equals("synchronizationInterval"))
            {
                // A new interval reschedules sync and enables the time picker only for a daily
                // interval; the null check covers schedule-restricted devices, where the picker
                // was never added.
                SyncRunner.reschedule(true);
                Preference timePrefs = getPreferenceManager().findPreference("synchronizationtime");
                if (timePrefs != null)
                {
                    if (SyncSettings.getSyncIntervalMillis() == 86400000L)
                        timePrefs.setEnabled(true);
                    else
                        timePrefs.setEnabled(false);
                }
            } else if (key.equals("synchronizationtime"))
            {
                SyncRunner.reschedule(true);
            } else if (key.equals("defaultdrivekey"))
            {
                String value = sharedPreferences.getString("defaultdrivekey",
                        "");
                // Only a value equal to storageLocationLabels[1] counts as removable;
                // storageLocationLabels[0], or any other value, sets the non-removable default
                // path.
                boolean bRemoveable = value.equals(SyncSettings.storageLocationLabels[1]);
                SyncSettings.setDefaultPath(getActivity(), bRemoveable);
            }

        }
        catch (Exception ex) {}
    }
}
