/*
 * Builds the sync settings screen when the fragment is created and reacts when its stored
 * preferences change. initPreferences first writes default values, then adds the sync options, the
 * folder pickers and the Amazon option; the folder pickers differ by the number of storage roots.
 * Between onResume and onPause the fragment listens for shared-preference changes and passes each
 * one to handlePreferenceChanged through ThreadRunner.execute. That method copies values into
 * PreferenceStore, sanitizes folder names, updates the SettingsStore of each storage and may
 * restart the activity or show RestartConfirmDialog. The "dkst" checkbox starts a storage access
 * request when turned on, and the outcome comes back through onActivityResult to enableDkst or
 * disableDkst.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.view.MenuItem;
import android.widget.Toast;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;
import com.valrezo.tools.DeviceStates.DeviceState;

import app.velvetec.DeviceCapabilities;
import app.velvetec.PreferenceStore;
import app.velvetec.StringUtils;

import app.library.AmazonSyncPreference;
import app.library.SettingsStore;
import app.library.SyncStorage;
import app.library.StorageLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public class SyncSettingsFragment2 extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Counts changes to "removepreviouslysunk2" for this fragment instance and is never reset
     * here. On the sixth such change the count reaches 6, which is above 5, so SyncSettings.ready
     * is set to false, and this repeats on every later change.
     */
    int changeCount;

    // unchecks the "dkst" option asynchronously
    private void runDkstDisableAsync()
    {
        // Goes through ThreadRunner.post rather than a direct call. disableDkst clears the
        // permission flag and then unchecks the box.
        ThreadRunner.post(SyncSettingsFragment2.this::disableDkst);
    }

    /*
     * Add the Amazon sync option.
     */
    private void addAmazonSyncPref(PreferenceScreen scr)
    {
        // The category and the option are added only when an Amazon MP3 folder exists on this
        // device; otherwise the screen gets neither.
        ArrayList<File> sdCardList = new ArrayList<>(SyncStorage.findAmazonFolders(getActivity(), SyncManager.getInstance()));

        if (sdCardList.size() > 0)
        {
            // The category is added to the screen before the option is added to it. A
            // PreferenceGroup attaches each child to its own preference manager, so the category
            // needs to be in the screen first.
            PreferenceCategory category = new PreferenceCategory(getActivity());
            category.setTitle(ResourceStrings.get(StringResIds.stringAmazonCategory));

            scr.addPreference(category);

            Preference pref = new AmazonSyncPreference(getActivity(), null);
            pref.setKey("syncAmazonChecked");
            pref.setTitle(ResourceStrings.get(StringResIds.stringAmazonSyncTitle));
            pref.setSummary(ResourceStrings.get(StringResIds.stringAmazonSyncSummary));

            // Only Boolean values are copied into PreferenceStore. Returning true still lets the
            // preference keep any new value.
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                // Update the value
                if (newValue instanceof Boolean)
                {
                    PreferenceStore.putValue("syncAmazonChecked", newValue);
                }

                return true;
            });

            category.addPreference(pref);
        }
    }

    /*
     * Add sync options to preferences.
     */
    @SuppressWarnings("deprecation")
    private void addSyncOptions(PreferenceScreen scr, DeviceState state)
    {
        // A state with zero or one storage root gets the single-storage layout. For example, two
        // roots (internal storage and an SD card) get one folder option per root.
        if (state.getStorageRoots().length <= 1)
        {
            addSingleStorageFolderPrefs(scr, state);
        }
        else
        {
            addMultiStorageFolderPrefs(scr, state);
        }

        // sync option: sync only checked folders
        app.preferences.PreferenceBuilder b1 = new app.preferences.PreferenceBuilder(getActivity(), "syncOnlyChecked");

        // The listener below copies Boolean values of "syncOnlyChecked" into PreferenceStore and
        // always accepts the change.
        b1.setTitle(ResourceStrings.get(StringResIds.stringSyncOnlyTitle));
        b1.setSummary(ResourceStrings.get(StringResIds.stringSyncOnlySummary));

        b1.setChangeListener((preference, newValue) -> {
            if (newValue instanceof Boolean)
            {
                PreferenceStore.putValue("syncOnlyChecked", newValue);
            }
            return true;
        });

        scr.addPreference(b1.build());

        // sync option: delay
        try
        {
            // The preference is added to the screen before its default and key are set. Any
            // exception in this block is swallowed, so the delay option can be missing without any
            // error. initPreferences also passes 20 for "delayi" to PreferenceStore.setDefault.
            SeekBarPreference p = new SeekBarPreference(getActivity(), null, true);
            scr.addPreference(p);
            p.setDefaultValue(20);
            p.setKey("delayi");
            p.setTitle(ResourceStrings.get(StringResIds.stringDelayTitle));
            p.setSummary(ResourceStrings.get(StringResIds.stringDelaySummary));

            // Only Integer values are mirrored into PreferenceStore. Any other value is still
            // accepted by the preference.
            p.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Integer)
                {
                    PreferenceStore.putValue("delayi", newValue);
                }

                return true;
            });
        }
        catch (Exception ex)
        {
        }
    }

    /*
     * Adds the folder options for devices with more than one storage root.
     */
    @SuppressWarnings("deprecation")
    private void addMultiStorageFolderPrefs(PreferenceScreen scr, DeviceState state)
    {
        // option to automatically remove files already on the device
        app.preferences.PreferenceBuilder b2 = new app.preferences.PreferenceBuilder(getActivity(), "removepreviouslysunk2");
        // One removal checkbox is added per storage key, "removepreviouslysunk2" for the internal
        // path and "removepreviouslysunk3" for the SD card path. Both use the same summary but
        // different titles.
        b2.setDefaultValue(false);
        b2.setTitle(ResourceStrings.get(StringResIds.stringRemoveSunk2Title));
        b2.setSummary(ResourceStrings.get(StringResIds.stringRemoveSunkSummary));
        scr.addPreference(b2.build());

        // option to automatically remove files already on the device
        app.preferences.PreferenceBuilder b3 = new app.preferences.PreferenceBuilder(getActivity(), "removepreviouslysunk3");
        b3.setDefaultValue(false);
        b3.setTitle(ResourceStrings.get(StringResIds.stringRemoveSunk3Title));
        b3.setSummary(ResourceStrings.get(StringResIds.stringRemoveSunkSummary));
        scr.addPreference(b3.build());

        // get the option for primary storage
        final File[] backups = (new File(SyncManager.getInstance().getInternalPath())).listFiles();
        // Collects only the subdirectories of the internal path. Plain files are skipped.
        final ArrayList<File> destinationFolders = new ArrayList<>();
        // without a folder listing or with too many folders the name is typed in
        boolean doAddPref = backups != null;

        // listFiles returns null when the path can't be listed, and doAddPref is then already
        // false. In that case the free-text field is used.
        if (backups != null)
        {
            for (File folder : backups)
            {
                if (folder != null && folder.isDirectory())
                {
                    destinationFolders.add(folder);
                    // The scan stops at the 21st directory. For example, 25 subfolders give a size
                    // of 21, which is above 20, so the text field is used; exactly 20 subfolders
                    // still give the list.
                    if (destinationFolders.size() > 20)
                    {
                        doAddPref = false;
                        break;
                    }
                }
            }
        }

        if (doAddPref)
        {
            // The list offers the existing folders by name. Its default "syncr" is the same value
            // initPreferences passes for "syncrFolderName2".
            final ListPreference tPref = new ListPreference(getActivity());
            tPref.setDialogTitle(ResourceStrings.get(StringResIds.stringFolderDialogTitle));
            tPref.setKey("syncrFolderName2");
            tPref.setTitle(ResourceStrings.get(StringResIds.stringFolderName2Title));
            tPref.setSummary(ResourceStrings.get(StringResIds.stringFolderSummary));
            tPref.setDefaultValue("syncr");

            // The TreeMap orders the names and keeps each name once, and "Android" is left out.
            // Only the keys are used; the "" values are placeholders.
            TreeMap<String, String> fileMap = new TreeMap<>();
            for (File f : destinationFolders)
            {
                if (!"Android".equals(f.getName()))
                {
                    fileMap.put(f.getName(), "");
                }
            }

            // When the path was listed but had no subdirectories, neither the list nor a text
            // field is added for "syncrFolderName2".
            if (destinationFolders.size() > 0)
            {
                // Entries and entry values are the same sorted names, so the stored value is the
                // folder name itself. For example, "Podcasts" and "Music" become ["Music",
                // "Podcasts"].
                String[] folders = new String[fileMap.size()];
                int i = 0;
                for (String str : fileMap.keySet())
                {
                    folders[i++] = str;
                }
                tPref.setEntries(folders);
                tPref.setEntryValues(folders);
                scr.addPreference(tPref);
            }
        }
        else
        {

            final EditTextPreference tPref = new EditTextPreference(getActivity());
            tPref.setDialogTitle(ResourceStrings.get(StringResIds.stringFolderDialogTitle));
            tPref.setKey("syncrFolderName2");
            tPref.setTitle(ResourceStrings.get(StringResIds.stringFolderName2Title));
            tPref.setSummary(ResourceStrings.get(StringResIds.stringFolderSummary));
            tPref.setDefaultValue("syncr");
            // Any inserted text that contains "/" is dropped as a whole by returning "". Returning
            // null keeps the input unchanged. For example, pasting "a/b" inserts nothing, while
            // typing "ab" is kept.
            InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                if (source.subSequence(start, end).toString().contains("/"))
                {
                    return "";
                }
                return null;
            };
            tPref.getEditText().setFilters(new InputFilter[] { filter });

            scr.addPreference(tPref);
        }

        // Capabilities are refreshed before library readiness is checked. The "dkst" checkbox is
        // only added while MediaUtils.isLibraryReady() returns false.
        DeviceCapabilities.refreshCapabilities();
        if (!MediaUtils.isLibraryReady())
        {
            app.preferences.PreferenceBuilder b1 = new app.preferences.PreferenceBuilder(getActivity(), "dkst");

            b1.setTitle(ResourceStrings.get(StringResIds.stringDkstTitle));
            b1.setSummary(ResourceStrings.get(StringResIds.stringDkstSummary));

            // A change to the checkbox is decided by onDkstPreferenceChange, which refuses the
            // change when the box is being turned on.
            b1.setChangeListener((preference, newValue) -> SyncSettingsFragment2.this.onDkstPreferenceChange(preference, newValue));

            scr.addPreference(b1.build());
        }

        // get the option for external storage
        final File[] backupsSdCard = (new File(SyncManager.getInstance().getSdCardPath())).listFiles();
        final ArrayList<File> destinationFoldersSdCard = new ArrayList<>();

        doAddPref = backupsSdCard != null;

        if (backupsSdCard != null)
        {
            for (File folder : backupsSdCard)
            {
                if (folder != null && folder.isDirectory())
                {
                    destinationFoldersSdCard.add(folder);
                    if (destinationFoldersSdCard.size() > 20)
                    {
                        doAddPref = false;
                        break;
                    }
                }
            }
        }

        if (doAddPref)
        {
            final ListPreference tPrefSdCard = new ListPreference(getActivity());
            tPrefSdCard.setDialogTitle(ResourceStrings.get(StringResIds.stringFolderDialogTitle));
            tPrefSdCard.setKey("syncrFolderName3");
            tPrefSdCard.setTitle(ResourceStrings.get(StringResIds.stringFolderName3Title));
            tPrefSdCard.setSummary(ResourceStrings.get(StringResIds.stringFolderSummary));
            tPrefSdCard.setDefaultValue("syncr");

            TreeMap<String, String> fileMapSdCard = new TreeMap<>();
            for (File f : destinationFoldersSdCard)
            {
                if (!"Android".equals(f.getName()))
                {
                    fileMapSdCard.put(f.getName(), "");
                }
            }

            if (destinationFoldersSdCard.size() > 0)
            {
                String[] folders = new String[fileMapSdCard.size()];
                int i = 0;
                for (String str : fileMapSdCard.keySet())
                {
                    folders[i++] = str;
                }
                tPrefSdCard.setEntries(folders);
                tPrefSdCard.setEntryValues(folders);
                scr.addPreference(tPrefSdCard);

                if (!MediaUtils.isLibraryReady())
                {
                    // The SD card folder list is disabled while "dkst" is unchecked. This is set
                    // under the same readiness check that added the "dkst" checkbox.
                    tPrefSdCard.setDependency("dkst");
                }
            }
        }
        else
        {
            final EditTextPreference tPrefSdCard = new EditTextPreference(getActivity());
            tPrefSdCard.setDialogTitle(ResourceStrings.get(StringResIds.stringFolderDialogTitle));
            tPrefSdCard.setKey("syncrFolderName3");
            tPrefSdCard.setTitle(ResourceStrings.get(StringResIds.stringFolderName3Title));
            tPrefSdCard.setSummary(ResourceStrings.get(StringResIds.stringFolderSummary));
            tPrefSdCard.setDefaultValue("syncr");

            // Refuses the new name, so it is not stored, only when the library isn't ready, the
            // device is SD-card-only and StoragePrefs.canUseStorage returns false for the SD card.
            // handlePreferenceChanged checks the same condition for "syncrFolderName3".
            tPrefSdCard.setOnPreferenceChangeListener((preference, newValue) -> {
                DeviceState dc1 = SyncManager.getInstance();
                return MediaUtils.isLibraryReady() || !dc1.isSdCardOnly() || StoragePrefs.canUseStorage(dc1, StorageLocation.SDCard);

            });
            InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                if (source.subSequence(start, end).toString().contains("/"))
                {
                    return "";
                }
                return null;
            };
            // Uses the same "/" filter as the internal folder text field.
            tPrefSdCard.getEditText().setFilters(new InputFilter[] { filter });

            scr.addPreference(tPrefSdCard);
            if (!MediaUtils.isLibraryReady())
            {
                tPrefSdCard.setDependency("dkst");
            }
        }
    }

    /*
     * Adds the folder options for devices with a single storage root.
     */
    @SuppressWarnings("deprecation")
    private void addSingleStorageFolderPrefs(PreferenceScreen scr, DeviceState deviceState)
    {
        // With internal storage the option uses the key "syncrFolderName2" and may be a folder
        // list. Without it, only a free-text field under "syncrFolderName3" is offered, and no
        // folders are scanned.
        if (deviceState.hasInternalStorage())
        {
            // option to automatically remove files already on the device
            app.preferences.PreferenceBuilder b2 = new app.preferences.PreferenceBuilder(getActivity(), "removepreviouslysunk2");
            b2.setDefaultValue(false);
            b2.setTitle(ResourceStrings.get(StringResIds.stringRemoveSunkTitle));
            b2.setSummary(ResourceStrings.get(StringResIds.stringRemoveSunkSummary));
            scr.addPreference(b2.build());

            // get the option for internal storage
            File[] backups2 = (new File(SyncManager.getInstance().getInternalPath())).listFiles();
            ArrayList<File> destinationFolders = new ArrayList<>();
            // without a folder listing or with too many folders the name is typed in
            boolean doAddPref = backups2 != null;

            if (backups2 != null)
            {

                for (File folder : backups2)
                {
                    if (folder != null && folder.isDirectory())
                    {
                        destinationFolders.add(folder);
                        if (destinationFolders.size() > 20)
                        {
                            doAddPref = false;
                            break;
                        }
                    }
                }
            }

            // The same rules apply as for the multi-root list. A listing with more than 20
            // directories, or no listing at all, leads to the text field.
            if (doAddPref)
            {
                ListPreference tPref = new ListPreference(getActivity());
                tPref.setDialogTitle(ResourceStrings.get(StringResIds.stringFolderDialogTitle));
                tPref.setKey("syncrFolderName2");
                tPref.setTitle(ResourceStrings.get(StringResIds.stringFolderNameTitle));
                tPref.setSummary(ResourceStrings.get(StringResIds.stringFolderSummary));
                tPref.setDefaultValue("syncr");

                TreeMap<String, String> fileMap = new TreeMap<>();
                for (File f : destinationFolders)
                {
                    if (!"Android".equals(f.getName()))
                    {
                        fileMap.put(f.getName(), "");
                    }
                }

                // If the internal path holds no directories, no folder option is added at all.
                if (destinationFolders.size() > 0)
                {
                    String[] folders = new String[fileMap.size()];
                    int i = 0;
                    for (String str : fileMap.keySet())
                    {
                        folders[i++] = str;
                    }
                    tPref.setEntries(folders);
                    tPref.setEntryValues(folders);
                    scr.addPreference(tPref);
                }
            }
            else
            {
                EditTextPreference tPref = new EditTextPreference(getActivity());
                tPref.setDialogTitle(ResourceStrings.get(StringResIds.stringFolderDialogTitle));
                tPref.setKey("syncrFolderName2");
                tPref.setTitle(ResourceStrings.get(StringResIds.stringFolderNameTitle));
                tPref.setSummary(ResourceStrings.get(StringResIds.stringFolderSummary));
                tPref.setDefaultValue("syncr");
                InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                    if (source.subSequence(start, end).toString().contains("/"))
                    {
                        return "";
                    }
                    return null;
                };
                tPref.getEditText().setFilters(new InputFilter[] { filter });

                scr.addPreference(tPref);
            }
        }
        else
        {
            // option to automatically remove files already on the device
            app.preferences.PreferenceBuilder b2 = new app.preferences.PreferenceBuilder(getActivity(), "removepreviouslysunk3");
            // The key here is "removepreviouslysunk3" because this device has no internal storage.
            // The title is shared with the internal case.
            b2.setDefaultValue(false);
            b2.setTitle(ResourceStrings.get(StringResIds.stringRemoveSunkTitle));
            b2.setSummary(ResourceStrings.get(StringResIds.stringRemoveSunkSummary));
            scr.addPreference(b2.build());

            // This text field has no change listener and no "dkst" dependency, unlike the SD field
            // in the multi-root layout.
            EditTextPreference tPref = new EditTextPreference(getActivity());
            tPref.setDialogTitle(ResourceStrings.get(StringResIds.stringFolderDialogTitle));
            tPref.setKey("syncrFolderName3");
            tPref.setTitle(ResourceStrings.get(StringResIds.stringFolderNameTitle));
            tPref.setSummary(ResourceStrings.get(StringResIds.stringFolderSummary));
            tPref.setDefaultValue("syncr");

            InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                if (source.subSequence(start, end).toString().contains("/"))
                {
                    return "";
                }
                return null;
            };
            tPref.getEditText().setFilters(new InputFilter[] { filter });

            scr.addPreference(tPref);
        }
    }

    /*
     * Initialize preferences and related values.
     */
    private void initPreferences()
    {
        // write the default values
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Defaults are passed to PreferenceStore.setDefault together with the editor, before any
        // control exists. editor.apply() then writes them ahead of building the screen.
        PreferenceStore ps = PreferenceStore.getInstance();
        PreferenceStore.setDefault(editor, ps, "removepreviouslysunk2", false);
        PreferenceStore.setDefault(editor, ps, "removepreviouslysunk3", false);
        PreferenceStore.setDefault(editor, ps, "syncAmazonChecked", false);
        PreferenceStore.setDefault(editor, ps, "syncrFolderName2", "syncr");
        PreferenceStore.setDefault(editor, ps, "syncrFolderName3", "syncr");
        PreferenceStore.setDefault(editor, ps, "delayi", 20);

        // Unlike the other keys, "dkst" is written on every build from
        // StoragePrefs.hasInternalPermission(). The checkbox therefore always shows the stored
        // permission flag when the screen opens.
        editor.putBoolean("dkst", StoragePrefs.hasInternalPermission());
        PreferenceStore.setDefault(editor, ps, "syncOnlyChecked", false);
        editor.apply();

        // now add the controls
        PreferenceScreen scr = this.getPreferenceManager().createPreferenceScreen(getActivity());
        // The empty screen is set on the fragment first, and the sync options are then added to
        // it.
        this.setPreferenceScreen(scr);

        // Any exception while adding the options is swallowed. Whatever was added up to that point
        // stays on the screen.
        try
        {
            DeviceState deviceState = SyncManager.getInstance();
            addSyncOptions(scr, deviceState);

            // add the Amazon sync option
            addAmazonSyncPref(scr);
        }
        catch (Exception e)
        {
        }
    }

    // asks for access to the SD card folder before the "dkst" option is turned on
    private boolean onDkstPreferenceChange(Preference preference, Object newValue)
    {

        boolean ret;
        // newValue is cast to Boolean, which holds for the checkbox this listener is set on.
        if ((Boolean) newValue)
        {
            // request access to the SD card folder
            StorageAccessHelper.setStorage(1, new File(SyncManager.getInstance().getSdCardPath()), null);
            // The outcome of this request comes back through onActivityResult to
            // onDkstActivityResult.
            StorageAccessHelper.requestVolumeAccess(this);
            // stay unchecked; the option is checked once access is granted
            ret = false;
        }
        else
        {
            // Unchecking is accepted and stored right away. The internal permission flag is not
            // cleared here; only disableDkst clears it.
            ret = true;
        }
        return ret;
    }

    // check the "dkst" option and store that access was granted
    private void enableDkst()
    {
        // The "dkst" checkbox has to be on the screen for this cast to work. It is only added
        // while the library isn't ready. setChecked(true) also stores the value, which triggers
        // onSharedPreferenceChanged for "dkst".
        CheckBoxPreference p = (CheckBoxPreference) findPreference("dkst");
        p.setChecked(true);

        StoragePrefs.setInternalPermissionFlag(true);
    }

    // handles the result of the storage access request
    private void onDkstActivityResult(boolean success)
    {
        // success comes from the callback passed to ActivityResults.handleResult in
        // onActivityResult.
        if (success)
        {
            enableDkstAsync();
        }
        else
        {
            // disable dkst
            runDkstDisableAsync();
        }
    }

    /**
     * Handles one changed key. Each branch first copies the new value into PreferenceStore and
     * then acts on it. Keys not listed here are ignored, and any exception is swallowed, which
     * leaves the branch half done.
     */
    private void handlePreferenceChanged(String key, SharedPreferences sharedPreferences)
    {
        DeviceState deviceState = SyncManager.getInstance();
        try
        {
            if (key.equals("removepreviouslysunk2"))
            {
                changeCount++;
                if (changeCount > 5)
                {
                    SyncSettings.ready = false;
                }
                PreferenceStore.putValue(key, sharedPreferences.getBoolean(key, false));
                // The dialog is shown only if SyncSettings.isRemoveSunkV2 reports true after the
                // new value has been stored. Passing true sends a confirmation from the dialog to
                // the "2" setting.
                if (SyncSettings.isRemoveSunkV2(getActivity()))
                {
                    showDialogOnUi(RestartConfirmDialog.newInstance(true));
                }
            }
            else if (key.equals("removepreviouslysunk3"))
            {
                PreferenceStore.putValue(key, sharedPreferences.getBoolean(key, false));
                if (SyncSettings.isRemoveSunkV3(getActivity()))
                {
                    showDialogOnUi(RestartConfirmDialog.newInstance(false));
                }
            }
            else if (key.equals("defaultdrivekey"))
            {
                String driveQualifier = sharedPreferences.getString("defaultdrivekey", "");
                // useMSD is true only when the stored label equals storageLocationLabels[1]. A
                // missing key reads as "".
                boolean useMSD = driveQualifier.equals(SyncSettings.storageLocationLabels[1]);
                SyncSettings.setDefaultPath(getActivity(), useMSD);
            }
            else if (key.equals("syncrFolderName2"))
            {
                PreferenceStore.putValue(key, sharedPreferences.getString(key, "syncr"));

                // clean up the title and make sure you don't use a reserved path
                String val = SyncSettings.getSyncrFolderName2();
                // Comparing the sanitized value with the raw one decides the branch. Only a value
                // that sanitizing leaves unchanged goes on to the Amazon and empty-name checks.
                String valSanitized = StringUtils.sanitize(val);
                if (!valSanitized.equals(val))
                {
                    EditTextPreference eTPreference = (EditTextPreference) findPreference(key);
                    // Writing the sanitized text back stores it, which fires this listener again.
                    // On the second pass the value is unchanged by sanitizing, so the other
                    // branches run.
                    eTPreference.setText(valSanitized);
                }
                else if (valSanitized.equalsIgnoreCase(SyncSettings.getAmazonFolderName(getActivity())) && !valSanitized.equals(""))
                {
                    if (SyncSettings.isSyncAmazonChecked(getActivity()))
                    {
                        // While Amazon sync is on, the colliding name is not kept. The previous
                        // name is restored and the activity is finished and restarted with its own
                        // intent.
                        ActivityResults.showToast(ResourceStrings.get(StringResIds.stringFolderNameReset), Toast.LENGTH_LONG);
                        // sync to the last value to fix the name, restart the UI
                        SyncSettings.setSyncrFolderName2(SyncSettings.getLastSyncrFolderName2());
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                        return;
                    }
                    else
                    {
                        // While Amazon sync is off, the Amazon folder is renamed instead. For
                        // example, "Music" makes the Amazon folder "Music 1".
                        SyncSettings.setAmazonFolderName(valSanitized + " 1", getActivity());
                    }

                    if (deviceState.hasInternalStorage())
                    {
                        // Writes to the per-storage SettingsStore are made while holding
                        // SettingsStore.lock. A transfer is then flagged for the internal slot and
                        // the stored backup URI is cleared.
                        synchronized (SettingsStore.lock)
                        {
                            SettingsStore set = new SettingsStore(getActivity(), deviceState.getInternalStorageId(), StorageLocation.Internal);
                            set.setSyncFolderName(getActivity(), valSanitized);
                        }
                        SyncSettings.setSyncFolderTransferRequired2(getActivity(), true);
                        StoragePrefs.setBackupUri(null);
                    }
                }
                else
                {
                    // restart the ui
                    if (valSanitized.length() == 0)
                    {
                        // An empty name is refused in the same way as a collision: toast, previous
                        // name restored, activity restarted.
                        ActivityResults.showToast(ResourceStrings.get(StringResIds.stringEmptyFolderName), Toast.LENGTH_LONG);
                        SyncSettings.setSyncrFolderName2(SyncSettings.getLastSyncrFolderName2());
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }
                    else
                    {
                        if (deviceState.hasInternalStorage())
                        {
                            synchronized (SettingsStore.lock)
                            {
                                SettingsStore st = new SettingsStore(getActivity(), deviceState.getInternalStorageId(), StorageLocation.Internal);
                                st.setSyncFolderName(getActivity(), valSanitized);
                            }
                            SyncSettings.setSyncFolderTransferRequired2(getActivity(), true);
                            StoragePrefs.setBackupUri(null);
                        }
                    }
                }
            }
            else if (key.equals("syncrFolderName3"))
            {
                // The SD folder name is only handled under the same condition the SD text field's
                // listener checks. Otherwise nothing is copied into PreferenceStore for this key.
                if (MediaUtils.isLibraryReady() || !deviceState.isSdCardOnly() || StoragePrefs.canUseStorage(deviceState, StorageLocation.SDCard))
                {
                    PreferenceStore.putValue(key, sharedPreferences.getString(key, "syncr"));

                    // clean up the title and make sure you don't use a reserved path
                    String val = SyncSettings.getSyncrFolderName3();
                    String valSanitized = StringUtils.sanitize(val);
                    if (!valSanitized.equals(val))
                    {
                        EditTextPreference eTPreference = (EditTextPreference) findPreference(key);
                        eTPreference.setText(valSanitized);
                    }
                    else if (valSanitized.equalsIgnoreCase(SyncSettings.getAmazonFolderName(getActivity())) && !valSanitized.equals(""))
                    {
                        if (SyncSettings.isSyncAmazonChecked(getActivity()))
                        {
                            ActivityResults.showToast(ResourceStrings.get(StringResIds.stringFolderNameReset), Toast.LENGTH_LONG);
                            // sync to the last value to fix the name, restart the UI
                            SyncSettings.setSyncrFolderName3(SyncSettings.getLastSyncrFolderName3());
                            getActivity().finish();
                            startActivity(getActivity().getIntent());
                            return;
                        }
                        else
                        {
                            SyncSettings.setAmazonFolderName(valSanitized + " 1", getActivity());
                        }

                        if (deviceState.hasSdCardStorage())
                        {
                            synchronized (SettingsStore.lock)
                            {
                                // The SD card slot uses its own storage id and
                                // StorageLocation.SDCard, and clears the import URI rather than
                                // the backup URI.
                                SettingsStore st = new SettingsStore(getActivity(), deviceState.getSdCardStorageId(), StorageLocation.SDCard);
                                st.setSyncFolderName(getActivity(), valSanitized);
                            }
                            SyncSettings.setSyncFolderTransferRequired3(getActivity(), true);
                            StoragePrefs.setImportUri(null);
                        }
                    }
                    else
                    {
                        // restart the ui
                        if (valSanitized.equals(""))
                        {
                            // The toast, restore and restart steps are the same as for the empty
                            // internal name, applied to the "3" slot.
                            ActivityResults.showToast(ResourceStrings.get(StringResIds.stringEmptyFolderName), Toast.LENGTH_LONG);
                            SyncSettings.setSyncrFolderName3(SyncSettings.getLastSyncrFolderName3());
                            getActivity().finish();
                            startActivity(getActivity().getIntent());
                        }
                        else
                        {
                            if (deviceState.hasSdCardStorage())
                            {
                                synchronized (SettingsStore.lock)
                                {
                                    SettingsStore st = new SettingsStore(getActivity(), deviceState.getSdCardStorageId(), StorageLocation.SDCard);
                                    st.setSyncFolderName(getActivity(), valSanitized);
                                }
                                SyncSettings.setSyncFolderTransferRequired3(getActivity(), true);
                                StoragePrefs.setImportUri(null);
                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
        }
    }

    private void disableDkst()
    {
        // The permission flag is cleared before the checkbox is unchecked.
        StoragePrefs.setInternalPermissionFlag(false);
        CheckBoxPreference p = (CheckBoxPreference) findPreference("dkst");
        p.setChecked(false);
    }

    private void showDialogSafely(DialogFragment newFragment)
    {
        try
        {
            // Nothing is shown while the activity is finishing. show() commits the transaction,
            // which throws IllegalStateException once the activity has saved its state, and that
            // case is dropped.
            if (!getActivity().isFinishing())
            {
                // DialogFragment.show() will take care of adding the fragment
                // in a transaction.  We also want to remove any currently showing
                // dialog, so make our own transaction and take care of that here.
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                newFragment.show(ft, "dialog");
            }
        }
        catch (IllegalStateException ex)
        {
        }
    }

    public void showDialogOnUi(final DialogFragment f)
    {
        // Preference changes are handled through ThreadRunner.execute, so the dialog work is moved
        // to the UI thread here.
        getActivity().runOnUiThread(() -> showDialogSafely(f));
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // handleResult gets a callback that routes its success flag to onDkstActivityResult. A
        // true return means the result was consumed, and the default handling is skipped.
        if (ActivityResults.handleResult(getActivity(), requestCode, resultCode, data, success -> onDkstActivityResult(success)))
        {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // build the preference screen and its default values
        initPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home button is handled, by finishing the activity. Any other item returns
        // false.
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // stop listening for preference changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // listen for preference changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        ISyncrApp.logValue(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        // The listener only hands off the work. The key and the SharedPreferences are captured for
        // handlePreferenceChanged.
        ThreadRunner.execute(() -> handlePreferenceChanged(key, sharedPreferences));
    }

    // checks the "dkst" option asynchronously
    public void enableDkstAsync()
    {
        // Goes through ThreadRunner.post, in the same way as the disable path.
        ThreadRunner.post(this::enableDkst);
    }

    /**
     * Asks for confirmation after a removal option reads as enabled. primarySlot selects the "2"
     * setting when true and the "3" setting when false.
     */
    public static class RestartConfirmDialog extends DialogFragment
    {
        public boolean primarySlot = false;

        private void dismissDialog(DialogInterface dialog, int id)
        {
            ActivityResults.closeDialog(getActivity(), dialog);
        }

        /**
         * This runs from the negative (Cancel) button. It turns the chosen removal setting off and
         * restarts the activity with its own intent. The positive (OK) button only closes the
         * dialog.
         */
        private void confirmAndRestart(final boolean requestedPrimaryPath, DialogInterface dialog, int id)
        {
            ActivityResults.closeDialog(getActivity(), dialog);
            if (requestedPrimaryPath)
            {
                SyncSettings.setRemoveSunkV2(getActivity(), false);
            }
            else
            {
                SyncSettings.setRemoveSunkV3(getActivity(), false);
            }
            // restart the activity
            getActivity().finish();
            startActivity(getActivity().getIntent());
        }

        public static RestartConfirmDialog newInstance(boolean requestedPrimaryPath)
        {
            RestartConfirmDialog f = new RestartConfirmDialog();
            f.primarySlot = requestedPrimaryPath;
            // The flag is stored both in the field and in the arguments bundle. The arguments
            // survive when the framework recreates the fragment; the field does not.
            Bundle args = new Bundle();
            args.putBoolean("primarySlot", requestedPrimaryPath);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            if (getArguments() != null)
            {
                // The arguments take priority, and the field's current value is the fallback when
                // the key is absent.
                primarySlot = getArguments().getBoolean("primarySlot", primarySlot);
            }
            final boolean requestedPrimaryPath = primarySlot;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(ResourceStrings.get(StringResIds.stringRestartMessage)).setTitle(
                    ResourceStrings.get(StringResIds.stringRestartTitle)).setPositiveButton(ResourceStrings.get(StringResIds.stringOk),
                                                                                                  (dialog, id) -> dismissDialog(dialog, id)).setNegativeButton(
                    ResourceStrings.get(StringResIds.stringCancel),
                    (dialog, id) -> RestartConfirmDialog.this.confirmAndRestart(requestedPrimaryPath, dialog, id));

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
