/*
 * Extends TrackInfo with merging, track matching, a title-"!^!"-artist key, and extra keys for the
 * playlist song id, the sync flag and "spotID". Most of the remaining setters are aliases that
 * store one meaning under another field, so several names share a key. Album id and start time use
 * "j", play state and priority use "n", and source type and confidence use "o". Source name,
 * package name and search query use "q", path and file name use "f", and score, rating and
 * provider id use "r".
 */
package app.mediastore;

import app.velvetec.StringUtils;

import com.valrezo.MusicTracker.TrackScrobbler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackInfoWithIds extends TrackInfo {

    public TrackInfoWithIds(String title, String artist) throws JSONException {
        super();
        setTitle(title);
        setArtist(artist);
    }

    public TrackInfoWithIds(JSONObject other) throws JSONException {
        // Copies by serialising other and reparsing it, so later changes to other do not reach
        // this object.
        super(other.toString());
    }

    public TrackInfoWithIds() {
        super();
    }

    public TrackInfoWithIds(String source) throws JSONException {
        super(source);
    }

    public static TrackInfoWithIds mergeMissingFields(TrackInfoWithIds original, TrackInfoWithIds addFrom) throws JSONException {
        // Each check asks whether original still holds the default its getter returns for an
        // absent field and, if so, copies the value from addFrom; original is changed in place and
        // returned. A field explicitly set to its default also counts as missing: an original with
        // priority 9 merged with an addFrom at priority 4 ends at priority 4.
        if ("!^!".equals(original.getAlbum())) {
            original.setAlbum(addFrom.getAlbum());
        }
        if (original.getServiceId() == -1) {
            // If addFrom also lacks a service id, -1 is written explicitly, which reads back the
            // same as absent.
            original.setServiceId(addFrom.getServiceId());
        }
        if (original.getImageUrl() == null && addFrom.getImageUrl() != null) {
            original.setImageUrl(addFrom.getImageUrl());
        }
        if (-1 == original.getStartTime()) {
            original.setStartTime(addFrom.getStartTime());
        }
        if (-1 == original.getLastUpdated()) {
            original.setLastUpdated(addFrom.getLastUpdated());
        }
        if (-1 == original.getMediaId()) {
            original.setMediaId(addFrom.getMediaId());
        }
        if (9 == original.getPriority()) {
            original.setPriority(addFrom.getPriority());
        }
        if (3 == original.getConfidence()) {
            original.setConfidence(addFrom.getConfidence());
        }
        if (original.getFileName() == null || original.getFileName().length() == 0) {
            // A null, empty or "!^!" file name from addFrom leaves "f" removed.
            original.setFileName(addFrom.getFileName());
        }
        if (original.getPlaylistSongId() == 0) {
            original.setPlaylistSongId(addFrom.getPlaylistSongId());
        }
        if (-1 == original.getProviderId()) {
            original.setProviderId(addFrom.getProviderId());
        }
        if (original.getSpotifyId() == null || original.getSpotifyId().length() == 0) {
            original.setSpotifyId(addFrom.getSpotifyId());
        }
        if (original.getSearchQuery() == null || original.getSearchQuery().length() == 0) {
            original.setSearchQuery(addFrom.getSearchQuery());
        }
        if (original.getGenre() == null || original.getGenre().length() == 0) {
            original.setGenre(addFrom.getGenre());
        }
        if (original.getTrackNumber() < 0) {
            original.setTrackNumber(addFrom.getTrackNumber());
        }
        if (original.getLastPlayed() == null || original.getLastPlayed() == 0) {
            original.setLastPlayed(addFrom.getLastPlayed());
        }
        if (original.getPopularity() < 0) {
            original.setPopularity(addFrom.getPopularity());
        }
        if (original.getDuration() == 0) {
            // Duration shares "d" with the last-skipped time, so this copies whichever of the two
            // addFrom holds.
            original.setDuration(addFrom.getDuration());
        }
        if (original.getExternalId() == null && addFrom.getExternalId() != null) {
            original.setExternalId(addFrom.getExternalId());
        }
        return original;
    }

    public boolean isSameTrack(TrackInfoWithIds other) throws JSONException {
        boolean mainTrackValid = isValid();
        // The other track's validity is only checked when this track is valid, and a null other
        // makes both matching tests return false.
        boolean otherTrackValid = mainTrackValid && other != null && other.isValid();
        boolean same = mainTrackValid && otherTrackValid && getTitle().equals(other.getTitle()) && getArtist().equals(other.getArtist());
        return same;
    }

    public boolean isSimilarTrack(TrackInfoWithIds other) throws JSONException {
        boolean isSimilar = false;
        boolean mainTrackValid = isValid();
        boolean otherTrackValid = mainTrackValid && other != null && other.isValid();
        if (mainTrackValid && otherTrackValid) {
            // Two tracks count as similar when both title and artist score above 0.75 with
            // StringUtils.similarity, or, failing that, when within each pair one string contains
            // the other, ignoring case. For example, "Song" against "Song (Live)", both by "Band",
            // counts as similar.
            if (StringUtils.similarity(getTitle(), other.getTitle()) > 0.75 && StringUtils.similarity(getArtist(), other.getArtist()) > 0.75) {
                isSimilar = true;
            }
            if (!isSimilar) {
                // Locale.US keeps the lowercasing independent of the device locale, whose rules
                // differ, for example for the Turkish dotted and dotless i.
                String titleLower1 = other.getTitle().toLowerCase(Locale.US);
                String titleLower2 = getTitle().toLowerCase(Locale.US);
                String artistLower1 = getArtist().toLowerCase(Locale.US);
                String artistLower2 = other.getArtist().toLowerCase(Locale.US);
                if (titleLower1.contains(titleLower2) || titleLower2.contains(titleLower1)) {
                    if (artistLower1.contains(artistLower2) || artistLower2.contains(artistLower1)) {
                        isSimilar = true;
                    }
                }
            }
        }
        return isSimilar;
    }

    public String getKey() throws JSONException {
        // Title and artist are already "!^!" when empty, so a track with an empty artist gives
        // "Title!^!!^!".
        return getTitle() + "!^!" + getArtist();
    }

    public long getRawStartTime() throws JSONException {
        return getStartTime();
    }

    public String getDisplayKey() throws JSONException {
        return getKey();
    }

    public void setPlaylistSongId(long activePlaylistSid) throws JSONException {
        put("psid", activePlaylistSid);
    }

    public long getPlaylistSongId() throws JSONException {
        // Here 0 rather than -1 marks an absent value, and that is what mergeMissingFields tests
        // for.
        return has("psid") ? getLong("psid") : 0;
    }

    public void setSynced(boolean val) throws JSONException {
        put("ksis", val);
    }

    public boolean isSynced() throws JSONException {
        return has("ksis") ? getBoolean("ksis") : false;
    }

    public void setSpotifyId(String spotifyId) throws JSONException {
        // An empty id deletes "spotID", so it reads back as null rather than "".
        if (spotifyId != null && spotifyId.length() > 0) {
            put("spotID", spotifyId);
        } else {
            remove("spotID");
        }
    }

    public String getSpotifyId() throws JSONException {
        return has("spotID") ? getString("spotID") : null;
    }

    public void setLastUpdatedCopy(long lastUpdated) throws JSONException {
        setLastUpdated(lastUpdated);
    }

    public int getRank() throws JSONException {
        return getPriority();
    }

    public String getTitleValue() throws JSONException {
        return getTitle();
    }

    public int getConfidenceLevel() throws JSONException {
        return getConfidence();
    }

    public boolean isHighPriority() throws JSONException {
        int rank = getRank();
        // Only the priority values 2, 4 and 5 count as high; setPlayState writes the same key, so
        // these are the play states that count as high.
        return rank == 2 || rank == 4 || rank == 5;
    }

    public void setFileNameSafe(String fileName) throws JSONException {
        setFileName(fileName);
    }

    // The broadcast parsers and MetadataReceiver name the fields below by what they hold.

    public static TrackInfoWithIds merge(TrackInfoWithIds original, TrackInfoWithIds addFrom) throws JSONException {
        return mergeMissingFields(original, addFrom);
    }

    public void apply(TrackScrobbler scrobbler) throws JSONException {
        scrobbler.applyTo(this);
    }

    // The album id is kept as the start time (getRawStartTime reads it back).
    public void setAlbumId(long albumId) throws JSONException {
        setStartTime(albumId);
    }

    public void setPlayState(int playState) throws JSONException {
        setPriority(playState);
    }

    public void setSourceType(int sourceType) throws JSONException {
        setConfidence(sourceType);
    }

    public void setSourceName(String sourceName) throws JSONException {
        // Source name and package name share "q" with the search query, so whichever setter runs
        // last wins.
        setSearchQuery(sourceName);
    }

    public void setPackageName(String packageName) throws JSONException {
        setSearchQuery(packageName);
    }

    public String getPackageName() throws JSONException {
        return getSearchQuery();
    }

    public void setPath(String path) throws JSONException {
        setFileName(path);
    }

    public void setDataPath(String path) throws JSONException {
        setFileName(path);
    }

    public void setTrackId(String trackId) throws JSONException {
        setSpotifyId(trackId);
    }

    // The playback position the player reported, in milliseconds.
    public void setPosition(long position) throws JSONException {
        // "pos" is written only by this method and is kept in the object's JSON text.
        put("pos", position);
    }

    // Score and rating are the provider id: 0-100, 20 per star.
    public int getScore() throws JSONException {
        return getProviderId();
    }

    public void setScore(int score) throws JSONException {
        // Score and rating overwrite each other in "r"; getScore returns -1 when neither has been
        // set.
        setProviderId(score);
    }

    public void setRating(int rating) throws JSONException {
        setProviderId(rating);
    }
}
