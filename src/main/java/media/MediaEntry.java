package media;

/**
 * One song of the desktop library as its XML lists it (title, artist, album, file name, rating,
 * play and skip counts and dates, bookmark, ...), used to match MediaStore tracks and to fill the
 * song database. Dates are in milliseconds.
 */
public class MediaEntry {
    public String title;
    public String artist;
    public String album;
    public String fileName;
    public long rating;
    public long identifier;
    public long playCount;
    public long skipCount;
    public long lastPlayed;
    public long lastSkipped;
    public long dateAdded;
    public long releaseDate;
    public long duration;
    public long bookmark;
    public long bookmarkSecs;
    public long startTime;
    public long stopTime;
    public long volumeAdjustment;
    public long albumRating;
    public boolean isPodcast;
    public boolean isGapless;

    /**
     * The key songs are matched by: title, artist, album and bare file name, exactly as given.
     * Callers normalise the tags the same way on both sides (trimmed, "unknown" when empty).
     */
    public static String buildKey(String title, String artist, String album, String fileName) {
        return title + "\u0000" + artist + "\u0000" + album + "\u0000" + fileName;
    }

    public String getKey() {
        return buildKey(title, artist, album, fileName);
    }
}
