/*
 * Builds and posts the sync service's foreground notification. Each public method formats a "name
 * - current / total" text, fills a Notification.Builder through configureNotification (ongoing,
 * title, optional progress bar, icon, tap intent) and hands it to NotificationQueue to put the
 * service in the foreground under one fixed notification id. cancelNotification stops the
 * foreground state and cancels that same id. updateProgress reuses one shared static builder,
 * while the other methods make a new one on each call.
 */
package app.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;

import app.velvetec.DeviceCapabilities;
import app.velvetec.NotificationQueue;
import app.settings.DrawableIds;
import app.settings.NotificationHelper;
import app.settings.StringResIds;

public class SyncNotifier {
    public static final Float sdkVersion = Float.valueOf(Build.VERSION.SDK);
    /**
     * Created on the first updateProgress call and reused afterwards, so repeated updates change
     * one builder.
     */
    public static Notification.Builder notificationBuilder = null;

    /**
     * Passes 0/0 progress, so no progress bar is shown.
     */
    private static void showNotification(ISyncrWiFiService service, HostInfo host, String message) {
        Notification.Builder nb = NotificationHelper.createBuilder(service);
        configureNotification(service, host, nb, message, 0, 0);
        postNotification(service, nb.getNotification());
    }

    /**
     * Returns null when no launch intent is found for the package, in which case the notification
     * has no tap action. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
     * context, and FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
     */
    private static PendingIntent createContentIntent(Context context, HostInfo host) {
        Intent contentIntent = ActivityResults.getLaunchIntent(context, "iTunes.Sync.Android");
        if (contentIntent != null) {
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent.putExtra("forceWiFiTab", true);

            int flags = PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(context, 0, contentIntent, flags);
        }
        return null;
    }

    private static void configureNotification(Context context, HostInfo host, Notification.Builder nb, String message, int progress, int maxProgress) {
        nb.setOngoing(true);
        nb.setContentTitle(message);
        // A maxProgress of 0 means no bar; otherwise a determinate bar of progress out of
        // maxProgress.
        if (maxProgress != 0) {
            nb.setProgress(maxProgress, progress, false);
        }
        nb.setSmallIcon(DrawableIds.notificationIcon);

        PendingIntent contentIntent = createContentIntent(context, host);

        if (contentIntent != null) {
            nb.setContentIntent(contentIntent);
            // Public lock-screen visibility is only set when a tap intent was attached.
            if (DeviceCapabilities.supportsNotificationVisibility()) {
                nb.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
        }
    }

    private static void postNotification(ISyncrWiFiService service, Notification notification) {
        // Uses the data-sync foreground service type where the device supports it, otherwise 0.
        NotificationQueue.startForegroundService(service, "Sync Service", 54323, notification, DeviceCapabilities.supportsForegroundServiceType() ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0, service.startCallback);
    }

    private static void cancelNotification(ISyncrWiFiService service) {
        NotificationQueue.stopForegroundService(service, "Sync Service", true);
        // Same id as postNotification, so the posted notification is the one removed.
        NotificationQueue.cancelNotification(54323);
    }

    public static void showProgress(ISyncrWiFiService service, HostInfo host, String packageName, String action, int progress, int total) {
        // Example: packageName "Pkg", progress 3, total 10 gives "Pkg - 3 / 10".
        String message = packageName + " - " + progress + " / " + total;
        Notification.Builder nb = NotificationHelper.createBuilder(service);
        nb.setContentText(message);
        configureNotification(service, host, nb, packageName, progress, total);
        postNotification(service, nb.getNotification());
    }

    public static void updateProgress(ISyncrWiFiService service, HostInfo host, String packageName, SyncFile file, int progress, int maxProgress, int current, int total) {
        String message = packageName + " - " + current + " / " + total;
        if (notificationBuilder == null) {
            notificationBuilder = NotificationHelper.createBuilder(service);
        }
        notificationBuilder.setContentText(message);
        configureNotification(service, host, notificationBuilder, packageName, progress, maxProgress);
        postNotification(service, notificationBuilder.getNotification());
    }

    public static void showDataProgress(ISyncrWiFiService service, HostInfo host, String packageName, String action, long progressInBytes, long totalInBytes, int current, int total) {
        String message = packageName + " - " + current + " / " + total;
        // Converts bytes to 10 KiB units so totals fit the int progress range; 5,242,880 bytes
        // becomes 512.
        int progress = (int)(progressInBytes / (1024 * 10));
        int maxProgress = (int)(totalInBytes / (1024 * 10));
        Notification.Builder nb = NotificationHelper.createBuilder(service);
        nb.setContentText(message);
        // The title comes from a string resource instead of packageName.
        configureNotification(service, host, nb, ResourceStrings.get(StringResIds.dataProgressTitle), progress, maxProgress);
        postNotification(service, nb.getNotification());
    }

    public static void showTransferProgress(ISyncrWiFiService service, HostInfo host, String packageName, String action, int progress, int total) {
        String message = packageName + " - " + progress + " / " + total;
        Notification.Builder nb = NotificationHelper.createBuilder(service);
        nb.setContentText(message);
        configureNotification(service, host, nb, packageName, progress, total);
        postNotification(service, nb.getNotification());
    }

    public static void showStartupNotice(ISyncrWiFiService service) {
        // The notice is posted and then the foreground state and notification are removed right
        // away.
        showNotification(service, null, ResourceStrings.get(StringResIds.stopNotice));
        cancelNotification(service);
    }

    public static void showMessage(ISyncrWiFiService service, String message, HostInfo host) {
        showNotification(service, host, message);
    }
}
