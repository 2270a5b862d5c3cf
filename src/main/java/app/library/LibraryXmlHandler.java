package app.library;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import app.settings.FileOps;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;

/**
 * SAX handler that rewrites a library XML file. Elements whose key matches an entry in songs are
 * replaced by that item, and other elements are copied attribute by attribute. Unmatched items are
 * appended at endDocument.
 */
public class LibraryXmlHandler extends XmlHandlerBase {

  private final File libraryFile;

  /**
   * Opens the library file for writing and starts the library document.
   *
   * @param songsToWrite songs to write, keyed by their song key
   */
  public LibraryXmlHandler(Context context, File library, Map<String, LibraryItem> songsToWrite)
      throws IOException {
    songs = songsToWrite;
    libraryFile = library;

    try {
      output = FileOps.openOutputStream(library);
    } catch (FileNotFoundException fe) {
      return;
    }
    serializer = Xml.newSerializer();
    try {
      serializer.setOutput(output, "UTF-8");
      serializer.startDocument(null, Boolean.valueOf(true));
      serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

      serializer.startTag(null, "library");
    } catch (Exception e) {
      valid = false;
      return;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Don't do anything
  }

  @Override
  public void endDocument() {
    try {
      try {
        // Matches are removed in startElement, so only items never seen while parsing remain here.
        // DRM items among them are not written.
        for (LibraryItem li : songs.values()) {
          if (!li.drm) {
            writeSong(li, "song");
          }
        }
      } finally {
        // The nested finally blocks close the library tag and the stream even if writing a song
        // throws.
        try {
          serializer.endTag(null, "library");
          serializer.endDocument();
          serializer.flush();
        } finally {
          output.close();

          // An empty file after closing counts as a failure even when nothing threw.
          valid = LogSink.safeCall(this::fileHasData);
        }
      }
    } catch (Exception e) {
      valid = false;
    }
  }

  private boolean fileHasData() {
    return FileUtils.getFileSize(libraryFile) > 0;
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // Don't do anything
  }

  @Override
  public void error(SAXParseException exception) throws SAXException {
    valid = false;
  }

  @Override
  public void fatalError(SAXParseException exception) throws SAXException {
    valid = false;
  }

  public boolean isValid() {
    return valid;
  }

  @Override
  public void startDocument() {
    // Don't do anything
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    // matched songs are written from our data, all others are copied as they were
    try {
      // Elements without attributes, such as a bare root element, are skipped, so nothing is
      // written for them.
      if (attributes.getLength() != 0) {
        String artist = getAttribute(attributes, "songName");
        String album = getAttribute(attributes, "albumName");
        String artistname = getAttribute(attributes, "artistName");
        String filename = getAttribute(attributes, "filename");
        // The key is built from song, artist, album and filename in this order. It has to match
        // how the keys in songs were built, or no element matches.
        String key = SyncStorage.joinKey(artist, artistname, album, filename);

        if (songs.containsKey(key)) {
          // match, so write out our version and delete from map
          LibraryItem li = songs.get(key);
          writeSong(li, qName);
          // Removing the match keeps endDocument from writing the item a second time.
          songs.remove(key);
        } else {
          serializer.startTag(null, qName);
          try {
            copyAttribute(attributes, "songName");
            copyAttribute(attributes, "artistName");
            copyAttribute(attributes, "albumName");
            copyAttribute(attributes, "rating");
            copyAttribute(attributes, "lastPlayed");
            copyAttribute(attributes, "lastSkipped");
            copyAttribute(attributes, "skipcount");
            copyAttribute(attributes, "playcount");
            copyAttribute(attributes, "isPodcast");
            copyAttribute(attributes, "dateAdded");
            copyAttribute(attributes, "filename");
            copyAttribute(attributes, "identifier");
            copyAttribute(attributes, "bookmark");
            copyAttribute(attributes, "startTime");
            copyAttribute(attributes, "stopTime");
            copyAttribute(attributes, "albumRating");
            copyAttribute(attributes, "volumeAdjustment");
            copyAttribute(attributes, "isGapless");
            copyAttribute(attributes, "releaseDate");
          } catch (Exception e) {
          } finally {
            // A failed attribute copy is ignored, but the end tag is still written so the document
            // stays balanced.
            serializer.endTag(null, qName);
          }
        }
      }
    } catch (Exception e) {
      // we have a crash, so fail
      valid = false;
    }
  }

  /**
   * Writes one item as attributes. Millisecond times are written in seconds, for example 1500000
   * becomes 1500. Optional attributes appear only when positive or true.
   */
  private void writeSong(LibraryItem li, String item)
      throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.startTag(null, item);

    writeString("songName", li.getUrl());
    writeString("artistName", li.getNarrator());
    writeString("albumName", li.getTitle());
    writeNumber("rating", li.sizeBytes);

    writeNumber("lastPlayed", li.lastCheckedAt / 1000);
    writeNumber("lastSkipped", li.lastVerifiedAt / 1000);

    writeNumber("skipcount", li.revision);
    writeNumber("playcount", li.getPlaylistId());

    writeBoolean("isPodcast", li.isDownloaded);

    writeNumber("dateAdded", li.expiresAt / 1000);

    writeString("filename", li.getFileName());

    writeNumber("identifier", li.key);

    if (li.updatedAt > 0) writeNumber("bookmark", li.updatedAt);

    if (li.sequence > 0) writeNumber("startTime", li.sequence);

    if (li.collectionId > 0) writeNumber("stopTime", li.collectionId);

    if (li.playCount > 0) writeNumber("albumRating", li.playCount);

    if (li.bitrate > 0) writeNumber("volumeAdjustment", li.bitrate);

    if (li.isLocked) writeBoolean("isGapless", true);

    if (li.validUntil > 0) writeNumber("releaseDate", li.validUntil / 1000); // milliseconds to seconds
    serializer.endTag(null, item);
  }

  private Map<String, LibraryItem> songs;
  private boolean valid = true;
  private OutputStream output = null;
}
