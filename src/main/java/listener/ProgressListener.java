/*
 * Callback for sync progress. Six abstract methods do the work, and five default methods forward
 * the notifier's names to them with the same arguments, so a screen implements only the first six
 * and either name reaches the same code.
 */
package listener;

import app.library.SyncFile;

/**
 * Sync progress as SyncNotifier2 posts it to the screen. The screen implements the first six
 * methods; the others are the names the notifier calls them by.
 */
public interface ProgressListener {
    void onProgress(int row, String type, String artist, long current, long max, int currentItem, int maxItems);

    void onProgressTotal(String type, String artist, int item, int maxItem);

    void onCountProgress(int row, String type, String artist, int current, int max);

    void onItemProgress(String title, SyncFile file, int current, int max, int item, int itemCount);

    void onStatusMessage(String text, boolean error);

    void onSyncFinished();

    /**
     * Each default below only renames. It passes its arguments through in the same order, so
     * overriding one of them changes that name alone.
     */
    default void onFileRenamed(String type, String artist, int item, int maxItem) {
        onProgressTotal(type, artist, item, maxItem);
    }

    default void onFolderCreated(int row, String type, String artist, int current, int max) {
        onCountProgress(row, type, artist, current, max);
    }

    default void onFileCopied(String title, SyncFile file, int current, int max, int item, int itemCount) {
        onItemProgress(title, file, current, max, item, itemCount);
    }

    default void onMessage(String text, boolean error) {
        onStatusMessage(text, error);
    }

    default void onServiceStarted() {
        onSyncFinished();
    }
}
