/*
 * Turns a broadcast into a TrackInfoWithIds tagged "officiallastfm" with confidence 4. A
 * metadata-change action reads track, artist, album and duration from the extras, and a successful
 * resolveTrack replaces them with the resolved fields. A pause action that has a position while
 * the stored flag says not playing gets priority 2, and any other action gets 1. The play flag
 * lives in PrefsStore per counter number: it is read before the branch and rewritten after it. Any
 * exception, such as a missing action or missing extras, yields null.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import com.valrezo.MusicTracker.PrefsStore;
import com.valrezo.MusicTracker.TrackScrobbler;

import app.mediastore.TrackInfoWithIds;

public class LastFmTrackReceiver extends TrackInfoResolver {
    @Override
    public TrackInfoWithIds buildScrobble(Context context, Intent intent) {
        try {
            TrackScrobbler scrobbler = TrackScrobbler.getDefault();
            int priority;
            String s = intent.getStringExtra("com.valrezo.broadcast_action");
            // The counter number defaults to -1, so a missing key gives the flag name
            // "officialIsPlaying-1".
            Integer num = intent.getExtras().getInt("musiccounternumberkey", -1);
            String keyName = "officialIsPlaying" + num.toString();
            boolean isPlaying = PrefsStore.getFlag(keyName, true);
            String fileName = "Unknown";
            String track = "Unknown";
            String artist = "Unknown";
            String album = "Unknown";
            long duration = -1;
            long startTime = -1;

            if (s.equals("fm.last.android.metachanged")) {
                if (intent.hasExtra("track") && intent.getStringExtra("track") != null) {
                    track = intent.getStringExtra("track");
                } else {
                    track = "Unknown";
                }
                if (intent.hasExtra("artist") && intent.getStringExtra("artist") != null) {
                    artist = intent.getStringExtra("artist");
                } else {
                    artist = "Unknown";
                }
                if (intent.hasExtra("album") && intent.getStringExtra("album") != null) {
                    album = intent.getStringExtra("album");
                } else {
                    album = "Unknown";
                }
                try {
                    duration = intent.getLongExtra("duration", -1);
                } catch (ClassCastException ex) {
                    duration = intent.getIntExtra("duration", -1);
                }
                // On success the lookup's fields overwrite every value taken from the extras,
                // including the scrobbler and file name; on failure the extras and the default
                // scrobbler stay.
                if (resolveTrack(context, track, artist, album, TrackScrobbler.getDefault(), -1)) {
                    track = trackTitle;
                    artist = artistName;
                    album = albumName;
                    duration = trackDuration;
                    startTime = albumId;
                    scrobbler = lastTrackId;
                    fileName = filePath;
                }
                priority = 4;
            } else if (s.equals("fm.last.android.playbackpaused") && intent.hasExtra("position") && !isPlaying) {
                priority = 2;
            } else {
                priority = 1;
            }
            // The new play flag follows the priority: 2 and 4 mean playing, and 1 and any other
            // value mean not playing. Example: after a metadata change stores true, a pause with a
            // position fails the not-playing test, gets 1 and stores false; a second such pause
            // then gets 2 and stores true.
            if (priority == 1) {
                isPlaying = false;
            } else if (priority == 2) {
                isPlaying = true;
            } else if (priority == 3) {
                isPlaying = false;
            } else if (priority == 4) {
                isPlaying = true;
            } else {
                isPlaying = false;
            }
            PrefsStore.setFlag(keyName, isPlaying);
            TrackInfoWithIds trackInfo = new TrackInfoWithIds(track, artist);
            trackInfo.setAlbum(album);
            trackInfo.apply(scrobbler);
            trackInfo.setStartTime(startTime);
            trackInfo.setMediaId(duration);
            trackInfo.setPriority(priority);
            trackInfo.setConfidence(4);
            trackInfo.setFileNameSafe(fileName);
            trackInfo.setSearchQuery("officiallastfm");
            return trackInfo;

        } catch (Exception ex) {
            return null;
        }
    }

}
