/*
 * Keeps the device awake and the Wi-Fi radio on while a sync runs, using one Android wake lock and
 * one Wi-Fi lock. acquireLocks creates each lock the first time it is needed, then reuses it on
 * later calls. releaseLocks lets both go.
 */
package com.valrezo.iSyncr.WiFi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.valrezo.iSyncr.ISyncrApp;

/**
 * Holds at most one lock of each kind, both still null until the first acquireLocks call.
 */
class WakeLockManager {
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    WakeLockManager() {
    }

    /**
     * The wake lock comes from the passed context, but the Wi-Fi lock always comes from
     * ISyncrApp.appContext; a lock whose service is missing stays null and is skipped.
     */
    public void acquireLocks(Context context) {
        if (this.wakeLock == null) {
            PowerManager powerFactory = (PowerManager) context.getSystemService("power");
            if (powerFactory != null) {
                this.wakeLock = powerFactory.newWakeLock(1, "iSyncrWiFi");
            }
        }

        if (this.wifiLock == null) {
            WifiManager factory = (WifiManager) ISyncrApp.appContext.getSystemService("wifi");
            if (factory != null) {
                this.wifiLock = factory.createWifiLock(3, "iSyncrWiFi");
            }
        }

        if (this.wakeLock != null) {
            // Turning reference counting off means repeated acquire calls still need only a single
            // release.
            this.wakeLock.setReferenceCounted(false);
            this.wakeLock.acquire();
        }

        if (this.wifiLock != null) {
            this.wifiLock.setReferenceCounted(false);
            this.wifiLock.acquire();
        }

    }

    /**
     * Releases the Wi-Fi lock before the wake lock, so the CPU stays awake until the radio lock is
     * gone.
     */
    public void releaseLocks() {
        if (this.wifiLock != null) {
            this.wifiLock.release();
        }

        if (this.wakeLock != null) {
            this.wakeLock.release();
        }

    }
}
