/*
 * SAX handler that copies each attributed element of a ratings document into a new one through
 * XmlSerializer. It sets the new rating on the first element matching the given song, or appends a
 * "song" element at the end if none matched. The constructor opens the output and the "library"
 * root, so the output is only complete once parsing reaches endDocument. isValid reports whether
 * any step failed.
 */
package com.valrezo.mediaWidget;

import android.util.Xml;

import app.velvetec.StringUtils;

import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

// Handler for the SAX Events
public class SongRatingWriter extends DefaultHandler {
    private XmlSerializer serializer;
    private String songName;
    private String artistName;
    private String albumName;
    private long identifier = 0L;
    /**
     * Set once the target song has been matched or appended; the match check uses it so that a
     * later duplicate entry keeps its old rating.
     */
    private boolean written = false;
    private boolean valid = true;

    private int rating = -1;

    public boolean isValid() {
        return valid;
    }

    /**
     * "!^!" as artist or album becomes "Unknown". The rating is cast to int and then divided by
     * 20, so 100 becomes 5 and 99 becomes 4. A serializer failure marks the writer invalid and is
     * rethrown.
     */
    public SongRatingWriter(OutputStream output, String songName, String artistName, String albumName, long rating, long identifier) throws Exception {
        this.songName = StringUtils.normalize(songName);
        this.artistName = StringUtils.normalize(("!^!".equals(artistName)) ? "Unknown" : artistName);
        this.albumName = StringUtils.normalize(("!^!".equals(albumName)) ? "Unknown" : albumName);
        this.rating = (int) rating / 20;
        this.identifier = identifier;
        serializer = Xml.newSerializer();
        try {
            serializer.setOutput(output, "UTF-8");
            serializer.startDocument(null, Boolean.TRUE);
            serializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "library");
        } catch (Exception e) {
            valid = false;
            throw e;
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attr) throws SAXException {
        try {
            // Elements without attributes, such as the input's own "library" root, are dropped
            // because the constructor already opened a root.
            if (attr.getLength() == 0) {
                return;
            }

            String curSongName = attr.getValue("songName");
            String curArtistName = attr.getValue("artistName");
            String curAlbumName = attr.getValue("albumName");
            // A missing or non-numeric rating makes parseInt throw, which marks the output invalid
            // instead of stopping the parse.
            int tempRating = Integer.parseInt(attr.getValue("rating"));
            // A match needs equal song and album names, while the artist may be contained either
            // way. Stored "Band" therefore matches "Band feat. X" and vice versa, but a null
            // stored artist throws and invalidates the output.
            if (!written &&
                    songName.equals(curSongName) &&
                    albumName.equals(curAlbumName) && (artistName.contains(curArtistName) || attr.getValue("artistName").contains(artistName))) {
                tempRating = rating;
                written = true;
            }
            serializer.startTag(null, qualifiedName);
            serializer.attribute(null, "songName", curSongName);
            serializer.attribute(null, "artistName", curArtistName);
            serializer.attribute(null, "albumName", curAlbumName);
            serializer.attribute(null, "rating", String.valueOf(tempRating));
            // The stored identifier is copied only when present; matched entries keep their old
            // identifier rather than taking the new one.
            if (attr.getValue("identifier") != null) {
                serializer.attribute(null, "identifier", String.valueOf(attr.getValue("identifier")));
            }
            serializer.endTag(null, qualifiedName);
        } catch (Exception e) {
            valid = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
        try {
            // If no element matched, the song is appended with the given rating and identifier
            // before the root is closed.
            if (!written) {
                serializer.startTag(null, "song");
                serializer.attribute(null, "songName", songName);
                serializer.attribute(null, "artistName", artistName);
                serializer.attribute(null, "albumName", albumName);
                serializer.attribute(null, "rating", String.valueOf(rating));
                serializer.attribute(null, "identifier", String.valueOf(identifier));
                serializer.endTag(null, "song");
            }

            serializer.endTag(null, "library");
            serializer.flush();
            serializer.endDocument();
        } catch (Exception e) {
            valid = false;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
    }

    /**
     * Parse errors are recorded instead of rethrown, so the caller must check isValid before
     * trusting the output.
     */
    @Override
    public void error(SAXParseException e) {
        valid = false;
    }

    @Override
    public void fatalError(SAXParseException e) {
        valid = false;
    }
}
