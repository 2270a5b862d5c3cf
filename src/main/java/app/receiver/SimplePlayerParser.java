/*
 * Builds a TrackInfoWithIds straight from the extras of a broadcast that carries a valid media id,
 * with no store lookup. Broadcasts without such an id return null. Missing string extras stay
 * null, and missing numbers give -1.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import com.valrezo.MusicTracker.TrackScrobbler;

import org.json.JSONException;

import app.mediastore.TrackInfoWithIds;

public class SimplePlayerParser extends TrackInfoResolver {

    @Override
    public TrackInfoWithIds buildScrobble(Context context, Intent intent) throws JSONException {
        TrackScrobbler trackInfo = trackIdFromIntent(intent);
        // Only the validity of the id, read from the "id" extra by the inherited
        // trackIdFromIntent, decides whether anything is built.
        if (trackInfo.isValid()) {
            long albumIdValue;
            long trackDurationValue;
            String titleValue;
            String artistValue;
            String albumValue;
            titleValue = intent.getStringExtra("track");
            artistValue = intent.getStringExtra("artist");
            albumValue = intent.getStringExtra("album");
            // The "length" and "albumID" extras are read as longs; an extra stored as an int does
            // not match, so it also gives -1.
            trackDurationValue = intent.getLongExtra("length", -1);
            albumIdValue = intent.getLongExtra("albumID", -1);
            int currentState;
            // A missing "playing" extra gives 6, the same result as false.
            if (intent.hasExtra("playing") && intent.getBooleanExtra("playing", true)) {
                currentState = 5;
            } else {
                currentState = 6;
            }

            TrackInfoWithIds trackData = new TrackInfoWithIds(titleValue, artistValue);
            trackData.setAlbum(albumValue);
            trackInfo.applyTo(trackData);
            trackData.setAlbumId(albumIdValue);
            trackData.setMediaId(trackDurationValue);
            trackData.setPlayState(currentState);
            // Unlike the other parsers, no source type or path is set here.
            trackData.setSourceName("simpleplayer");

            return trackData;
        }

        return null;
    }

}
