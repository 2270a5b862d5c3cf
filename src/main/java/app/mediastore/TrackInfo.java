/*
 * Keeps track metadata as a JSON object under short keys, with typed setters and getters on top.
 * Absent fields read back as fixed defaults rather than errors: -1 for most numbers, null for most
 * strings, "!^!" for album and artist, 9 for priority and 3 for confidence. Times pass through
 * toMillis both on write and on read.
 */
package app.mediastore;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackInfo extends JSONObject {
    public TrackInfo() {
        super();
    }

    public TrackInfo(String source) throws JSONException {
        super(source);
    }

    public void setStartTime(long startTime) throws JSONException {
        put("j", startTime);
    }

    public long getStartTime() throws JSONException {
        return has("j") ? getLong("j") : -1;
    }

    public void setAlbum(String album) throws JSONException {
        // A null album leaves any stored album in place.
        if (album != null) {
            put("h", album);
        }
    }

    public String getAlbum() throws JSONException {
        // A missing album and an empty one both read back as "!^!".
        return has("h") ? orDefault(getString("h")) : "!^!";
    }

    public void setArtist(String artist) throws JSONException {
        if (artist != null) {
            put("a", artist);
        }
    }

    public String getArtist() throws JSONException {
        return orDefault(has("a") ? getString("a") : "");
    }

    public void setExternalId(String externalId) throws JSONException {
        // JSONObject.put with null removes the key, so getExternalId then returns null again.
        put("x", externalId);
    }

    public String getExternalId() throws JSONException {
        return has("x") ? getString("x") : null;
    }

    public void setGenre(String genre) throws JSONException {
        // An empty genre deletes the key instead of storing "", so getGenre returns null in both
        // cases.
        if (genre != null && genre.length() > 0) {
            put("t", genre);
        } else {
            remove("t");
        }
    }

    public String getGenre() throws JSONException {
        return has("t") ? getString("t") : null;
    }

    public void setLastPlayed(Long lastPlayed) throws JSONException {
        // The value is stored normalized, and reading applies toMillis again, which leaves a value
        // already in milliseconds unchanged: 1,700,000,000,000 stays as it is.
        lastPlayed = toMillisOrZero(lastPlayed);
        remove("l");
        put("l", lastPlayed);
    }

    public Long getLastPlayed() throws JSONException {
        return toMillisOrZero(has("l") ? getLong("l") : 0);
    }

    public void setDuration(Long duration) throws JSONException {
        duration = toMillisOrZero(duration);
        remove("d");
        put("d", duration);
    }

    public long getDuration() throws JSONException {
        return toMillisOrZero(has("d") ? getLong("d") : 0);
    }

    // "d" holds the time the track was last skipped; MusicDataProvider reads it back as the
    // skipped date. The track length is the media id ("c").
    public void setLastSkipped(Long lastSkipped) throws JSONException {
        // "d" is shared with setDuration, so whichever of the two is called last decides what
        // getDuration returns.
        setDuration(lastSkipped);
    }

    public void setMediaId(long mediaId) throws JSONException {
        put("c", mediaId);
    }

    public Long getMediaId() throws JSONException {
        return has("c") ? getLong("c") : -1L;
    }

    public void setSearchQuery(String searchQuery) throws JSONException {
        put("q", searchQuery);
    }

    public String getSearchQuery() throws JSONException {
        return has("q") ? getString("q") : null;
    }

    public void setTrackNumber(Integer trackNumber) throws JSONException {
        remove("p");
        // A null track number removes "p", because put with null removes the key, and
        // getTrackNumber then returns -1.
        put("p", trackNumber);
    }

    public Integer getTrackNumber() throws JSONException {
        return has("p") ? getInt("p") : -1;
    }

    public void setLastUpdated(long lastUpdated) throws JSONException {
        put("e", lastUpdated);
    }

    public long getLastUpdated() throws JSONException {
        return has("e") ? getLong("e") : -1;
    }

    public void setProviderId(Integer providerId) throws JSONException {
        remove("r");
        put("r", providerId);
    }

    public Integer getProviderId() throws JSONException {
        return has("r") ? getInt("r") : -1;
    }

    public void setPopularity(Integer popularity) throws JSONException {
        remove("z");
        put("z", popularity);
    }

    public Integer getPopularity() throws JSONException {
        return has("z") ? getInt("z") : -1;
    }

    public void setServiceId(long serviceId) throws JSONException {
        put("k", serviceId);
    }

    public long getServiceId() throws JSONException {
        return has("k") ? getLong("k") : -1;
    }

    public void setImageUrl(String imageUrl) throws JSONException {
        put("m", imageUrl);
    }

    public String getImageUrl() throws JSONException {
        return has("m") ? getString("m") : null;
    }

    public void setTitle(String title) throws JSONException {
        put("s", orDefault(title));
    }

    public String getTitle() throws JSONException {
        // Unlike the other getters, this one does not check has first, so a track with no "s" key
        // throws JSONException here; an empty stored title reads as "!^!".
        return orDefault(getString("s"));
    }

    public void setFileName(String fileName) throws JSONException {
        // "!^!" is refused as a file name, so the sentinel is never stored as a path.
        if (fileName != null && fileName.length() > 0 && !fileName.equals("!^!")) {
            put("f", fileName);
        } else {
            remove("f");
        }
    }

    public String getFileName() throws JSONException {
        return has("f") ? getString("f") : null;
    }

    public void setPriority(int priority) throws JSONException {
        put("n", priority);
    }

    public int getPriority() throws JSONException {
        return has("n") ? getInt("n") : 9;
    }

    public void setConfidence(int confidence) throws JSONException {
        put("o", confidence);
    }

    public int getConfidence() throws JSONException {
        return has("o") ? getInt("o") : 3;
    }

    // "!^!" stands in for a missing or empty value
    public static String orDefault(String s) {
        return (s == null || s.length() == 0) ? "!^!" : s;
    }

    // Small values are scaled up from seconds, very large ones scaled down by 1000
    public static long toMillis(long l) {
        // Negative inputs clamp to 0. Worked values: 1,700,000,000 (below 2e9) becomes
        // 1,700,000,000,000; 1,700,000,000,000 is left unchanged; 1,700,000,000,000,000,000 (above
        // 2e15) becomes 1,700,000,000,000,000. The multiplication cannot overflow because it only
        // runs on values below 2e9.
        l = Math.max(l, 0);
        l = l < 2000000000 ? l * 1000 : l;
        l = l > 2000000000000000L ? l / 1000 : l;
        return l;
    }

    public static long toMillisOrZero(Long l) {
        return toMillis(l == null ? 0 : l);
    }

    public boolean isValid() throws JSONException {
        // getTitle and getArtist already turn null and empty into "!^!", so a track is valid
        // exactly when neither its title nor its artist is the sentinel; a missing title throws
        // from getTitle instead of returning false.
        boolean valid = (getTitle() != null && getTitle().length() > 0 && !"!^!".equals(getTitle()));
        if (valid) {
            valid = (getArtist() != null && getArtist().length() > 0 && !"!^!".equals(getArtist()));
            return valid;
        }
        return valid;
    }
}
