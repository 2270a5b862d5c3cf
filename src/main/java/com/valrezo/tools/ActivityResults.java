/*
 * These are static helpers that take a Context or Activity, or fall back to the application
 * context in ResourceStrings.app. Most of them return false or an empty set, or do nothing, when
 * that context is null. Most failures to start an activity are logged instead of thrown. Storage
 * access takes two steps: syncFolder, requestStorageAccess or requestWriteAccess open a document
 * tree picker, and the activity later passes the picker's answer to handleResult. handleResult
 * takes only STORAGE_ACCESS_REQUEST results. getTreeUri builds the picker's starting folder from
 * the paths in a DeviceStates.DeviceState.
 */
package com.valrezo.tools;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.Toast;

import app.settings.PremiumFacade;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers for activities and the system: dialogs, toasts, other packages, waits, the
 * network and Wi-Fi, receivers, mail, and the Storage Access Framework folder grants. Where
 * several names stand for one operation, the others are one-line delegates.
 */
public class ActivityResults {

    /**
     * The request code of the folder-grant pickers that syncFolder and requestStorageAccess open;
     * handleResult takes their results. MediaStoreUtils uses 2200 to 2204.
     */
    static final int STORAGE_ACCESS_REQUEST = 2205;

    /**
     * This is the authority of the system's external storage documents provider; getTreeUri builds
     * its document ids under it.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    // ---- dialogs

    /** Dismisses the dialog unless its activity is gone; a dialog no longer shown is ignored. */
    public static void dismissDialog(Activity activity, DialogInterface dialog) {
        // Nothing is dismissed for an activity that is finishing or destroyed. The catch covers a
        // dialog that is already detached.
        if (dialog == null || activity == null || activity.isFinishing() || activity.isDestroyed())
            return;
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException | IllegalStateException e) {
            Logger.logDebug("Dialog already gone: " + e);
        }
    }

    /**
     * dismiss, dismissSafely, closeDialog, dismissQuietly, finishPositive and finishNegative all
     * do exactly what dismissDialog does.
     */
    public static void dismiss(Activity activity, DialogInterface dialog) {
        dismissDialog(activity, dialog);
    }

    public static void dismissSafely(Activity activity, DialogInterface dialog) {
        dismissDialog(activity, dialog);
    }

    public static void closeDialog(Activity activity, DialogInterface dialog) {
        dismissDialog(activity, dialog);
    }

    public static void dismissQuietly(Activity activity, DialogInterface dialog) {
        dismissDialog(activity, dialog);
    }

    public static void finishPositive(Activity activity, DialogInterface dialog) {
        dismissDialog(activity, dialog);
    }

    public static void finishNegative(Activity activity, DialogInterface dialog) {
        dismissDialog(activity, dialog);
    }

    // ---- toasts

    /** Shows the text with the application's context, on the main thread. */
    public static void showToast(final String text, final int duration) {
        // Before ResourceStrings.app is set, the toast is dropped without notice.
        final Context context = ResourceStrings.app;
        if (context != null)
            ThreadRunner.runOnUiThread(() -> Toast.makeText(context, text, duration).show());
    }

    public static void showToast(final Context context, final String text) {
        // Uses the caller's context and always the short duration.
        ThreadRunner.runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }

    // ---- other packages

    /** True when the package is installed and, if requireEnabled, also enabled. */
    public static boolean isPackageInstalled(Context context, String pkg, boolean requireEnabled) {
        if (context == null || pkg == null)
            return false;
        try {
            // Flags 0 ask only for the basic package info needed here.
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            // A package without applicationInfo counts as enabled. An installed but disabled
            // package gives false only when requireEnabled is true.
            return !requireEnabled || info.applicationInfo == null || info.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        return isPackageInstalled(context, pkg, false);
    }

    public static boolean isAppInstalled(Context context, String pkg, boolean requireEnabled) {
        return isPackageInstalled(context, pkg, requireEnabled);
    }

    public static boolean isInstalled(Context context, String pkg, boolean requireEnabled) {
        return isPackageInstalled(context, pkg, requireEnabled);
    }

    /** The package's version code, or 0 when it is not installed. */
    @SuppressWarnings("deprecation")
    public static long getPackageVersion(Context context, String pkg) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            // From Android 9, the long version code also holds the major version in its high bits;
            // older versions only have the int versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The package's launcher intent, or null. */
    public static Intent getLaunchIntent(Context context, String pkg) {
        // Null when the package is missing or has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    /** Starts the package's launcher activity with the flags; nothing happens without one. */
    public static void launchApp(Activity activity, String pkg, int flags) {
        Intent intent = getLaunchIntent(activity, pkg);
        if (intent == null)
            return;
        // The given flags are added to those the launcher intent already has.
        intent.addFlags(flags);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }

    public static void launchPackage(Activity activity, String pkg, int flags) {
        launchApp(activity, pkg, flags);
    }

    /** The packages that open web links. */
    public static Collection<String> getBrowserPackages() {
        Set<String> packages = new HashSet<>();
        Context context = ResourceStrings.app;
        if (context == null)
            return packages;
        // The address only serves to match browsers and is never opened.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        browse.addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_ALL lists every matching activity, not just the default handler. The set keeps
        // each package once, even when it has several such activities.
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(browse, PackageManager.MATCH_ALL);
        for (ResolveInfo info : infos)
            packages.add(info.activityInfo.packageName);
        return packages;
    }

    public static void setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        // DONT_KILL_APP keeps the app's process running while the component's state changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** True when the user has enabled a notification listener of the package. */
    public static boolean hasNotificationAccess(Context context, String pkg) {
        // The setting holds flattened component names separated by ':', such as
        // "pkg/pkg.Listener". Each one is parsed and its package compared.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners == null)
            return false;
        for (String flat : listeners.split(":")) {
            // An entry that does not parse gives null and is skipped.
            ComponentName name = ComponentName.unflattenFromString(flat);
            if (name != null && name.getPackageName().equals(pkg))
                return true;
        }
        return false;
    }

    /** Opens the store page of this app. */
    public static void launchUpgrade(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            // The market: scheme reaches an installed store app; without one, the web store page
            // opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    // ---- threads and waits

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Refuses to run on the main thread. */
    public static void checkThread() {
        // Blocking helpers call this so they fail at once instead of freezing the UI.
        if (isMainThread())
            throw new IllegalStateException("Must not run on the main thread");
    }

    /**
     * Sleeps the caller for ms milliseconds, timed by the given stopwatch (which is reset). An
     * interrupt ends the wait early and stays set.
     */
    public static void waitFor(long ms, LogSink timer) {
        // Resetting first makes elapsed time count from this call.
        timer.reset();
        long left;
        // The loop sleeps again for whatever time remains by the LogSink's clock. With ms 500 and
        // 480 elapsed at wake-up, it sleeps 20 more. An ms of 0 or less returns at once.
        while ((left = ms - timer.elapsedMillis()) > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // The flag is set again so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * pause and schedule are the same blocking wait as waitFor.
     */
    public static void pause(long ms, LogSink timer) {
        waitFor(ms, timer);
    }

    public static void schedule(long ms, LogSink timer) {
        waitFor(ms, timer);
    }

    // ---- network

    public static URLConnection openConnection(Context context, URL url) throws IOException {
        // A plain url.openConnection(); the context plays no part. openUrlConnection below is the
        // same call.
        return url.openConnection();
    }

    public static URLConnection openUrlConnection(Context context, URL url) throws IOException {
        return openConnection(context, url);
    }

    /** The licence that the network country lookups need: the premium purchase. */
    public static boolean isMasterLicensed() {
        return PremiumFacade.isPremium();
    }

    /** True while the device has a connected network. */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        Context context = ResourceStrings.app;
        if (context == null)
            return false;
        // A missing connectivity service counts as no network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Opens the link in the browser. */
    public static void openUrl(String url) {
        Context context = ResourceStrings.app;
        // NEW_TASK is needed because the application context, not an activity, starts this.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }

    // ---- Wi-Fi

    /**
     * True when the device is on a Wi-Fi (or wired) network, even if the WifiManager reports
     * Wi-Fi as off.
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(WifiManager wm) {
        Context context = ResourceStrings.app;
        // From Android 6, the active network's transports decide, and ethernet counts as well as
        // Wi-Fi.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
            // With no active network, or on older versions, the WifiManager's connection info
            // decides instead.
            if (caps != null)
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        }
        WifiInfo info = wm.getConnectionInfo();
        // Network id -1 means no configured network is connected.
        return info != null && info.getNetworkId() != -1;
    }

    /**
     * Only another name for isWifiConnected.
     */
    public static boolean isWifiAvailable(WifiManager wm) {
        return isWifiConnected(wm);
    }

    /** True on devices without Wi-Fi hardware, where the WifiManager's state means nothing. */
    public static boolean isWifiCheckUnsupported(WifiManager wm) {
        Context context = ResourceStrings.app;
        // A null context gives false, so the check is reported unsupported only when it can be
        // made.
        return context != null && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    // ---- receivers

    /**
     * Registers a receiver for the app's own broadcasts (not exported, as Android 13 and later
     * require the choice). A failure is logged.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        try {
            // From Android 13, a receiver for non-system broadcasts must declare whether it is
            // exported. A RuntimeException while registering is logged, and the receiver then
            // stays unregistered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(receiver, filter);
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
    }

    /** Unregisters the receiver; one that is null or not registered is ignored. */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver == null)
            return;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // not registered
        }
    }

    // ---- mail

    /**
     * Opens a mail app with the message filled in and the attachment (a content URI) readable by
     * it; with chooser the user picks the app.
     */
    public static void sendEmail(Context context, String[] to, String subject, String body, Uri attachment, boolean chooser) {
        Intent send = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the choice to apps that handle mail.
        send.setType("message/rfc822");
        send.putExtra(Intent.EXTRA_EMAIL, to);
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            send.putExtra(Intent.EXTRA_STREAM, attachment);
            // ClipData holds the attachment so that FLAG_GRANT_READ_URI_PERMISSION applies to it;
            // an extra alone carries no grant.
            send.setClipData(ClipData.newRawUri("", attachment));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The chooser gets no title.
        Intent start = chooser ? Intent.createChooser(send, null) : send;
        // Starting from a context that is not an activity needs NEW_TASK.
        if (!(context instanceof Activity))
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(start);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }

    // ---- Storage Access Framework

    /**
     * Asks for access to the volume holding the folder (Android 7 and later); the result comes to
     * the fragment with STORAGE_ACCESS_REQUEST. Returns the volume, or null when there is none.
     */
    @SuppressWarnings("deprecation")
    public static StorageVolume requestStorageAccess(Fragment fragment, File dir) {
        // StorageVolume lookups are only available from Android 7, so older versions get null and
        // no picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return null;
        StorageManager sm = (StorageManager) fragment.getActivity().getSystemService(Context.STORAGE_SERVICE);
        // Null when the folder is on no volume the system knows.
        StorageVolume volume = sm.getStorageVolume(dir);
        if (volume == null)
            return null;
        // From Android 10 the volume's document tree intent is used; before that,
        // createAccessIntent(null) asks for the whole volume.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? volume.createOpenDocumentTreeIntent() : volume.createAccessIntent(null);
        // When the volume gives no intent, the generic tree picker opens.
        if (intent == null)
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            fragment.startActivityForResult(intent, STORAGE_ACCESS_REQUEST);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
        // The volume is returned even when the picker could not be started.
        return volume;
    }

    /**
     * Creates the sync folder if needed and opens the folder picker there (Android 8 and later
     * start at it); the result comes to the activity with STORAGE_ACCESS_REQUEST.
     */
    public static void syncFolder(Activity activity, DeviceStates.DeviceState state, File dir, String label) {
        // A folder that cannot be created is only logged, and the picker opens anyway.
        if (!dir.isDirectory() && !dir.mkdirs())
            Logger.logInfo("Cannot create " + dir);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_INITIAL_URI exists from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri initial = getTreeUri(dir, state, label);
            if (initial != null)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }
        try {
            activity.startActivityForResult(intent, STORAGE_ACCESS_REQUEST);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }

    /**
     * The external-storage document URI of the folder: volume "primary" for internal storage, the
     * card's folder name (its UUID) for the SD card, or the given label when one is given, then the
     * path below the volume. Null for a folder on neither volume.
     */
    public static Uri getTreeUri(File root, DeviceStates.DeviceState dirs, String label) {
        String path = root.getAbsolutePath();
        String base;
        String volumeId;
        // Internal storage is checked first, so a path under both bases is treated as internal
        // storage.
        if (dirs.hasInternal() && isUnder(path, dirs.getInternalBase())) {
            base = dirs.getInternalBase();
            volumeId = "primary";
        } else if (dirs.hasSdCard() && isUnder(path, dirs.getSdCardVolumePath())) {
            base = dirs.getSdCardVolumePath();
            // The SD card's volume id is the last segment of its mount path, so /storage/1234-ABCD
            // gives "1234-ABCD".
            volumeId = new File(base).getName();
        } else {
            return null;
        }
        // A label replaces only the volume id; the relative path still comes from the volume found
        // above.
        if (label != null)
            volumeId = label;
        // With base /storage/emulated/0 and path /storage/emulated/0/Music/X, the result is
        // "primary:Music/X". The base folder itself gives "primary:".
        String relative = path.substring(base.length());
        while (relative.startsWith("/"))
            relative = relative.substring(1);
        return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, volumeId + ":" + relative);
    }

    private static boolean isUnder(String path, String base) {
        // The separator is required, so /storage/emulated/01 does not count as under
        // /storage/emulated/0.
        return base != null && (path.equals(base) || path.startsWith(base.endsWith("/") ? base : base + "/"));
    }

    /**
     * Opens the folder picker for the volume that holds the file (or, without one, the album art
     * path), so that it can be changed; the result comes with the request code.
     */
    public static void requestWriteAccess(Activity activity, File file, String albumArtPath, int requestCode) {
        // The file takes precedence over the album art path; with neither, the generic picker
        // opens.
        File target = file != null ? file : (albumArtPath != null ? new File(albumArtPath) : null);
        Intent intent = null;
        // Only Android 10 and later get a picker for the specific volume.
        if (target != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = sm.getStorageVolume(target);
            if (volume != null)
                intent = volume.createOpenDocumentTreeIntent();
        }
        if (intent == null)
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }

    /** The collection URI of an item URI: the URI without its trailing numeric id. */
    public static Uri getContentBaseUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !segments.get(segments.size() - 1).matches("\\d+"))
            return uri;
        // The path is cleared and rebuilt without its last segment, while scheme, authority and
        // query carry over.
        Uri.Builder builder = uri.buildUpon().path(null);
        for (int i = 0; i < segments.size() - 1; i++)
            builder.appendPath(segments.get(i));
        return builder.build();
    }

    /**
     * Takes the result of a picker opened with STORAGE_ACCESS_REQUEST: the grant goes to the
     * application's storage provider, which answers the callback. Returns whether the result was
     * this kind.
     */
    public static boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data, FileUtils.ResultCallback callback) {
        // Results with other request codes are left for the caller, which sees false.
        if (requestCode != STORAGE_ACCESS_REQUEST)
            return false;
        // The result is claimed whatever its resultCode, so a cancelled picker also reaches
        // handleAccessResult.
        FileUtils.handleAccessResult(activity, resultCode, data, callback);
        return true;
    }

    /**
     * Only another name for handleResult.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data, FileUtils.ResultCallback callback) {
        return handleResult(activity, requestCode, resultCode, data, callback);
    }
}
