/*
 * Wraps a NativeCrashlytics that arrives later through nativeProvider, so callers can use this
 * object before that implementation exists. The constructor hands nativeComponent.a a lambda that
 * stores component.get() in nativeRef. The three query methods read nativeRef once and answer
 * false or EMPTY_FILES while it is still null. openSession instead hands nativeProvider.a its own
 * lambda, so an open request is passed on through that object rather than dropped while nativeRef
 * is null.
 */
package crashlytics;

import crashlytics.g_2;

import i5.f0_2;
import i5.g0_2;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** A simple implementation of {@link NativeCrashlytics} with deferred initialization. */
public final class DeferredNativeCrashlytics implements NativeCrashlytics {

    private final y5.a_2<NativeCrashlytics> nativeProvider;
    // Stays null until the native component becomes available.
    private final AtomicReference<NativeCrashlytics> nativeRef;

    public DeferredNativeCrashlytics(y5.a_2<NativeCrashlytics> nativeComponent) {
        this.nativeRef = new AtomicReference<>(null);
        this.nativeProvider = nativeComponent;

        // Once this lambda runs, nativeRef holds the implementation and the query methods start
        // delegating to it; before that they all report no native data.
        nativeComponent.a(component -> {
            g_2.f().b("Crashlytics native component now available.");
            nativeRef.set(component.get());
        });
    }

    @Override
    public boolean isAvailable() {
        // Reading nativeRef into a local once means the null check and the call below use the same
        // reference.
        final NativeCrashlytics implementation = nativeRef.get();
        return implementation != null && implementation.isAvailable();
    }

    @Override
    public boolean hasSession(String sessionId) {
        final NativeCrashlytics implementation = nativeRef.get();
        return implementation != null && implementation.hasSession(sessionId);
    }

    @Override
    public SessionFiles getSessionFiles(String sessionId) {
        final NativeCrashlytics implementation = nativeRef.get();
        return implementation != null ? implementation.getSessionFiles(sessionId) : EMPTY_FILES;
    }

    @Override
    public void openSession(
            String sessionId, String generator, long startedAtSeconds, g0_2 v2SessionData) {

        g_2.f().i("Deferring native open session: " + sessionId);
        nativeProvider.a(
                component ->
                        component
                                .get()
                                .openSession(sessionId, generator, startedAtSeconds, v2SessionData));
    }

    /**
     * A shared instance whose getters all return null; getSessionFiles returns it in place of
     * null, so callers always get a SessionFiles object.
     */
    private static final SessionFiles EMPTY_FILES = new EmptySessionFiles();

    private static final class EmptySessionFiles implements SessionFiles {
        @Override
        public File getMinidumpFile() {
            return null;
        }

        @Override
        public File getBinaryImagesFile() {
            return null;
        }

        @Override
        public File getMetadataFile() {
            return null;
        }

        @Override
        public File getSessionFile() {
            return null;
        }

        @Override
        public File getDeviceFile() {
            return null;
        }

        @Override
        public File getOsFile() {
            return null;
        }

        @Override
        public f0_2.a_2 getSessionEndFields() {
            return null;
        }
    }
}
