/*
 * Holder that cannot be instantiated; its one static method ignores its Activity argument and
 * returns at once.
 */
package startup.hooks;

import android.app.Activity;

/**
 * Called by ActivityMain before its creation, for process-wide work tied to the first activity.
 * The app has none, so this does nothing.
 */
public final class ProcessHook {
    private ProcessHook() {
    }

    public static void process(Activity activity) {
    }
}
