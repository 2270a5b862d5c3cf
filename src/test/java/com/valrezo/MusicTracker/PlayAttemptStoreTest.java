/*
 * Feeds PlayAttemptStore a playing report and then a completion for the same track from another
 * source type. The attempt, keyed by search query, must still be loadable afterwards.
 */
package com.valrezo.MusicTracker;

import static org.junit.Assert.assertEquals;

import com.valrezo.iSyncr.ISyncrApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.mediastore.TrackInfoWithIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class PlayAttemptStoreTest {
    /**
     * Every report has the same title, artist, query and media id; only the source type varies.
     */
    private static TrackInfoWithIds report(int sourceType) throws Exception {
        TrackInfoWithIds t = new TrackInfoWithIds("Clash Song", "Clash Band");
        t.setSearchQuery("com.example.clash");
        t.setMediaId(200000);
        t.setSourceType(sourceType);
        return t;
    }

    /** A second protocol reporting the same track does not complete the attempt a session started. */
    @Test
    public void completionFromAnotherProtocolLeavesTheAttempt() throws Exception {
        PlayAttemptStore store = new PlayAttemptStore();
        // The attempt starts at time 1000 from source type 3.
        store.onPlaying(report(3), 1000);

        // Completion arrives 200,000 later, but from source type 5.
        store.onComplete(report(5), 201000);

        // The attempt is still there under its query, so the completion from the other source type
        // did not end it.
        assertEquals("Clash Song", store.loadAttempt("com.example.clash").getTrack().getTitle());
    }
}
