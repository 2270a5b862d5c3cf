package app.velvetec;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import com.valrezo.tools.ResourceStrings;

/**
 * What the device offers, read live on each call: mostly the API level at which the platform
 * feature a caller needs appeared, a few device states (background or data-saver restrictions,
 * low-RAM, all-files access), and three switches of this build. Names that ask the same question
 * delegate to one method.
 */
public class DeviceCapabilities {

    private static int sdk() {
        return Build.VERSION.SDK_INT;
    }

    // Android versions.

    /** StatFs byte counts (API 18). */
    public static boolean isJellyBeanMr2() {
        return sdk() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isKitKat() {
        return sdk() >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastKitKat() {
        return isKitKat();
    }

    public static boolean isLollipop() {
        return sdk() >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastLollipop() {
        return isLollipop();
    }

    public static boolean isLollipopOrLater() {
        return isLollipop();
    }

    /** Android 10: startForeground with a service type; the storage model changes. */
    public static boolean isModernApi() {
        return sdk() >= Build.VERSION_CODES.Q;
    }

    /** MediaStore delete requests (API 30). */
    public static boolean isAndroid11OrLater() {
        return sdk() >= Build.VERSION_CODES.R;
    }

    // Platform features.

    public static boolean supportsNsd() {
        return sdk() >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean supportsNotificationListener() {
        return sdk() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Context.getExternalFilesDirs, which also lists secondary volumes (API 19). */
    public static boolean supportsMultipleFilesDirs() {
        return isKitKat();
    }

    public static boolean hasExtraStorage() {
        return supportsMultipleFilesDirs();
    }

    /** ContentProvider.getCallingPackage and per-app external folders without permission (API 19). */
    public static boolean isAvailable() {
        return isKitKat();
    }

    /** From KitKat, apps may write to a secondary card only in their own folder there. */
    public static boolean restrictsSdCardWrites() {
        return isKitKat();
    }

    /** Context.getExternalMediaDirs (API 21). */
    public static boolean supportsMediaDirs() {
        return isLollipop();
    }

    /** From Lollipop a persisted job replaces the boot receiver, which ISyncrApp disables there. */
    public static boolean isSyncSuppressed() {
        return supportsMediaDirs();
    }

    public static boolean supportsMediaSessions() {
        return isLollipop();
    }

    /** Now-playing data for streaming players comes from their media sessions. */
    public static boolean supportsNowPlaying() {
        return supportsMediaSessions();
    }

    public static boolean supportsNotificationVisibility() {
        return isLollipop();
    }

    /** Storage Access Framework folder grants (ACTION_OPEN_DOCUMENT_TREE, API 21). */
    public static boolean supportsStorageAccess() {
        return isLollipop();
    }

    public static boolean supportsSdCard() {
        return supportsStorageAccess();
    }

    public static boolean supportsSdCardGrant() {
        return supportsStorageAccess();
    }

    public static boolean canRequestWriteAccess() {
        return supportsStorageAccess();
    }

    /** Runtime permissions (API 23), until scoped storage reaches media through the MediaStore. */
    public static boolean needsStoragePermission() {
        return sdk() >= Build.VERSION_CODES.M && !usesStorageAccess();
    }

    /** StorageVolume access requests (API 24). */
    public static boolean supportsVolumeAccess() {
        return sdk() >= Build.VERSION_CODES.N;
    }

    public static boolean supportsNotificationChannels() {
        return sdk() >= Build.VERSION_CODES.O;
    }

    /** Before Android 8 a background service may be started; from then on it may not. */
    public static boolean shouldUseService() {
        return sdk() < Build.VERSION_CODES.O;
    }

    public static boolean canUseMediaInfoService() {
        return !shouldUseService();
    }

    /** Before Android 8 implicit broadcasts still reach receivers declared in the manifest. */
    public static boolean isBroadcastEnabled() {
        return sdk() < Build.VERSION_CODES.O;
    }

    public static boolean supportsForegroundServiceType() {
        return isModernApi();
    }

    /** MediaStore.VOLUME_NAME (API 29). */
    public static boolean hasVolumeNameColumn() {
        return isModernApi();
    }

    /** MediaStore.getDocumentUri (API 29). */
    public static boolean supportsDocumentUri() {
        return isModernApi();
    }

    /** MediaStore rows carry RELATIVE_PATH (API 29). */
    public static boolean usesRelativePath() {
        return isModernApi();
    }

    public static boolean usesRelativePaths() {
        return usesRelativePath();
    }

    /** Scoped storage: from Android 10 other apps' media is reached through the MediaStore. */
    public static boolean usesStorageAccess() {
        return isModernApi();
    }

    /** Before Android 10, or while the app keeps the legacy storage model. */
    public static boolean isLegacyStorage() {
        return !isModernApi() || Environment.isExternalStorageLegacy();
    }

    public static boolean needsFolderAccess() {
        return !isLegacyStorage();
    }

    /** Playlist rows without a path are stale only while rows carry no relative path. */
    public static boolean isMediaFilterNeeded() {
        return !usesRelativePath();
    }

    /** All-files access (MANAGE_EXTERNAL_STORAGE, API 30) granted. */
    public static boolean hasFullFileAccess() {
        return sdk() >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
    }

    /** From API 17 the Wi-Fi sleep policy is a global setting that apps cannot write. */
    public static boolean isWifiSleepPolicyLocked() {
        return sdk() >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isWifiSleepPolicyUnavailable() {
        return isWifiSleepPolicyLocked();
    }

    /** From Android 6 (doze) a sync cannot be held to a time of day. */
    public static boolean isScheduleRestricted() {
        return sdk() >= Build.VERSION_CODES.M;
    }

    // Device states.

    /** The user restricted the app's background work (API 28). */
    public static boolean isRestricted() {
        Context c = ResourceStrings.context;
        if (c == null || sdk() < Build.VERSION_CODES.P) {
            return false;
        }
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isBackgroundRestricted();
    }

    /** Data saver is on and the app is not exempt (API 24). */
    public static boolean isNetworkRestricted() {
        Context c = ResourceStrings.context;
        if (c == null || sdk() < Build.VERSION_CODES.N) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    public static boolean isSlowDevice() {
        Context c = ResourceStrings.context;
        if (c == null || sdk() < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /** Smaller than a large screen (under about 640 x 480 dp). */
    public static boolean isPhoneLayout(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    // Switches of this build (no device test decides them): the upgrade prompt may be shown, and
    // the external-link and auto-clean entries stay on the settings screen.

    public static boolean canShowUpgradePrompt() {
        return true;
    }

    public static boolean showExternalLink() {
        return false;
    }

    public static boolean isAutoCleanSupported() {
        return false;
    }

    // Capabilities are read live on every call, so there is nothing to prepare, refresh or reset;
    // these calls stay for their callers.

    public static void refresh() {
    }

    public static void refreshCapabilities() {
        refresh();
    }

    public static void reset() {
        refresh();
    }

    public static void prepare() {
        refresh();
    }

    public static void ensureInitialized() {
        refresh();
    }

    public static void prepareNotification() {
        refresh();
    }

    public static void setupWindow() {
        refresh();
    }
}
