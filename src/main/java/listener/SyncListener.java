/*
 * Callback between the sync engine and its controller: three abstract methods plus three defaults
 * that forward under the engine's names, so implementing the abstract ones serves both.
 */
package listener;

import app.library.LibraryItem;
import app.library.SyncAction;
import app.library.SyncFile;

/**
 * What the sync engine reports to its controller, and asks it, during a pass. The controller
 * implements the first three; the engine calls them by the other names. canContinue (isCancelled)
 * returning true makes the engine stop the pass, which is how the controller restarts it after a
 * selection change.
 */
public interface SyncListener {
    /**
     * May throw; the exception passes through onTrackUpdated to the engine unchanged.
     */
    void onItemDone(LibraryItem item) throws Exception;

    void onStateChanged(SyncFile playlist, SyncAction state);

    /**
     * A true result stops the engine, so a controller that wants the pass to go on returns false.
     */
    boolean canContinue();

    default void onTrackUpdated(LibraryItem item) throws Exception {
        onItemDone(item);
    }

    default void setPlaylistState(SyncFile playlist, SyncAction state) {
        onStateChanged(playlist, state);
    }

    default boolean isCancelled() {
        return canContinue();
    }
}
