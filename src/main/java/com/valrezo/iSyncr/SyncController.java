/*
 * The controller keeps only a running flag: the constructor stores none of its arguments, and
 * start() just sets the flag.
 */
package com.valrezo.iSyncr;

import android.app.Activity;

/**
 * Built by ActivityMain at the end of onCreate and started on its first resume; isRunning() keeps
 * it from being started twice. The callback's two events are never raised by the app.
 */
public class SyncController {

    public interface Callback {
        void a();

        void b();
    }

    /**
     * Settings of a controller; the app only uses the defaults.
     */
    public static class Config {
    }

    private boolean running = false;

    public SyncController(Activity activity, Config config, Callback callback) {
    }

    public static Config defaultConfig() {
        return new Config();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Nothing here clears the flag, so later calls change nothing.
     */
    public void start() {
        running = true;
    }
}
