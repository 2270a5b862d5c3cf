/*
 * A foreground service that runs a full media sync on a background thread when started with the
 * "updateM" action, then stops itself. requestUpdate decides off the caller's thread whether to
 * start it: only when rating files exist or the caller forces it. startForegroundSafely records
 * start failures to Crashlytics instead of throwing. Each start first promotes the service to
 * foreground with an ongoing notification, then either runs the sync or stops at once.
 */
package com.valrezo.iSyncr;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.settings.DrawableIds;
import app.settings.NotificationHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valrezo.mediaWidget.RatingsSync;
import com.valrezo.tools.ThreadRunner;
import logging.DiagnosticLog;

public class MediaInfoService extends Service {

  @Override
  public IBinder onBind(Intent arg0) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopForeground(true);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    try {
      // The data-sync type applies from Android Q, which is also where the three-argument
      // startForeground overload appears.
      int serviceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
          : 0;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(702345, buildNotification(), serviceType);
      } else {
        startForeground(702345, buildNotification());
      }

      // A null intent or any other action stops this start right after going foreground.
      // START_NOT_STICKY keeps the system from restarting the service.
      if (intent != null && "updateM".equals(intent.getAction())) {
        ThreadRunner.runAsync(() -> runAndStop(startId));
      } else {
        stopSelf(startId);
      }
    } catch (Exception ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);
    }

    return START_NOT_STICKY;
  }

  /**
   * Called by the system when the data-sync foreground time limit is reached. It stops only this
   * start id.
   */
  @Override
  public void onTimeout(int startId, int fgsType) {
    DiagnosticLog.log("DataSync FGS timeout reached, stopping MediaInfoService");
    stopSelf(startId);
  }

  private Notification buildNotification() {
    Notification.Builder nb = NotificationHelper.createBuilder(this);
    nb.setOngoing(true);
    nb.setContentTitle("MediaInfoService");
    nb.setSmallIcon(DrawableIds.notificationIcon);
    nb.setVisibility(Notification.VISIBILITY_PUBLIC);

    return nb.build();
  }

  /**
   * The finally block ensures stopSelf runs even if the sync throws. stopSelf with a start id
   * stops the service only if no newer start has arrived.
   */
  private void runAndStop(int startId) {
    try {
      MediaSyncManager.runFullSync(this, "$$$");
    } finally {
      stopSelf(startId);
    }
  }

  public static void requestUpdate(final boolean force) {

    ThreadRunner.runAsync(() -> {

      if (RatingsSync.hasRatingFiles() || force) {
        Intent intent = new Intent("updateM");
        intent.setComponent(new ComponentName(ISyncrApp.appContext, MediaInfoService.class));
        startForegroundSafely(ISyncrApp.appContext, intent);
      }
    });
  }

  /**
   * Any exception from starting the service is recorded rather than passed on to the caller.
   */
  public static void startForegroundSafely(Context context, Intent intent) {
    try {
      context.startForegroundService(intent);
    } catch (Exception ex) {
      FirebaseCrashlytics.getInstance().recordException(ex);
    }
  }
}
