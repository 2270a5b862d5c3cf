/*
 * A broadcast receiver for sync-finished, media scanner, media mount, power and USB broadcasts. It
 * keeps a static list of paths waiting to be processed and a static timer that marks a scan as
 * running; other code reads both through getPendingPaths and isScanInProgress. After a sync
 * finishes or a scan ends, it queues the paths and then requests either a media info update or a
 * sync, depending on whether any watched player is active. Scan start and media mount post a
 * runnable that starts MusicInterpretationService. Power and USB events toggle SyncSettings flags.
 */
package com.valrezo.iSyncr;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.velvetec.DeviceCapabilities;
import app.velvetec.PlayerPackages;
import app.settings.NotificationHelper;
import app.settings.SyncManager;
import app.settings.SyncSettings;
import com.valrezo.MusicMonitor2.MusicInterpretationService;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ThreadRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MediaScanner extends BroadcastReceiver {

  /**
   * Null means no scan is running. It is started on scan start or media mount and cleared on scan
   * end or after ten minutes.
   */
  private static LogSink scanTimer;
  /**
   * Guarded by its own monitor. Readers get a copy, so later changes don't affect a list already
   * returned.
   */
  private static final List<String> pendingPaths = new ArrayList<>();

  /**
   * Bound to the looper of the thread that constructs the receiver, so posted runnables run there.
   */
  private Handler handler = new Handler();

  public static void clearPending() {
    synchronized (pendingPaths) {
      pendingPaths.clear();
    }
  }

  public static boolean isScanInProgress() {
    if (scanTimer == null) {
      return false;
    }

    // A scan with no end broadcast expires. For example, a timer started 11 minutes ago reports
    // false and is cleared.
    if (scanTimer.elapsedMillis() > TimeUnit.MINUTES.toMillis(10)) {
      scanTimer = null;
      return false;
    }

    return true;
  }

  public static List<String> getPendingPaths() {
    synchronized (pendingPaths) {
      return new ArrayList<>(pendingPaths);
    }
  }

  private static void setScanning(boolean scanning) {
    if (scanning) {
      scanTimer = new LogSink();
    } else {
      scanTimer = null;
    }
  }

  /**
   * Null paths are dropped, which covers intents that carry no data string.
   */
  public static void addPendingPath(String path) {
    if (path != null) {
      synchronized (pendingPaths) {
        pendingPaths.add(path);
      }
    }
  }

  /**
   * True only when none of the four watched players is active.
   */
  public static boolean isSyncAllowed(Context context) {
    return !PlayerPackages.isPrimaryPlayerActive(context) &&
        !PlayerPackages.isSecondaryPlayerActive(context) &&
        !PlayerPackages.isTertiaryPlayerActive(context) &&
        !PlayerPackages.isFallbackPlayerActive(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      String action = intent.getAction();
      // Any exception, including one from a null action, is swallowed by the outer catch and ends
      // handling.
      if (action.equals("com.valrezo.sync_finished")) {
        final String[] paths = SyncManager.getInstance().getSyncedPaths();
        for (String path : paths) {
          addPendingPath(path);
        }
        if (isSyncAllowed(context) && DeviceCapabilities.canUseMediaInfoService()) {
          MediaInfoService.requestUpdate(false);
        } else {
          SyncService.requestSync(context);
        }
      } else if (
          action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) ||
          action.equals("android.provider.action.MTP_SESSION_END")) {
        String paths = intent.getDataString();
        SyncSettings.markMediaScannerStopped(context);
        setScanning(false);
        addPendingPath(paths);
        // If no watched player is active and the device can use MediaInfoService, a non-forced
        // update is requested. Otherwise the sync service is asked to sync.
        if (isSyncAllowed(context) && DeviceCapabilities.canUseMediaInfoService()) {
          MediaInfoService.requestUpdate(false);
        } else {
          SyncService.requestSync(context);
        }
      } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
        SyncSettings.markMediaScannerStopped(context);
        setScanning(true);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long systemTime = c.getTimeInMillis();
        handler.post(new MusicChangedRunnable(context, systemTime));
        boolean cmpAvailable = SyncSettings.isCmpEnabled();
        boolean showSync = SyncSettings.isHidePlaylists();
        boolean isSyncAllowed = isSyncAllowed(context);
        // The non-short-circuit | reads both settings every time.
        boolean showNotifications =
            SyncSettings.isShowNotifications(context) |
            SyncSettings.isSn2nEnabled(context);

        // The troubleshooting notification needs all three conditions. The hide-playlists flag is
        // set only while power is connected and cmp only after a USB state broadcast. Both
        // branches clear the sn2n setting.
        if (cmpAvailable && isSyncAllowed && showSync) {
          SyncSettings.setSn2nEnabled(context, false);
          NotificationHelper.showTroubleshootingNotification(context);
        } else if (showNotifications && isSyncAllowed) {
          SyncSettings.setSn2nEnabled(context, false);
          NotificationHelper.showSyncNotification(context);
        }
      } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
        SyncSettings.markMediaScannerStopped(context);
        setScanning(true);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long systemTime = c.getTimeInMillis();
        handler.post(new MusicChangedRunnable(context, systemTime));
      } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
        // Power disconnect clears both flags the troubleshooting branch depends on and cancels the
        // notification.
        SyncSettings.setHidePlaylists(true);
      } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
        SyncSettings.setHidePlaylists(false);
        SyncSettings.setCmpEnabled(false);
        NotificationHelper.cancelNotification(context);
      } else if ("android.hardware.usb.action.USB_STATE".equals(action)) {
        final boolean mtpAvailable = intent.getBooleanExtra("mtp", false);
        // The USB "mtp" extra defaults to false when it is absent, and the value is stored off the
        // receiver's thread.
        ThreadRunner.runAsync(() -> SyncSettings.setCmpEnabled(mtpAvailable));
        Logger.log("USB State Fired = " + mtpAvailable);
      }
    } catch (Exception ignored) {
    }
  }


  /**
   * An inner class, so each instance holds a reference to the receiver that created it.
   */
  class MusicChangedRunnable implements Runnable {

    Context context = null;
    long systemTime;

    MusicChangedRunnable(Context context, long systemTime) {
      this.context = context;
      this.systemTime = systemTime;
    }

    public void run() {
      try {
        // start the MusicInterpretationService
        Intent rintent = new Intent("com.valrezo.MusicMonitor2.incoming");
        rintent.setComponent(new ComponentName(context, MusicInterpretationService.class));

        rintent.putExtra("systemTime", systemTime);
        // The service is told the broadcast action was the music metachanged event, along with the
        // UTC time captured when the runnable was posted.
        rintent.putExtra("com.valrezo.broadcast_action", "com.android.music.metachanged");
        context.startService(rintent);
      } catch (Exception ignored) {
      }
    }
  }
}
