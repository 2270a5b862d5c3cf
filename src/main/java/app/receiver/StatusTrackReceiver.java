/*
 * Builds a TrackInfoWithIds, tagged with the sending package and confidence 7, from a status
 * broadcast. The track name goes into a TrackInfo that MediaQueryHelper uses for the scrobbler,
 * file path and album id lookups. The title, artist, album and duration are then read back from
 * that TrackInfo. A broadcast whose three text fields are all "Unknown" gives null, as does any
 * exception.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import com.valrezo.MusicTracker.MediaQueryHelper;
import com.valrezo.MusicTracker.PrefsStore;
import com.valrezo.MusicTracker.TrackScrobbler;
import com.valrezo.tools.Logger;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

public class StatusTrackReceiver extends TrackInfoResolver {
    @Override
    public TrackInfoWithIds buildScrobble(Context context, Intent intent) {
        try {
            int status = intent.getIntExtra("status", 0);
            String source = intent.getStringExtra("package");
            String trackName = intent.getStringExtra("track");
            int priority;
            TrackInfo tifo = new TrackInfo(trackName);
            // The package is registered and these lookups run before the all-Unknown check, so
            // they happen even for broadcasts that end up dropped.
            MediaQueryHelper.addServiceEntry(source);
            TrackScrobbler scrobbler = MediaQueryHelper.getArtworkInfo(tifo);
            String fileName = MediaQueryHelper.getArtworkPath(tifo);
            long startTime = MediaQueryHelper.getAlbumIdForPath(fileName);

            // The option flag is only set to true here; this method never clears it.
            if (source != null && (source.startsWith("com.valrezo.music") || source.startsWith("music.musicplayer"))) {
                PrefsStore.setOptionFlag(true);
            }

            String track = tifo.getTitle();
            String artist = tifo.getArtist();
            String album = tifo.getAlbum();
            long duration = tifo.getMediaId();

            // Status 0 maps to priority 1, 1 to 5 and 3 to 3; any other value, 2 included, maps to
            // 9.
            switch (status) {
                case 0:
                    Logger.info("Got track state paused");
                    priority = 1;
                    break;
                case 1:
                    Logger.info("Got track state playing");
                    priority = 5;
                    break;
                case 3:
                    priority = 3;
                    break;
                default:
                    priority = 9;
                    break;
            }
            if (track.equalsIgnoreCase("Unknown") && artist.equalsIgnoreCase("Unknown") && album.equalsIgnoreCase("Unknown")) {
                return null;
            }
            TrackInfoWithIds trackInfo = new TrackInfoWithIds(track, artist);
            trackInfo.setAlbum(album);
            trackInfo.apply(scrobbler);
            trackInfo.setStartTime(startTime);
            trackInfo.setLastUpdated(tifo.getLastUpdated());
            trackInfo.setMediaId(duration);
            trackInfo.setPriority(priority);
            trackInfo.setConfidence(7);
            trackInfo.setFileNameSafe(fileName);
            trackInfo.setSearchQuery(source);
            return trackInfo;
        } catch (Exception ex) {
            return null;
        }
    }

}
