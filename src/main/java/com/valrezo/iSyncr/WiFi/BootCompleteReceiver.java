package com.valrezo.iSyncr.WiFi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.velvetec.DeviceCapabilities;

import app.library.SyncRunner;

/**
 * Receives a broadcast for when the boot is complete and initiates a sync on boot.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    public BootCompleteReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Exceptions are swallowed so a failure here never escapes the boot broadcast; the sync is
        // simply not scheduled.
        try {
            if (!DeviceCapabilities.isSyncSuppressed()) {
                SyncRunner.schedule(false);
            }
        } catch (Exception ignored) {
        }
    }
}
