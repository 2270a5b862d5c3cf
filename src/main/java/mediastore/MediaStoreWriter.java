/*
 * Wraps the track in TrackInfoWithIds and passes it with its status code to TrackSync.sync, which
 * feeds the same update queue that tracked players use.
 */
package mediastore;

import android.content.Context;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import org.json.JSONException;

/**
 * Queues a track change made in the app itself, such as a widget rating, like TrackSync does for
 * tracked players.
 */
public class MediaStoreWriter
{
    public static void updateTrack(Context context, TrackInfo track, int status) throws JSONException
    {
        TrackSync.sync(context, new TrackInfoWithIds(track), status);
    }
}
