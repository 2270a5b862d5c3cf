/*
 * Sends a support email with the app log attached, opens store pages, and decides when to show an
 * upgrade message bar. sendLogEmail builds the subject from a resource string and the installed
 * version, and builds the body from another resource string followed by deviceInfo. It then copies
 * the log file and passes everything to ActivityResults.sendEmail. maybeShowUpgradePrompt uses the
 * static upgradePromptShowing flag together with SyncSettings' last prompt time to limit unforced
 * prompts to at least an hour apart.
 */
package app.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.valrezo.MusicTracker.MetadataRouter;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.JRTProvider;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.StorageDirs;

import app.velvetec.DeviceCapabilities;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SupportMailer {
    /**
     * Set once a bar is shown. Within this class only a forced call clears it, so every unforced
     * call after that returns false.
     */
    public static boolean upgradePromptShowing;

    private static String deviceInfo() {
        String myVersion = Build.VERSION.RELEASE;
        // Locale.US keeps the upper-casing of the device code independent of the phone's locale,
        // since some locales upper-case letters such as "i" differently.
        String str = "\n\nDevice: " + Build.MODEL + " (" + Build.DEVICE.toUpperCase(Locale.US) + ") on Android " + myVersion;
        return str + "\n" + ("Flavor: " + "PlayStore" + " " + " - " + "Dark");
    }

    public static void sendLog(final Context context) {
        sendLogEmail(context, "");
    }

    public static void sendLogEmail(final Context context, final String extraMessage) {
        String subject = ResourceStrings.get(StringResIds.stringResLowerG1) + " ";
        try {
            // If the package lookup throws, the exception is swallowed and the subject keeps only
            // its prefix. The extra message is lost as well, because it is appended inside the
            // same try block.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("iTunes.Sync.Android", 0);
            String version = pInfo.versionName;
            subject += version + " ";
            subject += extraMessage;
        } catch (Exception e) {
        }
        String body = ResourceStrings.get(StringResIds.stringResG1) + deviceInfo();
        Uri logUrl = null;
        try {
            File logFile = Logger.getLogFile(context);
            if (FileUtils.exists(logFile)) {
                // The log is copied to "log.txt" in the storage directory, and that copy, not the
                // original log file, is shared through the provider Uri.
                File sLog = new File(StorageDirs.getStorageDir(context, false).getAbsolutePath() + File.separator + "log.txt");
                FileOps.copyPath(logFile.getAbsolutePath(), sLog.getAbsolutePath());

                // If the copy or the Uri lookup throws IOException, the exception is logged and
                // logUrl stays null. sendEmail then receives no attachment.
                logUrl = JRTProvider.getUriForFile(context, "iTunes.Sync.Android.provider", sLog);
            }
        } catch (IOException ioe) {
            Logger.logException(ioe);
        }

        ActivityResults.sendEmail(context, new String[]{ResourceStrings.get(StringResIds.stringResZ4)}, subject, body, logUrl, true);

    }

    /** Every caller passes a package name and wants its store page. */
    public static void showToast(final String text) {
        openMarketPage(text);
    }

    /**
     * Opens the store page of the package: in the store app, else in the browser.
     */
    public static void openMarketPage(final String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ISyncrApp.appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ActivityResults.openUrl("https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void showUpgradeSnackbar(final Activity act) {
        PremiumFacade.startScreen(act, "upgrade_snackbar");
    }

    public static boolean shouldShowUpgradeSnackbar() {
        return !PremiumFacade.isPremium();
    }

    public static boolean maybeShowUpgradePrompt(final Activity act, boolean forceShow) {
        if (!DeviceCapabilities.canShowUpgradePrompt())
            return false;
        long lastShowed = 0;
        if (forceShow) {
            upgradePromptShowing = false;
        } else {
            lastShowed = SyncSettings.getLastUpgradePromptTime();
            long current = System.currentTimeMillis();
            long difference = current - lastShowed;
            // Example: a prompt shown 30 minutes ago gives a difference of 1,800,000 ms, which is
            // below 3,600,000, so the method returns false.
            if (difference < TimeUnit.HOURS.toMillis(1))
                return false;
        }

        if (!upgradePromptShowing && !ActivityResults.isPackageInstalled(act, "iTunes.Sync.Android") && SyncSettings.isUpgradePromptEnabled()) {
            upgradePromptShowing = true;
            try {
                MessageBar.Builder s = new MessageBar.Builder(act);
                s.setAction(v -> {
                    try {
                        ActivityResults.launchUpgrade(act);
                        PremiumFacade.refreshPremium();
                    } catch (Throwable t) {
                        Logger.logException(t);
                    }
                });
                s.setMessage(act.getString(StringResIds.stringResLowerL4));
                s.setActionText(ResourceStrings.get(StringResIds.stringResF1));
                s.setStyle(StringIds.stringIdA);
                // Twenty seconds is 20,000 ms, which fits within the short range of up to 32,767
                // before the cast.
                s.setDuration((short)(int) TimeUnit.SECONDS.toMillis(20));
                s.show();
            } catch (NullPointerException npe) {
                // The flag was already set above, so it stays true after this early return.
                return false;
            }
            return true;
        }
        return false;
    }

    public static void startBackgroundWork() {
        try {
            // The callback passed here is empty, and a SecurityException thrown by the call is
            // only logged.
            MetadataRouter.checkPlaybackSupport(() -> {
            });

        } catch (SecurityException se) {
            Logger.logException(se);
        }
    }
}
