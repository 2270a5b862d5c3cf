/*
 * Single-method callback that hands over the whole position-to-SyncTask map in one call.
 */
package listener;

import java.util.HashMap;

import app.library.SyncTask;

/**
 * The playlists of the host with their sync action and location, keyed by position.
 */
public interface ItemMapListener {
    void onItemMap(HashMap<Integer, SyncTask> map);
}
