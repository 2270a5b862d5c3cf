/*
 * Static entry point that shares one InitializationManager and always hands it the application
 * context instead of the given context.
 */
package app.init;

import android.content.Context;

public final class AppInitializer {
    private static InitializationManager initializer = new InitializationManager();

    public static void initialize(Context context) {
        initializer.initialize(context.getApplicationContext());
    }

    public static boolean isInitialized() {
        return initializer.isInitialized();
    }
}
