/*
 * Builds a TrackInfoWithIds from a broadcast that must carry a numeric "state" extra, or returns
 * null to skip it. The metadata comes either from the media id, via the shared lookup in
 * TrackInfoResolver, or from the null-checked title, artist and album extras, which a name lookup
 * may refine. Once a known state is mapped, the code drops broadcasts with no metadata and those
 * too close in time to the last track stored in PrefsStore. Any exception yields null.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import com.valrezo.MusicTracker.PrefsStore;
import com.valrezo.MusicTracker.TrackScrobbler;

import app.mediastore.TrackInfoWithIds;

public class SimpleLastParser extends TrackInfoResolver {


    @Override
    public TrackInfoWithIds buildScrobble(Context context, Intent intent) {
        try {
            TrackInfoWithIds trackData = null;
            TrackScrobbler trackInfo = trackIdFromIntent(intent);
            long trackDurationValue;
            long albumIdValue;
            String filePathValue;
            String titleValue;
            String artistValue;
            String albumValue;
            if (trackInfo.isValid()) {
                // The lookup fills static fields in TrackInfoResolver; they are copied at once,
                // because the next resolve overwrites them.
                resolveTrack(context, intent.getStringExtra("track"), null, null, trackInfo, -1);

                titleValue = trackTitle;
                artistValue = artistName;
                albumValue = albumName;
                trackDurationValue = trackDuration;
                albumIdValue = albumId;
                filePathValue = filePath;
            } else {
                // Unlike the hasExtra-only checks in ScrobbleDroidParser, an extra that is present
                // but null also falls back to "Unknown".
                if (intent.hasExtra("track") && intent.getStringExtra("track") != null) {
                    titleValue = intent.getStringExtra("track");
                } else {
                    titleValue = "Unknown";
                }

                if (intent.hasExtra("artist") && intent.getStringExtra("artist") != null) {
                    artistValue = intent.getStringExtra("artist");
                } else {
                    artistValue = "Unknown";
                }

                if (intent.hasExtra("album") && intent.getStringExtra("album") != null) {
                    albumValue = intent.getStringExtra("album");
                } else {
                    albumValue = "Unknown";
                }

                // No hasExtra guard is used here: a missing "duration" gives -1 * 1000 = -1000,
                // while 200 seconds gives 200000.
                trackDurationValue = intent.getIntExtra("duration", -1) * 1000;
                albumIdValue = -1;
                filePathValue = "Unknown";

                // On a successful name match the stored row, and its id from lastTrackId, replace
                // the extras; otherwise the id is built from -1.
                if (resolveTrack(context, titleValue, artistValue, albumValue, TrackScrobbler.empty(), -1)) {
                    titleValue = trackTitle;
                    artistValue = artistName;
                    albumValue = albumName;
                    trackDurationValue = trackDuration;
                    albumIdValue = albumId;
                    trackInfo = lastTrackId;
                    filePathValue = filePath;
                } else {
                    trackInfo = new TrackScrobbler(-1, false);
                }
            }

            int currentState;
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", -1);
                // Player codes are remapped as follows: 0 gives 4, 1 gives 2, and 2 or 3 give 1.
                // Any other code, including the -1 returned for a non-int extra, drops the
                // broadcast.
                switch (state) {
                    case 0:
                        currentState = 4;
                        break;
                    case 1:
                        currentState = 2;
                        break;
                    case 2:
                    case 3:
                        currentState = 1;
                        break;
                    default:
                        return null;
                }

                // don't do tracks without a title, artist and album
                if (titleValue.equalsIgnoreCase("Unknown") && artistValue.equalsIgnoreCase("Unknown") && albumValue.equalsIgnoreCase("Unknown")) {
                    return null;
                }

                String previousTrackInfo = PrefsStore.getLastTrack();
                long previousTime = PrefsStore.getLastTrackTime();
                long currentTime = intent.getLongExtra("systemTime", 0);

                // The key is the three fields joined with no separator. The same key within an
                // hour of the stored time is dropped, and a different key within 5 seconds is
                // dropped; a missing systemTime counts as 0.
                String currentTrackInfo = titleValue + artistValue + albumValue;
                if (previousTrackInfo.equals(currentTrackInfo)) {
                    // same track playing again, expect a large timeout
                    if (((currentTime - previousTime) / 1000l) < 60l * 60l) {
                        return null;
                    }
                } else {
                    if (((currentTime - previousTime) / 1000l) < 5l) {
                        return null;
                    }
                }
            } else {
                // A broadcast with no "state" extra is never turned into a scrobble.
                return null;
            }


            trackData = new TrackInfoWithIds(titleValue, artistValue);
            trackData.setAlbum(albumValue);
            trackInfo.applyTo(trackData);
            trackData.setAlbumId(albumIdValue);
            trackData.setMediaId(trackDurationValue);
            trackData.setPlayState(currentState);
            // Source type 2 and the "simplelast" name tag the origin; the path goes through
            // setDataPath.
            trackData.setSourceType(2);
            trackData.setDataPath(filePathValue);
            trackData.setSourceName("simplelast");
            return trackData;
        } catch (Exception e) {
            return null;
        }
    }
}
