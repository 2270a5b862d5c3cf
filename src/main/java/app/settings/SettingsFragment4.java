/*
 * Builds a preference screen in code on every resume: a main "enableRocket" switch followed by a
 * chain of dependent play-count options. Before building, buildScreen hands a value for each of
 * the five keys to PreferenceStore.putValue through one editor and applies it. When no other music
 * player is detected, the main switch is forced off, and turning it on opens a dialog while the
 * change is rejected. onSharedPreferenceChanged copies each of the five keys into PreferenceStore
 * as it changes.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;

import app.velvetec.PlayerPackages;
import app.velvetec.PreferenceStore;
import app.preferences.PreferenceBuilder;

public class SettingsFragment4 extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static bridge so the inner listener can reach the private openLink, which passes its
     * argument to SupportMailer.showToast and swallows any exception.
     */
    static void openUrlFrom(SettingsFragment4 a, String url) {
        a.openLink(url);
    }

    private void openLink(String packageName) {
        try {

            SupportMailer.showToast(packageName);
        } catch (Exception ignored) {
        }

    }

    private PreferenceScreen buildScreen() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = p.edit();
        PreferenceStore ps = PreferenceStore.getInstance();

        // The five keys and values written here match those read back in
        // onSharedPreferenceChanged, including 75 for the seek bar.
        PreferenceStore.putValue(ed, ps, "enableRocket", false);
        PreferenceStore.putValue(ed, ps, "playcountenabled", true);
        PreferenceStore.putValue(ed, ps, "esc", true);
        PreferenceStore.putValue(ed, ps, "skipthresholdkey", true);
        PreferenceStore.putValue(ed, ps, "playcountsense2", 75);
        ed.apply();

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        // prm is true when no other player is found, and then the switch is unchecked; for
        // example, with no other player, setChecked(false) runs.
        boolean prm = !PlayerPackages.isAnotherMusicPlayerInstalled(getActivity());

        PreferenceBuilder rocketBuilder = new PreferenceBuilder(getActivity(), "enableRocket");
        rocketBuilder.setTitle(ResourceStrings.get(StringResIds.enableRocketTitle));
        rocketBuilder.setSummary(ResourceStrings.get(StringResIds.enableRocketSummary));
        rocketBuilder.setEnabled(true);
        rocketBuilder.setMainSwitch(true);
        rocketBuilder.setOnPreferenceChangeListener(new EnableChangeListener());
        root.addPreference(rocketBuilder.getPreference());

        if (prm) {
            rocketBuilder.setChecked(!prm);
        }

        try {
            PreferenceBuilder pb = new PreferenceBuilder(getActivity(), "playcountenabled");
            pb.setTitle(ResourceStrings.get(StringResIds.playCountTitle));
            pb.setSummary(ResourceStrings.get(StringResIds.playCountSummary));
            pb.setEnabled(true);
            root.addPreference(pb.getPreference());
            // The dependency is set after the row is added, and the key it names is already on the
            // screen. The chain is enableRocket, then playcountenabled, which feeds both the seek
            // bar and "esc", then skipthresholdkey; turning off a parent disables the rows below
            // it. Each block swallows its own failure, so one bad row leaves the rest in place.
            pb.setDependency("enableRocket");
        } catch (Exception ignored) {
        }

        try {
            Preference enableSeekBar = new SeekBarPreference(getActivity(), null, false);
            root.addPreference(enableSeekBar);
            enableSeekBar.setKey("playcountsense2");
            enableSeekBar.setTitle(ResourceStrings.get(StringResIds.playCountSenseTitle));
            enableSeekBar.setSummary(ResourceStrings.get(StringResIds.playCountSenseSummary));
            enableSeekBar.setEnabled(true);
            enableSeekBar.setDependency("playcountenabled");
        } catch (Exception ignored) {
        }

        try {
            PreferenceBuilder pb = new PreferenceBuilder(getActivity(), "esc");
            pb.setNested(true);
            pb.setTitle(ResourceStrings.get(StringResIds.escTitle));
            pb.setEnabled(true);
            root.addPreference(pb.getPreference());
            pb.setDependency("playcountenabled");
        } catch (Exception ignored) {
        }

        try {
            PreferenceBuilder pb = new PreferenceBuilder(getActivity(), "skipthresholdkey");
            pb.setNested(true);
            pb.setTitle(ResourceStrings.get(StringResIds.skipThresholdTitle));
            pb.setSummary(ResourceStrings.get(StringResIds.skipThresholdSummary));
            pb.setEnabled(true);
            root.addPreference(pb.getPreference());
            pb.setDependency("esc");
        } catch (Exception ignored) {
        }

        return root;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return false;
    }

    public void onResume() {
        super.onResume();

        // The screen is rebuilt on every resume, so buildScreen's writes to the store run again
        // each time.
        setPreferenceScreen(buildScreen());

        try {
            PreferenceBuilder pb = new PreferenceBuilder(findPreference("enableRocket"));
            boolean prm = !PlayerPackages.isAnotherMusicPlayerInstalled(getActivity());
            // Repeats buildScreen's check so the switch stays off on the rebuilt screen whenever
            // no other player is installed.
            if (prm) {
                pb.setChecked(!prm);
            }
        } catch (Exception ignored) {
        }

        ISyncrApp.logValue(this);

        SupportMailer.maybeShowUpgradePrompt(getActivity(), true);

        // Listening starts only after the screen and its writes are in place.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Guards changes to the main switch. The positive button sends the other player's package name
     * through openUrlFrom. The negative button and cancel both uncheck the switch and store false,
     * and only the negative button also dismisses the dialog.
     */
    class EnableChangeListener implements Preference.OnPreferenceChangeListener {
        private void onPositiveClick(DialogInterface dialog, int which) {
            SettingsFragment4.openUrlFrom(SettingsFragment4.this, PlayerPackages.getAnotherPlayerPackage());
        }

        private void onNegativeClick(Preference preference, DialogInterface dialog, int which) {
            PreferenceBuilder pb = new PreferenceBuilder((Preference) preference);
            pb.setChecked(false);
            PreferenceStore.setValue("enableRocket", false);
            ActivityResults.dismissDialog(getActivity(), dialog);
        }

        /**
         * The return value decides whether the platform keeps the change: false, when no player is
         * installed, leaves the switch as it was. When a player is installed, turning the switch
         * on also checks the play-count row and stores true, while turning it off is simply
         * accepted.
         */
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            Boolean enabled = (Boolean) newValue;
            if (!PlayerPackages.isAnotherMusicPlayerInstalled(ISyncrApp.appContext)) {
                AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
                d.setTitle(ResourceStrings.get(StringResIds.rocketDialogTitle));
                d.setMessage(ResourceStrings.get(StringResIds.rocketDialogMessage));

                d.setPositiveButton(ResourceStrings.get(StringResIds.rocketDialogPositive), (dialog, which) ->
                        onPositiveClick(dialog, which));
                d.setNegativeButton(ResourceStrings.get(StringResIds.rocketDialogNegative), (dialog, which) ->
                        onNegativeClick(preference, dialog, which));

                d.setOnCancelListener(dialog -> {
                    PreferenceBuilder pb = new PreferenceBuilder((Preference) preference);
                    PreferenceStore.setValue("enableRocket", false);
                    pb.setChecked(false);
                });

                d.create().show();

            } else {
                if (enabled) {
                    Preference pcp = findPreference("playcountenabled");
                    PreferenceBuilder pb_pcp = new PreferenceBuilder(pcp);
                    pb_pcp.setChecked(enabled);
                    PreferenceStore.setValue("enableRocket", enabled);
                }
            }
            // Checks again for an installed player instead of reusing the earlier result.
            return PlayerPackages.isAnotherMusicPlayerInstalled(ISyncrApp.appContext);
        }
    }

    /**
     * Booleans fall back to false and the sensitivity to 75; keys outside these five are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "enableRocket": {
                boolean b = sharedPreferences.getBoolean(key, false);
                PreferenceStore.setValue(key, b);
                return;
            }
            case "playcountenabled": {
                boolean b = sharedPreferences.getBoolean(key, false);
                PreferenceStore.setValue(key, b);
                return;
            }
            case "playcountsense2": {
                PreferenceStore.setValue(key, sharedPreferences.getInt(key, 75));
                return;
            }
            case "esc": {
                boolean b = sharedPreferences.getBoolean(key, false);
                PreferenceStore.setValue(key, b);
                return;
            }
            case "skipthresholdkey": {
                boolean b = sharedPreferences.getBoolean(key, false);
                PreferenceStore.setValue(key, b);
            }
        }
    }
}
