/*
 * Turns an incoming broadcast into a TrackInfoWithIds, or returns null to skip it. If the intent
 * carries a usable media id, the track is resolved through the shared lookup in TrackInfoResolver.
 * Otherwise the title, artist and album extras are used, with "Unknown" for any that are missing,
 * and a name lookup may replace them with a stored row. The result is then compared with the last
 * track and time kept in PrefsStore, so repeats and rapid changes are dropped. Any exception also
 * yields null.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrezo.MusicTracker.PrefsStore;
import com.valrezo.MusicTracker.TrackScrobbler;

import app.mediastore.TrackInfoWithIds;

public class ScrobbleDroidParser extends TrackInfoResolver {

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
            Bundle intentExtras = intent.getExtras();
            // Any extra whose key starts with this prefix makes the whole broadcast ignored,
            // before any lookup runs.
            for (String key : intentExtras.keySet()) {
                if (key.startsWith("net.jjc1138")) {
                    return null;
                }
            }

            if (trackInfo.isValid()) {
                // The values below come from the static fields that the lookup writes, so they are
                // copied immediately after the call, before any other resolve can overwrite them.
                resolveTrack(context, intent.getStringExtra("track"), null, null, trackInfo, -1);

                titleValue = trackTitle;
                artistValue = artistName;
                albumValue = albumName;
                trackDurationValue = trackDuration;
                albumIdValue = albumId;
                filePathValue = filePath;
            } else {
                if (intent.hasExtra("track")) {
                    titleValue = intent.getStringExtra("track");
                } else {
                    titleValue = "Unknown";
                }

                if (intent.hasExtra("artist")) {
                    artistValue = intent.getStringExtra("artist");
                } else {
                    artistValue = "Unknown";
                }

                if (intent.hasExtra("album")) {
                    albumValue = intent.getStringExtra("album");
                } else {
                    albumValue = "Unknown";
                }

                if (intent.hasExtra("secs")) {
                    // Seconds become milliseconds, so 240 gives 240000; a missing extra gives -1.
                    trackDurationValue = intent.getIntExtra("secs", -1) * 1000;
                } else {
                    trackDurationValue = -1;
                }
                albumIdValue = -1;
                filePathValue = "Unknown";

                // This is a name lookup with an empty id. On success the stored row replaces the
                // extras and supplies the track id; otherwise the extras stand and the id stays
                // empty.
                if (resolveTrack(context, titleValue, artistValue, albumValue, TrackScrobbler.empty(), -1)) {
                    titleValue = trackTitle;
                    artistValue = artistName;
                    albumValue = albumName;
                    trackDurationValue = trackDuration;
                    albumIdValue = albumId;
                    trackInfo = lastTrackId;
                    filePathValue = filePath;
                } else {
                    trackInfo = TrackScrobbler.empty();
                }
            }

            String previousTrackInfo = PrefsStore.getLastTrack();
            long previousTime = PrefsStore.getLastTrackTime();
            // A missing systemTime reads as 0.
            long currentTime = intent.getLongExtra("systemTime", 0);

            String currentTrackInfo = titleValue + artistValue + albumValue;
            // Title, artist and album are joined with no separator to form the key compared
            // against the last stored track; the same key seen again within 3600 seconds is
            // dropped.
            if (previousTrackInfo.equals(currentTrackInfo)) {
                // same track playing again, expect a large timeout
                if (((currentTime - previousTime) / 1000l) < 60l * 60l) {
                    return null;
                }
            } else {
                // A different track arriving within 5 seconds of the last one is dropped; for
                // example, a 3000 ms gap divides to 3 s, which is under the limit.
                if (((currentTime - previousTime) / 1000l) < 5l) {
                    return null;
                }
            }

            int currentState;
            // Only an explicit playing=true gives 5; an absent extra or false gives 6.
            if (intent.hasExtra("playing") && intent.getBooleanExtra("playing", true)) {
                currentState = 5;
            } else {
                currentState = 6;
            }

            // don't do "playing" tracks without a title, artist and album
            if (currentState == 5 &&
                    titleValue.equals("Unknown") && artistValue.equals("Unknown") && albumValue.equals("Unknown")) {
                return null;
            }

            trackData = new TrackInfoWithIds(titleValue, artistValue);
            trackData.setAlbum(albumValue);
            trackInfo.applyTo(trackData);
            trackData.setAlbumId(albumIdValue);
            trackData.setMediaId(trackDurationValue);
            trackData.setPlayState(currentState);
            // Source type 1 and the "scrobbledroid" name tag the origin; the path goes through
            // setPath, not the data-path setter that SimpleLastParser uses.
            trackData.setSourceType(1);
            trackData.setPath(filePathValue);
            trackData.setSourceName("scrobbledroid");
            return trackData;
        } catch (Exception e) {
            // Any exception ends here as null, including getExtras() returning null when the
            // intent has no extras.
            return null;
        }
    }
}
