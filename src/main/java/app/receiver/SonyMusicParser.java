/*
 * Builds a TrackInfoWithIds for broadcasts that name their media id under "TRACK_ID", resolving
 * the full metadata through the shared lookup in TrackInfoResolver. The play state is chosen from
 * substrings of the action string that the sender stored in an extra. When the id is missing or
 * the lookup fails, null is returned.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;

import com.valrezo.MusicTracker.TrackScrobbler;

import org.json.JSONException;

import app.mediastore.TrackInfoWithIds;

public class SonyMusicParser extends TrackInfoResolver {
    /**
     * This hides the static method of the same name in TrackInfoResolver. A static call here binds
     * to this class, so the "TRACK_ID" key is used instead of "id". A Long, Integer or Uri value
     * each gives an id, and any other type leaves it empty.
     */
    protected static TrackScrobbler trackIdFromIntent(Intent intent) {
        TrackScrobbler trackInfo = TrackScrobbler.empty();
        Object idValue = intent.getExtras().get("TRACK_ID");
        if (idValue != null) {
            if (idValue instanceof Long) {
                trackInfo = new TrackScrobbler((Long) idValue, false);
            } else if (idValue instanceof Integer) {
                trackInfo = new TrackScrobbler((Integer) idValue, false);
            } else if (idValue instanceof Uri) {
                trackInfo = new TrackScrobbler((Uri) idValue);
            }
        }
        return trackInfo;
    }

    @Override
    public TrackInfoWithIds buildScrobble(Context context, Intent intent) throws JSONException {

        BaseBundle bundle = intent.getExtras();
        String action = intent.getStringExtra("com.valrezo.broadcast_action");

        // An empty track name acts as no hint in the id lookup, so the first row for the id is
        // accepted.
        String trackName = "";
        if (bundle.containsKey("TRACK_NAME")) {
            trackName = bundle.getString("TRACK_NAME");
        }

        TrackScrobbler trackInfo = trackIdFromIntent(intent);
        if (trackInfo != null && trackInfo.isValid()) {
            // The track is built only when the id is valid and the lookup succeeds; the fields
            // below are copied from the static results right away.
            if (resolveTrack(context, trackName, null, null, trackInfo, -1)) {
                String titleValue = trackTitle;
                String artistValue = artistName;
                String albumValue = albumName;
                long trackDurationValue = trackDuration;
                long albumIdValue = albumId;
                String filePathValue = filePath;
                int currentState;
                // The action is lowercased before matching. For example, "...TRACK_STARTED" gives
                // 2, "...ACTION_PAUSED" gives 1, and anything else gives 3.
                if (action.toLowerCase().contains("track_started")) {
                    currentState = 2;
                } else if (action.toLowerCase().contains("action_paused")) {
                    currentState = 1;
                } else {
                    currentState = 3;
                }

                TrackInfoWithIds trackData = new TrackInfoWithIds(titleValue, artistValue);
                trackData.setAlbum(albumValue);
                trackInfo.applyTo(trackData);
                trackData.setAlbumId(albumIdValue);
                trackData.setMediaId(trackDurationValue);
                trackData.setPlayState(currentState);
                trackData.setSourceType(2);
                trackData.setDataPath(filePathValue);
                trackData.setSourceName("sony");
                return trackData;
            }
        }
        return null;
    }
}
