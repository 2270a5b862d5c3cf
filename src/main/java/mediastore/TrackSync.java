/*
 * Sends the track's search query, the track itself and the status code to
 * TrackStatusUpdater.submitTrackUpdate in one call. Any JSONException from getSearchQuery or
 * submitTrackUpdate reaches the caller unchanged.
 */
package mediastore;

import android.content.Context;

import com.valrezo.iSyncr.TrackStatusUpdater;

import app.mediastore.TrackInfoWithIds;

import org.json.JSONException;

/**
 * Hands a tracked play, skip or rating of the phone's own players to the track update queue,
 * with the same status codes partner apps use (3 play, 4 skip, 5 rating, 6 rating queued). The
 * player package the track carries is the caller.
 */
public class TrackSync
{
    public static void sync(Context context, TrackInfoWithIds track, int status) throws JSONException
    {
        TrackStatusUpdater.submitTrackUpdate(track.getSearchQuery(), track, status);
    }
}
