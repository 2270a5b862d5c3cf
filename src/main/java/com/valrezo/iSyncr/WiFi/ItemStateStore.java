/*
 * Tracks a pending SyncAction and a StorageLocation for each SyncFile, in two maps guarded by the
 * instance lock. Items enter through addItems or replaceAll, and setAction and setState change
 * them. getStates and saveTo export only the locations of items whose action is no longer Add.
 */
package com.valrezo.iSyncr.WiFi;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.settings.SyncSettings;

import app.library.HostInfo;
import app.library.StorageLocation;
import app.library.SyncAction;
import app.library.SyncFile;

/**
 * A class used to store synchronization actions and locations concurrently
 */
class ItemStateStore {
    private volatile HashMap<SyncFile, StorageLocation> states = new HashMap<SyncFile, StorageLocation>();
    private volatile HashMap<SyncFile, SyncAction> actions = new HashMap<>();

    /**
     * Walks the action map, so a file with a state but no action is left out. For example, A
     * marked Add and B marked with any other action yield only B, mapped to its location, which is
     * null if no state was ever set for B.
     */
    private HashMap<SyncFile, StorageLocation> buildStateMap() {
        HashMap<SyncFile, StorageLocation> results = new HashMap<>();
        for (SyncFile file : actions.keySet()) {
            if (actions.get(file) != SyncAction.Add)
                results.put(file, states.get(file));
        }
        return results;
    }

    public synchronized void setState(SyncFile file, StorageLocation st) {
        states.put(file, st);
    }

    public synchronized void setAction(SyncFile file, SyncAction action) {
        actions.put(file, action);
    }

    public synchronized void addItems(List<SyncFile> playlists) {
        for (SyncFile playlist : playlists) {
            // Files already known keep their current action and location, so repeated calls do not
            // undo earlier choices.
            if (!actions.containsKey(playlist)) {
                actions.put(playlist, SyncAction.Add);
                states.put(playlist, StorageLocation.Default);
            }
        }
    }

    /**
     * Unknown files report Default, and getAction below reports Add, matching the values addItems
     * would assign.
     */
    public synchronized StorageLocation getState(SyncFile item) {
        if (states.containsKey(item))
            return states.get(item);
        else return StorageLocation.Default;
    }

    public synchronized SyncAction getAction(SyncFile item) {
        if (actions.containsKey(item))
            return actions.get(item);
        else return SyncAction.Add;
    }

    public synchronized Map<SyncFile, StorageLocation> getStates() {
        return buildStateMap();
    }

    /**
     * Keeps every key and only resets the values, so files missing from a later replaceAll list
     * remain known as Add with Default.
     */
    public synchronized void resetAll() {
        for (SyncFile file : new HashSet<>(actions.keySet())) {
            actions.put(file, SyncAction.Add);
        }
        for (SyncFile file : new HashSet<>(states.keySet())) {
            states.put(file, StorageLocation.Default);
        }
    }

    public synchronized void saveTo(Context context, HostInfo hostInfo) {
        // Only non-Add entries are saved, for the given host.
        SyncSettings.savePlaylistLocations(context, hostInfo, buildStateMap());
    }

    public synchronized void replaceAll(List<SyncFile> items, StorageLocation def, SyncAction act) {
        resetAll();
        for (SyncFile item : items) {
            actions.put(item, act);
            states.put(item, def);
        }
    }
}
