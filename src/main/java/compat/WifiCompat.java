/*
 * Picks the settings screen that holds the Wi-Fi switch by comparing the running API level with
 * Honeycomb; no instance can be made.
 */
package compat;

import android.os.Build;

/**
 * Where Wi-Fi is switched on in the system settings.
 */
public final class WifiCompat {
    private WifiCompat() {
    }

    /**
     * True before Honeycomb, where the Wi-Fi switch sits on the wireless settings screen rather
     * than on a Wi-Fi screen of its own.
     */
    public static boolean usesWirelessSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }
}
