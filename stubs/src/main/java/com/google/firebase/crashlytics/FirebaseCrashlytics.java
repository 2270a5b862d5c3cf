package com.google.firebase.crashlytics;

import com.valrezo.tools.Logger;

/**
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not
 * served. Recorded exceptions go to the app's own Logger instead of a crash-report server.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Logger.logException(throwable);
    }
}
