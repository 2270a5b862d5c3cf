/*
 * Records one playback of a track and decides, when it ends, whether to report one or more plays,
 * a skip, or nothing. pause and play split elapsed time into playedTime and pausedTime using
 * resumeTime and lastPauseTime; complete or fuzzyStop closes the attempt once, and logPlay applies
 * the threshold rules before calling MediaQueryHelper.updateTrackState. The track field is
 * transient, so saveState must run before serialization and restoreState after it. Times are
 * milliseconds, and getMediaId serves as the track length.
 */
package com.valrezo.MusicTracker;

import app.velvetec.LogCategories;
import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;
import jsonparser.JsonParseException;
import com.valrezo.tools.Logger;

import java.io.Serializable;

import org.json.JSONException;

class PlayAttempt implements Serializable {

    // The actual song
    private transient TrackInfoWithIds track;
    private String savedState;

    // Time stamps
    private final long startTime;
    private long pausedTime;
    private long playedTime;
    private long resumeTime;
    private long lastPauseTime = 0;
    /**
     * Boxed so validate can test it for null; starts at 0 and is set by complete or fuzzyStop.
     */
    private Long stopTime = (long) 0;

    // playback flags
    private boolean paused;
    private boolean complete;
    /**
     * Set by pausePrevious; logPlay then reports at most one play and never a skip.
     */
    private boolean pausedPrevious;
    private final boolean tracked;
    private final boolean startedPlaying;


    public PlayAttempt(TrackInfoWithIds song, long time, boolean playing) throws JSONException {
        track = song;
        startTime = time;
        resumeTime = time;
        // An attempt stored while the player is stopped starts paused, so the wait until it plays
        // again is not counted as played time.
        paused = !playing;
        lastPauseTime = time;
        tracked = true;

        // Only attempts with confidence 3 get the pause/play reversal check in isPlayedEnough.
        startedPlaying = (song.getConfidence() == 3);
    }

    /**
     * Remaining time that still counts as a play: length - (length * progress - 10000). Example: a
     * 200000 ms track with getProgress() of 0.5 gives 200000 - (100000 - 10000) = 110000, so more
     * than 90000 ms played counts.
     */
    private long getPlayThreshold() throws JSONException {
        long songLength = track.getMediaId();

        float playPercentage = ScrobbleManager.getProgress();
        float fSongLength = songLength;
        float newThreshold = fSongLength - ((fSongLength * playPercentage) - 10000);
        long playThreshold = Float.valueOf(newThreshold).longValue();

        return playThreshold;   
    }

    @SuppressWarnings("null")

    private void logPlay() throws JSONException, JsonParseException {

        LogCategories.logPlayCounts( "playattempt logsong = " + track.getTitle() + " (" + track.getArtist() + ")");

        // A track whose title, artist and album are all "unknown" is not reported.
        if (track.getTitle().equalsIgnoreCase("unknown") && track.getArtist().equalsIgnoreCase("unknown") && track.getAlbum().equalsIgnoreCase("unknown")) {
            LogCategories.logPlayCounts( "not logging empty track");
            return;
        }
        if (!track.isValid()) {
            LogCategories.logPlayCounts( "not logging empty track2");
            return;
        }
        track.getProviderId();
        // A length of -1 is treated as streaming and reported as one play with no timing checks.
        if (track.getMediaId()==-1) {
            LogCategories.logPlayCounts( "Streaming song");
			sendPlayCount();
            return;
        }

        LogCategories.logPlayCounts( "Total paused time = " + pausedTime);


        boolean playedEnough;


        playedEnough = isPlayedEnough();


        // Unless confidence is 2, an attempt that stopped more than twice the track length after
        // it started, and was not played enough, is dropped.
        if (track.getConfidence() != 2) {
            if ((this.stopTime > startTime + (track.getMediaId() * 2) && !playedEnough)) {
                LogCategories.logPlayCounts( "Refused to log...");
                return;
            } 
        }

        // Plays shorter than getScore() seconds are ignored rather than counted as skips, so a
        // skip needs at least that much played time.
        if (!playedEnough) {
            float scoreThreshold = ScrobbleManager.getScore();
            if (playedTime < scoreThreshold * 1000) {
                LogCategories.logPlayCounts( "stupid skip, not logging...");
                return;
            }
        }

        float percentagePlayed = (playedTime * (float) 1.0 / track.getMediaId());
        LogCategories.logPlayCounts( "played " + playedTime + "ms of " + track.getMediaId() + "ms " + percentagePlayed + "%");

        try {
            int numPlays = 0;
            if (playedEnough) {
				if (track.getMediaId() <= 0) {
                    LogCategories.logPlayCounts( "Song length was zero");
					numPlays = 1;
				} else {
					double plays = (playedTime + 0.0) / track.getMediaId();
					// Repeats are rounded: 1.6 lengths gives ceil(1.1) = 2 and 2.6 gives ceil(2.1)
					// = 3, while up to 1.5 stays one play; the count is then capped at 7.
					if (plays > 1.5)
						numPlays = Float.valueOf((float) Math.ceil(plays - 0.5)).intValue();
					else
						numPlays = 1;
				}
            }
            if (numPlays > 7) {
                numPlays = 7;
            }
            if (pausedPrevious) {
                if (playedEnough) {
                    if (numPlays > 1) {
                        numPlays = 1;

                    }   
                    LogCategories.logPlayCounts( "Paused Number Of Plays: " + Integer.valueOf(numPlays).toString());


					sendPlayCount();
                }
            } else {
                if (playedEnough) {
                    for (int playCounter = 0; playCounter < numPlays; playCounter++) {
						sendPlayCount();
	                }
                } else {
					// Reached only when played time met the score threshold but not the play
					// threshold.
					sendSkipCount();
                }
            }
        } catch (Exception e) {
            // Any exception while counting is logged and not rethrown.
            Logger.logException(e);
        }


    }

    /**
     * Reports only when needsPermissions() is true and the track is tracked here, otherwise does
     * nothing; sendSkipCount makes the same checks and passes 4 instead of 3.
     */
    private void sendPlayCount() throws JSONException, JsonParseException {
        LogCategories.logPlayCounts( "Send play-count");
        if (MediaQueryHelper.needsPermissions()) {
            if (MediaQueryHelper.isTrackedHere(track))
            {
                MediaQueryHelper.updateTrackState(track, 3);
            }
        }
    }

    private void sendSkipCount() throws JSONException, JsonParseException {
        LogCategories.logPlayCounts( "Send skipcount");
        if (MediaQueryHelper.needsPermissions()) {
            if (MediaQueryHelper.isTrackedHere(track))
            {
                MediaQueryHelper.updateTrackState(track, 4);
            }
        }
    }


    /**
     * Treats the track as fully played by setting playedTime to its length, then logs once; later
     * calls to complete or fuzzyStop only mark it paused.
     */
    public void complete(long newStopTime) throws JSONException, JsonParseException
    {

        LogCategories.logPlayCounts( "playattempt complete");

        if (!this.complete) {
            this.stopTime = newStopTime;
            this.playedTime = track.getMediaId();
            logPlay();
            this.complete = true;
        }
        this.paused = true;
    }

    /**
     * Closes the open interval before logging once: time since resumeTime is added as played when
     * playing, or time since lastPauseTime as paused when paused.
     */
    public void fuzzyStop(long newStopTime) throws JSONException, JsonParseException
    {
        LogCategories.logPlayCounts( "playattempt fuzzyStop");
        if (!this.complete) {
            this.stopTime = newStopTime;
            if (!isPaused()) { // song was playing normally
                playedTime += (newStopTime - resumeTime);
            } 
            else { // song was paused, that length should not be counted
                pausedTime += (newStopTime - lastPauseTime);
            }
            logPlay();
            this.complete = true;
        }
        this.paused = true;
    }

    /**
     * Example: 250000 ms played of a 200000 ms track gives 50000; shorter plays give 0.
     */
    public long getOverPlayTime() throws JSONException
    {
        long overPlay = this.playedTime - track.getMediaId();
        return (overPlay < 0) ? 0 : overPlay;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Played time past the length always counts; otherwise the play counts when the remaining time
     * is under getPlayThreshold.
     */
    public boolean isPlayedEnough() throws JSONException 
    {
        long trackCloseness = track.getMediaId() - this.playedTime;


        LogCategories.logPlayCounts("Track Length: " + track.getMediaId());
        LogCategories.logPlayCounts("Time Played: " + this.playedTime);
        LogCategories.logPlayCounts("Track closeness: " + trackCloseness);
		
        if (trackCloseness < 0) {
            return true;
        } 
		
        long playThreshold = getPlayThreshold();

        boolean goodPlay;

        goodPlay = (trackCloseness < playThreshold);

        // With under 10 s played but more paused than played, the totals may be swapped, so
        // pausedTime is tested as played time: within the length against the threshold, or past
        // the end by less than the threshold.
        if (!goodPlay && startedPlaying) {
            // PROTECTION FOR PAUSE/PLAY REVERSED
            if ((playedTime < 10000) && (pausedTime > playedTime)) {
				LogCategories.logPlayCounts("I think we might have had pause/play reversed");
                trackCloseness = track.getMediaId() - pausedTime;

                LogCategories.logPlayCounts("Track pause closeness: " + trackCloseness);
				
                if (trackCloseness >= 0) {
                    return (trackCloseness < getPlayThreshold());
                }
				
                // if the times are inverted then currently trackCloseness<0, so <0*-1
                if ((trackCloseness * -1) < playThreshold) { 
                    return true;
                }
            }
        }
        return goodPlay;
    }

    /**
     * Length -1 is never near the end; otherwise true when under 10 s remain or playback went past
     * the length.
     */
    public boolean isNearEnd() throws JSONException {
        if (track.getMediaId()==-1) {
            return false;
        }
        long trackCloseness = track.getMediaId() - this.playedTime;
        if (trackCloseness < 0) {
			LogCategories.logPlayCounts("Track closeness: " + trackCloseness);
            return true;
        }

		LogCategories.logPlayCounts("Track closeness: " + trackCloseness);

        return (trackCloseness < 10*1000); // less than 10 seconds
    }

    public TrackInfo getTrack() {
        return track;
    }

    /**
     * Throws when the track is null, as it is after deserialization until restoreState runs, or
     * when stopTime is null.
     */
    public void validate() throws Exception {
        if ((track==null) || (this.stopTime==null)) throw new Exception();
        track.isValid();
    }

    /**
     * Fills fields missing from the current track with values from track2; does nothing when there
     * is no track.
     */
    public void updateTrack(TrackInfoWithIds track2) throws JSONException {
        if (track!=null)
            track = TrackInfoWithIds.mergeMissingFields(track, track2);
    }

    /**
     * Repeated pauses are ignored; the first adds the time since resumeTime to playedTime and
     * starts the paused interval.
     */
    public void pause(long newPauseTime) {

        LogCategories.logPlayCounts( "playattempt pause");

        if (this.paused) {
            return;
        }
        this.paused = true;

        this.playedTime += newPauseTime - resumeTime;
        lastPauseTime = newPauseTime;
    }

    public void pausePrevious(long newPauseTime) {
        LogCategories.logPlayCounts( "playattempt pauseprevious");
        this.pausedPrevious = true;
        pause(newPauseTime);
    }

    public void play(long newResumeTime) {
        LogCategories.logPlayCounts( "playattempt play");
        // Paused time is added only when resuming from a pause. The first play() after an attempt
        // is stored as playing adds nothing.
        if (this.paused) {
            resumeTime = newResumeTime;
            pausedTime += newResumeTime - lastPauseTime;
        }
        this.paused = false;
    }	

    /**
     * Stores the track's string form, which restoreState passes back to the TrackInfoWithIds
     * constructor.
     */
    public void saveState() {
        savedState = track.toString();
         
    }

    public void restoreState() throws JSONException
    {
        track = new TrackInfoWithIds(savedState);
    }
	
}
