/*
 * A SAX handler that copies a play-count library document element by element to an output stream
 * and applies the increments for one track. The constructor writes the XML header and opens the
 * library root. startElement rewrites each element that has attributes as a song element, updating
 * the first one whose song, artist and album names match. endDocument adds a new song if none
 * matched, then closes the root and flushes. Any failure clears success, which the caller reads
 * through isSuccessful after parsing. The caller owns and closes the stream.
 */
package playcount;

import android.util.Xml;

import app.velvetec.StringUtils;

import app.mediastore.TrackInfoWithIds;

import app.settings.ErrorLogger;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class PlayCountXmlHandler extends DefaultHandler {

    /**
     * Starts true. Every failure path sets it to false, and nothing sets it back to true.
     */
    private boolean success = true;


    private XmlSerializer serializer;


    /**
     * The three names are stored after StringUtils.processString and compared with each element's
     * raw attribute values.
     */
    private String artistName;
    private String albumName;
    private String songName;
    /**
     * Seconds, because the constructor divides the millisecond time by 1000.
     */
    private Long lastTimestamp;
    int playIncrement;
    int skipIncrement;
    private boolean isVideo;
    /**
     * Set by the first match, so any later duplicate element is copied unchanged.
     */
    private boolean matched;
    private final String packageName;
    /**
     * Holds trackInfo.getPlaylistSongId(), not a count. It is written as the identifier attribute.
     */
    private long playCount;

    /**
     * Writes one empty song element. The package attribute is left out when packageName is null,
     * and isVideo appears only when true.
     */
    private void writeSong(String songName, String artistName, String albumName, String playCount,
                           String lastPlayed, String skipCount, String lastSkipped, boolean isVideo,
                           String uniqueId, String packageName) throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer x = serializer;
        x.startTag(null, "song");
        x.attribute(null, "songName", songName);
        x.attribute(null, "artistName", artistName);
        x.attribute(null, "albumName", albumName);
        x.attribute(null, "playcount", playCount);
        x.attribute(null, "lastPlayed", lastPlayed);
        x.attribute(null, "skipcount", skipCount);
        x.attribute(null, "lastSkipped", lastSkipped);
        if (packageName != null) {
            x.attribute(null, "package", packageName);
        }

        if (isVideo) {
            x.attribute(null, "isVideo", "true");
        }
        x.attribute(null, "identifier", uniqueId);
        x.endTag(null, "song");
    }


    public PlayCountXmlHandler(OutputStream oss, TrackInfoWithIds trackInfo, int playIncrement, int skipIncrement, Long lastTimestamp, boolean isVideo) throws JSONException {
        super();
        songName = StringUtils.processString(trackInfo.getTitleValue());
        String artist = trackInfo.getArtist();
        // The marker "!^!" is replaced by "Unknown". The album line below has its condition
        // reversed but the same effect.
        artistName = StringUtils.processString("!^!".equals(artist) ? "Unknown" : artist);
        String album = trackInfo.getAlbum();
        albumName = StringUtils.processString(!"!^!".equals(album) ? album : "Unknown");

        // Unboxing a null lastTimestamp would throw. For example, 1234567890123 ms becomes
        // 1234567890.
        this.lastTimestamp = lastTimestamp / 1000;
        this.playIncrement = playIncrement;
        this.skipIncrement = skipIncrement;
        this.isVideo = isVideo;
        playCount = trackInfo.getPlaylistSongId();
        packageName = trackInfo.getSearchQuery();

        serializer = Xml.newSerializer();
        try {
            serializer.setOutput(oss, "UTF-8");
            serializer.startDocument(null, Boolean.TRUE);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // The root is opened here and closed only in endDocument. If setup throws, success is
            // false but parsing still runs.
            serializer.startTag(null, "library");
        } catch (Exception e) {
            ErrorLogger.logException(e);
            success = false;
        }
    }

    public boolean isSuccessful() {
        return success;
    }


    @Override
    public void startDocument() {

    }

    /**
     * Text content is dropped, so only attributes survive the copy.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

    }

    @Override
    public void endDocument() {
        try {


            // if we reach the end without a match, we have to handle the increment
            if (!matched) {
                String playCount;
                String lastPlayed;
                // New entries start from the increments. For example, play 1 and skip 0 give
                // playcount "1" with lastPlayed set to the timestamp, and skipcount "0" with
                // lastSkipped "0".
                if (playIncrement > 0) {
                    playCount = String.valueOf(playIncrement);
                    lastPlayed = String.valueOf(lastTimestamp);
                } else {
                    playCount = String.valueOf(0);
                    lastPlayed = String.valueOf(0);
                }
                String skipCount;
                String lastSkipped;
                if (skipIncrement > 0) {
                    skipCount = String.valueOf(skipIncrement);
                    lastSkipped = String.valueOf(lastTimestamp);
                } else {
                    skipCount = String.valueOf(0);
                    lastSkipped = String.valueOf(0);
                }
                // The identifier comes from the playlist song id held in playCount.
                writeSong(songName, artistName, albumName, playCount, lastPlayed, skipCount, lastSkipped, isVideo, String.valueOf(this.playCount), packageName);
            }

            serializer.endTag(null, "library");
            serializer.endDocument();
            serializer.flush();

        } catch (Exception e) {
            ErrorLogger.logException(e);
            success = false;
        }
    }

    /**
     * Recoverable and fatal parse errors both clear success. Neither method rethrows.
     */
    @Override
    public void error(SAXParseException e) {
        success = false;
    }

    @Override
    public void fatalError(SAXParseException e) {
        success = false;
    }

    /**
     * End tags are not copied. writeSong closes each song itself, and the root is closed in
     * endDocument.
     */
    @Override
    public void endElement(String namespaceURI,
                           String simpleName,
                           String qualifiedName) throws SAXException {

    }

    @Override
    public void startElement(String namespaceURI,
                             String simpleName,
                             String qualifiedName,
                             Attributes attrs) {

        try {
            // Elements without attributes are skipped, including an attribute-less input root,
            // because the constructor already opened one. Any element that has attributes is
            // written as a song, whatever its tag name.
            if (attrs.getLength() == 0) {
                return;
            }


            String newSongName = attrs.getValue("songName");
            String newArtistName = attrs.getValue("artistName");
            String newAlbumName = attrs.getValue("albumName");
            String searchQuery = attrs.getValue("package"); // might be there might not
            String playCount;
            String lastPlayed;
            String skipCount;
            String lastSkipped;
            // is this the song being updated?
            if (!matched && (songName.equals(attrs.getValue("songName"))
                    && artistName.equals(attrs.getValue("artistName"))
                    && albumName.equals(attrs.getValue("albumName")))) {
                matched = true;

                // The matched song takes the current track's package value, replacing the stored
                // one.
                searchQuery = this.packageName;

                if (playIncrement > 0) {
                    // A missing or non-numeric playcount makes parseInt throw, which clears
                    // success. For example, a stored "4" plus 1 gives "5".
                    int newPlayCount = Integer.parseInt(attrs.getValue("playcount")) + playIncrement;
                    playCount = String.valueOf(newPlayCount);
                    lastPlayed = String.valueOf(lastTimestamp);
                } else {
                    playCount = attrs.getValue("playcount");
                    lastPlayed = attrs.getValue("lastPlayed");
                }

                if (skipIncrement > 0) {
                    int newSkipCount = Integer.parseInt(attrs.getValue("skipcount")) + skipIncrement;
                    skipCount = String.valueOf(newSkipCount);
                    lastSkipped = String.valueOf(lastTimestamp);
                } else {
                    skipCount = attrs.getValue("skipcount");
                    lastSkipped = attrs.getValue("lastSkipped");
                }

                String x = attrs.getValue("identifier");
                // A missing identifier, or one equal to "0", is replaced by the playlist song id.
                if (x == null || x.equals("0")) {
                    x = String.valueOf(this.playCount);
                }

                // The video flag comes from the track being logged, not from the stored element.
                writeSong(newSongName, newArtistName, newAlbumName, playCount, lastPlayed, skipCount, lastSkipped, isVideo, x, searchQuery);
            } else {
                // if this is a video, add the video attribute
                boolean isVideoSong = attrs.getValue("isVideo") != null;
                String uniqueId = "0";

                // A missing identifier is written as "0".
                String oid = attrs.getValue("identifier");
                if (oid != null && !oid.equals("0")) {
                    uniqueId = oid;
                }


                writeSong(newSongName, newArtistName, newAlbumName, attrs.getValue("playcount"), attrs.getValue("lastPlayed"), attrs.getValue("skipcount"), attrs.getValue("lastSkipped"), isVideoSong, uniqueId, searchQuery);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            success = false;
        }
    }
}
