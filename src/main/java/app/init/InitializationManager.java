/*
 * Runs a fixed sequence of eight helper initializations against one context, guarded by a flag so
 * that initialize calls after the first do nothing.
 */
package app.init;

import android.content.Context;

import c7.e_2;
import c7.g_2;

import z6.i_2;
import z6.j_2;

public class InitializationManager {
    private boolean initialized;

    private void requireNonNullContext(Context context) {
        g_2.b(context, "Application Context cannot be null");
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    void initialize(Context context) {
        requireNonNullContext(context);
        if (!isInitialized()) {
            // The flag is set before the helpers run, so a helper that throws still leaves the
            // manager marked as initialized.
            setInitialized(true);
            i_2.d().b(context);
            z6.b_2.k().a(context);
            c7.a_2.b(context);
            c7.c_2.d(context);
            e_2.c(context);
            z6.g_2.c().b(context);
            z6.a_2.a().b(context);
            j_2.f().b(context);
        }
    }

    boolean isInitialized() {
        return this.initialized;
    }
}
