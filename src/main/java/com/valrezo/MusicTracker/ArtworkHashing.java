package com.valrezo.MusicTracker;

import android.graphics.Bitmap;
import android.util.LruCache;

import org.json.JSONException;

import app.mediastore.TrackInfoWithIds;

/**
 * Remembers the tracks the tracker has seen and their artwork, keyed by title and artist
 * (TrackInfoWithIds.getKey), so that a later report of the same track can be filled in and the
 * widget can show its art. hash gives equal values for bitmaps with the same pixels.
 */
public class ArtworkHashing {
    private static final LruCache<String, TrackInfoWithIds> tracks = new LruCache<>(100);
    private static final LruCache<String, Bitmap> artwork = new LruCache<>(5);

    /**
     * Fills the fields the report lacks from the record kept for the same track and returns the
     * report itself. Its play state and source type stay the report's own. With remember, the
     * result is kept as well.
     */
    public static TrackInfoWithIds normalizeTrack(TrackInfoWithIds track, boolean remember) throws JSONException {
        TrackInfoWithIds stored = lookup(track, false);
        if (stored != null) {
            stored.remove("n");
            stored.remove("o");
            TrackInfoWithIds.mergeMissingFields(track, stored);
        }
        if (remember) {
            process(track);
        }
        return track;
    }

    public static TrackInfoWithIds normalize(TrackInfoWithIds track, boolean remember) throws JSONException {
        return normalizeTrack(track, remember);
    }

    /**
     * Keeps a copy of a valid track; fields it lacks keep the values kept before.
     */
    public static void process(TrackInfoWithIds track) throws JSONException {
        if (!track.isValid()) {
            return;
        }
        TrackInfoWithIds copy = new TrackInfoWithIds(track);
        synchronized (tracks) {
            TrackInfoWithIds stored = tracks.get(copy.getKey());
            if (stored != null) {
                TrackInfoWithIds.mergeMissingFields(copy, stored);
            }
            tracks.put(copy.getKey(), copy);
        }
    }

    public static void refreshArtwork(TrackInfoWithIds track) throws JSONException {
        process(track);
    }

    /**
     * A copy of the record kept for the track's title and artist. With none kept, a copy of the
     * track itself when orTrack is set, else null.
     */
    public static TrackInfoWithIds lookup(TrackInfoWithIds track, boolean orTrack) throws JSONException {
        TrackInfoWithIds stored;
        synchronized (tracks) {
            stored = tracks.get(track.getKey());
        }
        if (stored != null) {
            return new TrackInfoWithIds(stored);
        }
        return orTrack ? new TrackInfoWithIds(track) : null;
    }

    /**
     * The artwork kept for the track, or null.
     */
    public static Bitmap lookup(TrackInfoWithIds track) throws JSONException {
        return artwork.get(track.getKey());
    }

    /**
     * A null bitmap keeps no artwork.
     */
    public static void storeArtwork(TrackInfoWithIds track, Bitmap bitmap) throws JSONException {
        if (bitmap != null) {
            artwork.put(track.getKey(), bitmap);
        }
    }

    public static void store(TrackInfoWithIds track, Bitmap bitmap) throws JSONException {
        storeArtwork(track, bitmap);
    }

    /**
     * Built from the size and a 16 x 16 grid of sampled pixels.
     */
    public static long hash(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        long hash = 31L * width + height;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                hash = hash * 31 + bitmap.getPixel(x * width / 16, y * height / 16);
            }
        }
        return hash;
    }
}
