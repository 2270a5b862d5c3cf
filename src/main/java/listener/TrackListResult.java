/*
 * Plain data holder whose public map starts empty and is filled by whoever builds the result.
 */
package listener;

import java.util.HashMap;

import app.sync.SyncError;

/**
 * The tracks of one playlist as the track list shows them, keyed by row position from 0.
 */
public class TrackListResult {
    public HashMap<Integer, SyncError> tracks = new HashMap<Integer, SyncError>();
}
