/*
 * Builds an e_2 from the given m_2 and hands analyticsProvider.a a lambda that passes it, with
 * "firebase", to a on provider.get().
 */
package crashlytics;

import crashlytics.e_2;
import crashlytics.g_2;

import h5.m_2;

/**
 * Registers a RemoteConfig rollouts subscriber for the given {@link m_2}.
 */
public class RolloutsListenerRegistrar {

    private final y5.a_2<l6.a_2> analyticsProvider;

    public RolloutsListenerRegistrar(y5.a_2<l6.a_2> analyticsProvider) {
        this.analyticsProvider = analyticsProvider;
    }

    /**
     * Registers a rollouts subscriber bound to the given {@link m_2}.
     *
     * @param userMetadata The metadata to register the rollouts event.
     */
    public void registerUserMetadata(m_2 userMetadata) {
        // A null argument is only logged, so no e_2 is built and nothing reaches
        // analyticsProvider.
        if (userMetadata == null) {
            g_2.f().k(
                    "Didn't successfully register with UserMetadata for rollouts listener");
            return;
        }
        e_2 subscriber =
                new e_2(userMetadata);

        analyticsProvider.a(
                provider -> {
                    provider.get().a("firebase", subscriber);
                    // This call sits inside the lambda, so it runs only when the lambda does.
                    g_2.f().b("Registering RemoteConfig Rollouts subscriber");
                });
    }
}
