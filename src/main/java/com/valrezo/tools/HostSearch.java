/*
 * Runs as a daemon thread, so it never keeps the process alive, and holds a multicast lock named
 * after the thread for the search window. The lock is not reference-counted, so one release drops
 * it whatever happened before. Interrupting the thread ends the sleep early, and the finally block
 * releases the lock only if it is held, which also covers an acquire that threw.
 */
package com.valrezo.tools;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * One host search of a sync pass: on its own thread it holds a Wi-Fi multicast lock, tagged with
 * the given name, for SEARCH_MS (the longest the pass waits for discovered hosts: 10 s, then
 * 60 s more), so the hosts' discovery packets reach the app meanwhile.
 */
public class HostSearch extends Thread {

    static final long SEARCH_MS = 70000;

    private final Context context;

    public HostSearch(Context context, String name) {
        super(name);
        // Only the application context is kept, so the thread does not hold on to an activity for
        // 70 seconds.
        this.context = context.getApplicationContext();
        setDaemon(true);
    }

    @Override
    public void run() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null)
            return;
        WifiManager.MulticastLock lock = wm.createMulticastLock(getName());
        lock.setReferenceCounted(false);
        try {
            lock.acquire();
            Thread.sleep(SEARCH_MS);
        } catch (InterruptedException ignored) {
            // the search ends early
        } catch (RuntimeException e) {
            Logger.logException(e);
        } finally {
            if (lock.isHeld())
                lock.release();
        }
    }
}
