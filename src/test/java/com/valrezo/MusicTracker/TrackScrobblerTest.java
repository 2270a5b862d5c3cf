/*
 * Checks that TrackScrobbler round-trips through a TrackInfoWithIds: what applyTo stores,
 * fromTrack reads back, whether it holds a media id or a uri.
 */
package com.valrezo.MusicTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mediastore.TrackInfoWithIds;

@RunWith(RobolectricTestRunner.class)
public class TrackScrobblerTest {
    @Test
    public void whatApplyToStoresInATrackFromTrackReadsBack() throws Exception {
        TrackScrobbler byId = new TrackScrobbler(42, false);
        byId.setPhoneStorage(true);
        TrackInfoWithIds track = new TrackInfoWithIds("Song", "Artist");
        byId.applyTo(track);
        // The track goes through toString and the string constructor, so the id and phone-storage
        // flag must survive that text form; id 42 is then appended to the media uri as its last
        // segment.
        TrackScrobbler read = TrackScrobbler.fromTrack(new TrackInfoWithIds(track.toString()));
        assertEquals(byId, read);
        assertTrue(read.isPhoneStorage());
        assertEquals(Uri.parse("content://media/external/audio/media/42"),
                read.appendToUri(Uri.parse("content://media/external/audio/media")));

        Uri art = Uri.parse("content://player/art/7");
        new TrackScrobbler(art).applyTo(track);
        read = TrackScrobbler.fromTrack(track);
        // The uri-based scrobbler applied to the same track reads back with that uri.
        assertTrue(read.hasUri());
        assertEquals(art, read.getUri());

        // A null track gives an invalid result rather than an exception.
        assertFalse(TrackScrobbler.fromTrack(null).isValid());
    }
}
