/*
 * Answers false before the app context is set; otherwise it tests the FLAG_DEBUGGABLE bit in the
 * app's ApplicationInfo flags.
 */
package app.debug;

import android.content.pm.ApplicationInfo;

import com.valrezo.iSyncr.ISyncrApp;

/**
 * Whether the app runs as a debuggable build; error texts then show full stack traces.
 */
public class DebugMode {
    public static boolean isEnabled() {
        return ISyncrApp.appContext != null
                && (ISyncrApp.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
