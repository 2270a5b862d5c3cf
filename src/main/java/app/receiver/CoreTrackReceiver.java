package app.receiver;

import android.content.Context;
import android.content.Intent;

import com.valrezo.MusicTracker.TrackScrobbler;

import app.mediastore.TrackInfoWithIds;

/**
 * Builds track info from the track id carried in the intent. Returns null when that id is invalid,
 * when its lookup finds no track, or when any step throws.
 */
public class CoreTrackReceiver extends TrackInfoResolver {

    @Override
    public TrackInfoWithIds buildScrobble(Context context, Intent intent) {
        try {
            TrackScrobbler scrobbler = trackIdFromIntent(intent);
            if (!scrobbler.isValid()) {
                return null;
            }

            if (!resolveTrack(context, intent.getStringExtra("track"), null, null, scrobbler, -1)) {
                return null;
            }

            // Stays 6 unless a "playing" extra is present and true, which gives 5. Without the
            // extra, the value stays 6.
            int priority = 6;

            if (intent.hasExtra("playing")) {
                if (intent.getBooleanExtra("playing", true))
                    priority = 5;
            }

            TrackInfoWithIds trackInfo = new TrackInfoWithIds(trackTitle, artistName);
            trackInfo.setAlbum(albumName);
            trackInfo.apply(scrobbler);
            trackInfo.setStartTime(albumId);
            trackInfo.setMediaId(trackDuration);
            trackInfo.setPriority(priority);
            trackInfo.setConfidence(5);
            trackInfo.setFileNameSafe(filePath);
            trackInfo.setSearchQuery("core");
            return trackInfo;
        } catch (Exception ex) {
            return null;
        }
    }

}
