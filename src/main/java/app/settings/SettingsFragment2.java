/*
 * Builds the top-level settings list in code on every resume, so entries appear or disappear with
 * the current premium and notification state. Five fixed entries open settings pages through
 * intents from ActivitySettings.createPageIntent. The other entries run click handlers that start
 * the purchase or upgrade flow, open the main activity, or show an ad dialog whose buttons log
 * events and record the choice. Each click handler returns true to mark the click as handled.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.iSyncr.ActivitySettings;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;

public class SettingsFragment2 extends PreferenceFragment
{

    /**
     * Turns the given screen into the purchase entry. A click on it opens the purchase flow tagged
     * "settings" instead of navigating anywhere.
     */
    @SuppressLint("NewApi")
    private void addSettingsEntry(PreferenceScreen root)
    {
        root.setTitle(ResourceStrings.get(StringResIds.upgradeTitle));
        root.setSummary(ResourceStrings.get(StringResIds.upgradeSummary));
        root.setOnPreferenceClickListener(this::onSettingsClicked);
    }

    private PreferenceScreen buildPreferences()
    {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        // While the app is not unlocked, this entry is the first item in the list.
        if (!PremiumFacade.isUnlocked())
        {
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(getActivity());
            addSettingsEntry(pref);
            root.addPreference(pref);
        }

        // The display order follows the order of the addPreference calls, not the number passed to
        // createPageIntent.
        Preference prefs = getPreferenceManager().createPreferenceScreen(getActivity());
        // The page numbers only select what ActivitySettings opens. The list shows general, sync,
        // notifications, format and backups in that order while their numbers run 1, 5, 4, 3, 2.
        prefs.setIntent(ActivitySettings.createPageIntent(1));
        prefs.setTitle(ResourceStrings.get(StringResIds.generalTitle));
        root.addPreference(prefs);

        prefs = getPreferenceManager().createPreferenceScreen(getActivity());
        prefs.setIntent(ActivitySettings.createPageIntent(5));
        prefs.setTitle(ResourceStrings.get(StringResIds.syncTitle));
        root.addPreference(prefs);

        prefs = getPreferenceManager().createPreferenceScreen(getActivity());
        prefs.setIntent(ActivitySettings.createPageIntent(4));
        prefs.setTitle(ResourceStrings.get(StringResIds.notificationsTitle));
        root.addPreference(prefs);


        prefs = getPreferenceManager().createPreferenceScreen(getActivity());
        prefs.setIntent(ActivitySettings.createPageIntent(3));
        prefs.setTitle(ResourceStrings.get(StringResIds.formatTitle));
        root.addPreference(prefs);

        prefs = getPreferenceManager().createPreferenceScreen(getActivity());
        prefs.setIntent(ActivitySettings.createPageIntent(2));
        prefs.setTitle(ResourceStrings.get(StringResIds.backupsTitle));
        root.addPreference(prefs);

        // Shown only while SyncSettings.getNotifyCount() is below 2, that is at 0 or 1.
        if (SyncSettings.getNotifyCount() < 2)
        {
            Preference ui = getPreferenceManager().createPreferenceScreen(getActivity());
            ui.setOnPreferenceClickListener(this::onOpenActivityClicked);

            ui.setTitle(ResourceStrings.get(StringResIds.openMainTitle));
            root.addPreference(ui);
        }

        // Requires both conditions. A locked app with canUpgrade() false keeps the purchase entry
        // at the top but gets no upgrade entry here.
        if (PremiumFacade.canUpgrade() && !PremiumFacade.isUnlocked())
        {
            Preference prefsUpgrade = getPreferenceManager().createPreferenceScreen(getActivity());
            prefsUpgrade.setOnPreferenceClickListener(this::onUpgradeClicked);

            prefsUpgrade.setTitle(ResourceStrings.get(StringResIds.upgradeEntryTitle));
            root.addPreference(prefsUpgrade);
        }

        // Hidden whenever the app identified by SyncSettings.cachedValue is installed. Otherwise
        // it is shown only while not unlocked.
        boolean shouldShowRocketPlayer = ActivityResults.isInstalled(getActivity(), SyncSettings.cachedValue, false) ? false : !PremiumFacade.isUnlocked();
        if (shouldShowRocketPlayer)
        {
            // Logged with value 0 each time the list is built with this entry, which means every
            // resume while the condition holds. A confirmed click logs the same event name with
            // value 100.
            ISyncrApp.logEvent("Purchase", "RocketPlayerAd", "RocketPlayerAd", 0L);
            Preference prefsAd2 = getPreferenceManager().createPreferenceScreen(getActivity());
            prefsAd2.setOnPreferenceClickListener(this::onAdClicked);

            prefsAd2.setTitle(ResourceStrings.get(StringResIds.adEntryTitle));
            root.addPreference(prefsAd2);

        }

        return root;
    }

    private boolean onSettingsClicked(Preference preference)
    {
        PremiumFacade.showPurchase(getActivity(), "settings");
        return true;
    }

    private boolean onOpenActivityClicked(Preference preference)
    {
        openMainActivity(null);
        return true;
    }

    private boolean onUpgradeClicked(Preference preference)
    {
        PremiumFacade.startUpgrade(getActivity());
        return true;
    }

    /**
     * Positive button: logs the event with value 100, opens the market page for
     * SyncSettings.cachedValue, then hands the dialog to ActivityResults to finish.
     */
    private void onPurchaseConfirmed(DialogInterface dialog, int i)
    {
        ISyncrApp.logEvent("Purchase", "RocketPlayerAd", "RocketPlayerAd_s", 100L);
        SupportMailer.openMarketPage(SyncSettings.cachedValue);
        ActivityResults.finishPositive(getActivity(), dialog);
    }

    /**
     * Negative button: stores true through the SyncSettings setter before ActivityResults finishes
     * the dialog.
     */
    private void onPurchaseCancelled(DialogInterface dialog, int i)
    {
        SyncSettings.setShowRocketPlayer(getActivity(), true);
        ActivityResults.finishNegative(getActivity(), dialog);
    }

    private boolean onAdClicked(Preference preference)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(ResourceStrings.get(StringResIds.adMessage))
                .setTitle(ResourceStrings.get(StringResIds.adTitle))
                .setPositiveButton(ResourceStrings.get(StringResIds.adAccept), this::onPurchaseConfirmed)
                .setNegativeButton(ResourceStrings.get(StringResIds.adDecline), this::onPurchaseCancelled);
        builder.show();
        return true;
    }

    /**
     * Any exception from starting the main activity is swallowed, so a failed start leaves the
     * user on this screen with no message.
     */
    public void openMainActivity(View v)
    {
        try
        {
            ActivityMain.start(getActivity());
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SyncManager.getInstance();
        // The whole screen is replaced on each resume, so a change made elsewhere, such as
        // unlocking, shows up when the user comes back.
        setPreferenceScreen(buildPreferences());
        ISyncrApp.logValue(this);

    }
}
