/*
 * Two constructors build the two kinds of location. The id form keeps its volume flag, and the Uri
 * form sets id to -1 and the flag to false. fromTrack chooses the form by whether the record has
 * an image url, then sets the flag from the record. getDefault, fromJson, keyFor, hasArtwork and
 * submitTrack only forward to empty, fromTrack, isValid and applyTo. equals and hashCode use all
 * three fields, so two keys match only when id, Uri and volume flag all agree.
 */
package com.valrezo.MusicTracker;

import android.content.ContentUris;
import android.net.Uri;

import org.json.JSONException;

import app.mediastore.TrackInfoWithIds;

/**
 * Where a track is in the MediaStore: its audio id and whether that id is on the "phoneStorage"
 * volume, or a content Uri a player sent instead of an id. Ids below 0 mean none (-1 unknown,
 * -2 not found). applyTo stores it in a track record (id as service id, Uri as image url, the
 * volume under "pst") and fromTrack reads it back, so the widget can load the track's artwork.
 */
public class TrackScrobbler {
    private static final String PHONE_STORAGE_KEY = "pst";

    private final long id;
    private final Uri uri;
    /**
     * This is the one field that is not final, because fromTrack sets it after construction and
     * setPhoneStorage can change it later.
     */
    private boolean phoneStorage;

    public TrackScrobbler(long id, boolean phoneStorage) {
        this.id = id;
        this.uri = null;
        this.phoneStorage = phoneStorage;
    }

    public TrackScrobbler(Uri uri) {
        this.id = -1;
        this.uri = uri;
        this.phoneStorage = false;
    }

    public static TrackScrobbler empty() {
        return new TrackScrobbler(-1, false);
    }

    public static TrackScrobbler getDefault() {
        return empty();
    }

    /**
     * Reads what applyTo stored; no track (a lookup that found none) gives empty().
     */
    public static TrackScrobbler fromTrack(TrackInfoWithIds track) throws JSONException {
        if (track == null) {
            return empty();
        }
        String url = track.getImageUrl();
        TrackScrobbler result = url != null ? new TrackScrobbler(Uri.parse(url)) : new TrackScrobbler(track.getServiceId(), false);
        // The flag is read for both forms, so it replaces the false that the Uri constructor set.
        result.phoneStorage = track.optBoolean(PHONE_STORAGE_KEY);
        return result;
    }

    public static TrackScrobbler fromJson(TrackInfoWithIds track) throws JSONException {
        return fromTrack(track);
    }

    /**
     * Tracks with equal keys point at the same MediaStore entry.
     */
    public static TrackScrobbler keyFor(TrackInfoWithIds track) throws JSONException {
        return fromTrack(track);
    }

    public boolean isValid() {
        // Without a Uri, the ids -1 and -2 both count as no location.
        return uri != null || id >= 0;
    }

    public boolean hasArtwork() {
        return isValid();
    }

    public boolean hasUri() {
        return uri != null;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isPhoneStorage() {
        return phoneStorage;
    }

    public void setPhoneStorage(boolean phoneStorage) {
        this.phoneStorage = phoneStorage;
    }

    /**
     * The content Uri of this track under the given collection Uri, or the Uri a player sent.
     */
    public Uri appendToUri(Uri base) {
        // Without a Uri, the id is appended as the last segment. For example, base .../audio/media
        // with id 42 gives .../audio/media/42.
        return uri != null ? uri : ContentUris.withAppendedId(base, id);
    }

    public void applyTo(TrackInfoWithIds track) throws JSONException {
        // The Uri form writes service id -1 and the id form clears the image url. Either way,
        // fromTrack rebuilds the same form from the record.
        track.setServiceId(uri != null ? -1 : id);
        track.setImageUrl(uri != null ? uri.toString() : null);
        track.put(PHONE_STORAGE_KEY, phoneStorage);
    }

    public void submitTrack(TrackInfoWithIds track) throws JSONException {
        applyTo(track);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TrackScrobbler)) {
            return false;
        }
        TrackScrobbler other = (TrackScrobbler) o;
        return id == other.id && phoneStorage == other.phoneStorage
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int hashCode() {
        // This folds the 64-bit id into an int as Long.hashCode does, then adds the Uri's hash and
        // 1 for phone storage.
        return (int) (id ^ (id >>> 32)) * 31 + (uri == null ? 0 : uri.hashCode()) + (phoneStorage ? 1 : 0);
    }
}
