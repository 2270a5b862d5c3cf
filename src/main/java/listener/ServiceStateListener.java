/*
 * Single callback for sync service state changes. onError adds no handling of its own and reaches
 * onStateChanged, so errors and other changes take one path.
 */
package listener;

/**
 * A state change of the sync service with its message and state code; onError is the name
 * SyncNotifier2 calls it by.
 */
public interface ServiceStateListener {
    void onStateChanged(String message, int state, boolean forceShow);

    default void onError(String message, int state, boolean forceShow) {
        onStateChanged(message, state, forceShow);
    }
}
