package bootstrap.hooks;

import android.app.Activity;

/**
 * Called by ActivityMain before its creation. Nothing in the app needs to be attached to the
 * activity at that point, so this does nothing.
 */
public final class ActivityHook {
    private ActivityHook() {
    }

    public static void attach(Activity activity) {
    }
}
