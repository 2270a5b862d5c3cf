/*
 * Declares the calls DeferredNativeCrashlytics forwards to its late-arriving implementation:
 * availability and per-session checks, a session's crash files, and opening a new session.
 */
package crashlytics;

import i5.g0_2;

/** A bridge to the Crashlytics native crash component. */
public interface NativeCrashlytics {
    /**
     * Reports whether native crash capture is available.
     */
    boolean isAvailable();

    /**
     * Reports whether native data is present for the session with the given ID.
     */
    boolean hasSession(String sessionId);

    SessionFiles getSessionFiles(String sessionId);

    void openSession(
            String sessionId, String generator, long startedAtSeconds, g0_2 v2SessionData);
}
