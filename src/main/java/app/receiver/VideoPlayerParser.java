/*
 * Builds a TrackInfoWithIds from a video broadcast by splitting the "videoFilePath" extra. The
 * last three path segments become the title, album and artist, and no store lookup is made. The
 * player's state code is remapped, and any exception is reported through ScrobbleManager before
 * null is returned.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import com.valrezo.MusicTracker.ScrobbleManager;
import com.valrezo.MusicTracker.TrackScrobbler;

import app.mediastore.TrackInfoWithIds;

public class VideoPlayerParser extends TrackInfoResolver {

    /**
     * These are instance finals set to constant values, which makes them constant expressions that
     * the switch below can use as case labels.
     */
    private final int unknownState = 3;
    private final int stoppedState = 0;
    private final int pausedState = 1;
    private final int playingState = 2;

    @Override
    public TrackInfoWithIds buildScrobble(Context context, Intent intent) {
        try {
            TrackInfoWithIds trackData = null;

            intent.getExtras().keySet().iterator();

            TrackScrobbler trackInfo = TrackScrobbler.empty();
            String fileLocation = intent.getStringExtra("videoFilePath");
            // For example, "/media/Artist/Album/clip.mp4" gives the title "clip.mp4", the album
            // "Album" and the artist "Artist". A path with too few segments, or a missing extra,
            // throws and ends in the catch.
            String[] split = fileLocation.split("/");

            String titleValue = split[split.length - 1];
            String albumValue = split[split.length - 2];
            String artistValue = split[split.length - 3];
            // Given in seconds; the track length is kept in milliseconds. A missing extra gives -1.
            long trackDurationValue = intent.getIntExtra("lengthInSeconds", -1);


            // The player's codes map as follows: stopped (0) gives 4, playing (2) gives 2, paused
            // (1) gives 1, and 3 or any other value, including a missing extra, gives 3.
            int currentState = intent.getIntExtra("state", -1);
            switch (currentState) {
                case stoppedState:
                    currentState = 4;
                    break;
                case playingState:
                    currentState = 2;
                    break;
                case pausedState:
                    currentState = 1;
                    break;
                case unknownState:
                default:
                    currentState = 3;
                    break;
            }


            trackData = new TrackInfoWithIds(titleValue, artistValue);
            trackData.setAlbum(albumValue);
            trackInfo.applyTo(trackData);
            trackData.setAlbumId(-1);
            // The seconds value is multiplied by 1000 here, so a missing length becomes -1000.
            trackData.setMediaId(trackDurationValue * 1000);
            trackData.setPlayState(currentState);
            trackData.setSourceType(6);
            trackData.setSourceName("videoplayer");

            return trackData;
        } catch (Exception e) {
            // Unlike the other parsers, failures are reported through ScrobbleManager before null
            // is returned.
            ScrobbleManager.reportError(e);
            return null;
        }
    }
}
