/*
 * Builds a TrackInfoWithIds tagged "musicplayer" with confidence 3 from a generic player
 * broadcast, dropping broadcasts from blocked players and repeats of the last seen track. Track
 * data comes from resolving the intent's track id, else from the track, artist, album and secs
 * extras, which are resolved again by name when any of them is present. PrefsStore holds state
 * shared between calls: the last action, the last track key, and per-counter flags for playing,
 * for a pending false start with its time, and for an unknown-track state. These flags decide the
 * priority, which a "playing" extra can still override at the end; any exception yields null.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.valrezo.MusicTracker.PrefsStore;
import com.valrezo.MusicTracker.TrackScrobbler;
import com.valrezo.tools.Logger;

import java.util.Set;

import app.mediastore.TrackInfoWithIds;

public class MusicPlayerReceiver extends TrackInfoResolver {
    /**
     * Returns true when any extra key starts with either of the two prefixes. Null extras throw
     * here, and the caller's catch then drops the broadcast.
     */
    private boolean isBlockedPlayer(Intent intent) {
        Bundle bunde = intent.getExtras();
        Set<String> s = bunde.keySet();
        for (String key : s) {
            if (key.startsWith("com.maxmpz")) {
                return true;
            }
            if (key.startsWith("gonemad.gmmp")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TrackInfoWithIds buildScrobble(Context context, Intent intent) {
        try {
            if (isBlockedPlayer(intent)) {
                return null;
            }
            int priority;
            String action = intent.getStringExtra("com.valrezo.broadcast_action");
            long creation = intent.getLongExtra("systemTime", 0);

            Logger.debug("Broadcast Action = " + action);

            TrackScrobbler scrobbler = trackIdFromIntent(intent);

            // Actions containing either fragment count as pause-style broadcasts, which further
            // down can only keep an existing playing state.
            boolean isPaused = action.contains("htc") || action.contains("real.IMP");
            String trackName = intent.getStringExtra("track");
            String track;
            String artist;
            String album;
            long duration = -1;
            long startTime = -1;
            String fileName = "Unknown";

            // The id path needs a non-null, valid scrobbler and a successful lookup; its inherited
            // fields then supply every value.
            if (scrobbler != null && scrobbler.isValid() && resolveTrack(context, trackName, null, null, scrobbler, -1)) {
                track = trackTitle;
                artist = artistName;
                album = albumName;
                duration = trackDuration;
                startTime = albumId;
                fileName = filePath;
            } else {
                // Set when at least one of track, artist or album came from the extras, so a name
                // lookup is tried only when there is something to look up.
                boolean hasArtistAlbumTrack = false;
                if (intent.hasExtra("track") && intent.getStringExtra("track") != null) {
                    track = intent.getStringExtra("track");
                    hasArtistAlbumTrack = true;
                } else {
                    track = "Unknown";
                }
                if (intent.hasExtra("artist") && intent.getStringExtra("artist") != null) {
                    artist = intent.getStringExtra("artist");
                    hasArtistAlbumTrack = true;
                } else {
                    artist = "Unknown";
                }
                if (intent.hasExtra("album") && intent.getStringExtra("album") != null) {
                    album = intent.getStringExtra("album");
                    hasArtistAlbumTrack = true;
                } else {
                    album = "Unknown";
                }
                if (intent.hasExtra("secs")) {
                    // secs is in seconds and is converted to milliseconds: 215 becomes 215000.
                    // Without the extra, duration stays -1.
                    duration = intent.getIntExtra("secs", -1) * 1000;
                } else {
                    duration = -1;
                }

                if (hasArtistAlbumTrack && resolveTrack(context, track, artist, album, TrackScrobbler.getDefault(), -1)) {
                    track = trackTitle;
                    artist = artistName;
                    album = albumName;
                    duration = trackDuration;
                    startTime = albumId;
                    scrobbler = lastTrackId;
                    fileName = filePath;
                } else {
                    // With no usable lookup the default scrobbler is used, and the unknown-track
                    // check below tests it for validity.
                    scrobbler = TrackScrobbler.getDefault();
                }
            }

            // Every flag name is suffixed with the counter number, which is -1 when absent, so
            // each counter keeps separate state.
            Integer num = intent.getExtras().getInt("musiccounternumberkey", -1);
            String flagName = "defaultIsPlaying" + num.toString();
            String falseName = "wasfalsestart" + num.toString();
            String falseTimeName = "falseStarttimekey" + num.toString();
            String sdcardNullName = "sdcardnullkey" + num.toString();

            String lastPosition = PrefsStore.getSecondaryText();
            String lastAction = PrefsStore.getPrimaryText();
            String thisPosition = track + artist + album;

            boolean isPlaying = PrefsStore.getFlag(flagName, false);
            boolean sdcardNullState = PrefsStore.getFlag(sdcardNullName, false);

            // Example: if the stored key is "SongArtistAlbum" and the same three values arrive
            // again, this is false, so a metadata change is dropped, as is any broadcast that
            // follows a stored action containing "complete".
            boolean forceSend = !lastPosition.equals(thisPosition);

            // The action is stored before the duplicate check, so even a dropped broadcast becomes
            // the last action for the next call.
            PrefsStore.setPrimaryText(action);

            // Ignore repeated broadcasts for the track that was seen last
            if (action.contains("metachanged")) {
                if (!forceSend) {
                    return null;
                }
            } else if (lastAction.contains("complete")) {
                if (!forceSend) {
                    return null;
                }
            }

            PrefsStore.setSecondaryText(thisPosition);

            boolean noStateChange = intent.getBooleanExtra("noStateChangeKey", false);

            // An invalid scrobbler with an unknown title sets the unknown-track state and clears
            // the play flag. The next broadcast that is neither a state change nor a completion
            // then clears that state and also gets priority 7.
            if (!scrobbler.isValid() && track.equalsIgnoreCase("Unknown")) {
                priority = 7;
                PrefsStore.setFlag(sdcardNullName, true);

                PrefsStore.setFlag(flagName, false);
            } else if (noStateChange) {
                // Priority is taken from the stored play flag, which is left unchanged.
                if (isPlaying) {
                    priority = 2;
                } else {
                    priority = 1;
                }
            } else {
                boolean isFalseStart = PrefsStore.getFlag(falseName, false);

                long falseStartTime = 0;
                // Reading a pending false start consumes it, whatever branch follows.
                if (isFalseStart) {
                    falseStartTime = PrefsStore.getLongValue(falseTimeName, 0);
                    PrefsStore.setFlag(falseName, false);
                }

                boolean isPlayStateChanged = action.contains("playstatechanged");

                // Example: a start broadcast at systemTime 1000 records a false start. A state
                // change at 9000 gives a diff of 8000, which is within 10000, so it counts as
                // playing with priority 2; at 15000 it would count as not playing and keep
                // priority 6. Without a false start the flag toggles, and only a switch to playing
                // lowers the priority to 2.
                if (isPlayStateChanged) {
                    priority = 6;
                    if (isFalseStart) {
                        long diff = creation - falseStartTime;
                        // A state change within ten seconds of a recorded false start counts as playing
                        if (diff <= DateUtils.SECOND_IN_MILLIS * 10) {
                            priority = 2;
                            isPlaying = true;
                        } else {
                            isPlaying = false;
                        }
                    } else {
                        if (sdcardNullState) {
                            PrefsStore.setFlag(sdcardNullName, false);
                        }

                        isPlaying = !isPlaying;
                        if (isPlaying) {
                            priority = 2;
                        }
                    }
                } else if (action.contains("playbackcomplete")) {
                    priority = 3;
                    isPlaying = false;
                } else if (sdcardNullState) {
                    PrefsStore.setFlag(sdcardNullName, false);
                    PrefsStore.setFlag(falseName, false);
                    priority = 7;
                    isPlaying = false;
                } else if (!isPaused) {
                    if (!isFalseStart && !isPlaying) {
                        // Remember this start so a following state change can be matched to it
                        PrefsStore.setFlag(falseName, true);
                        PrefsStore.setLongValue(falseTimeName, intent.getLongExtra("systemTime", 0));
                    }
                    priority = 4;
                    isPlaying = true;
                } else if (isPlaying) {
                    priority = 4;
                    isPlaying = true;
                } else {
                    priority = 8;
                    isPlaying = false;
                }
                PrefsStore.setFlag(flagName, isPlaying);
            }

            // The extra overrides the computed priority but not the play flag already stored.
            if (intent.hasExtra("playing")) {
                if (intent.getBooleanExtra("playing", false)) {
                    priority = 2;
                } else {
                    priority = 1;
                }
            }

            PrefsStore.setTimestamp(creation);
            TrackInfoWithIds trackInfo = new TrackInfoWithIds(track, artist);
            trackInfo.setAlbum(album);
            trackInfo.apply(scrobbler);
            trackInfo.setStartTime(startTime);
            trackInfo.setMediaId(duration);
            trackInfo.setPriority(priority);
            trackInfo.setConfidence(3);
            trackInfo.setFileName(fileName);
            trackInfo.setSearchQuery("musicplayer");
            return trackInfo;
        } catch (Exception ex) {
            return null;
        }
    }

}
