/*
 * Holder with a private constructor. init receives the Application but does nothing with it, so
 * any number of calls has no effect.
 */
package startup;

import android.app.Application;

/**
 * Called first in ISyncrApp.onCreate. The app's own start-up steps all follow it in onCreate, and
 * no further duty can be told from the code (app.init.AppInitializer wraps a measurement SDK the
 * app does not have), so this does nothing.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init(Application application) {
    }
}
