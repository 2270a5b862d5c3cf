/*
 * SAX handler that turns each element carrying attributes into a MediaEntry and puts it in the
 * caller's map under the entry's key, so a later element with the same key replaces an earlier
 * one. Parse errors only clear the valid flag and do not stop the collecting. Text content and
 * closing tags are ignored.
 */
package com.valrezo.mediaWidget;

import media.MediaEntry;

import app.velvetec.StringUtils;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class TrackXmlHandler extends DefaultHandler {

	private Map<String, MediaEntry> tracks;
	/**
	 * Starts true and is cleared by any recoverable or fatal parse error.
	 */
	private boolean valid = true;

	public TrackXmlHandler(Map<String, MediaEntry> tracks) {
		super();
		this.tracks = tracks;
	}

	/**
	 * Only an integer equal to 1 gives true: "1" is true, while "2", "yes" or a missing attribute
	 * give false.
	 */
	private boolean getBooleanAttr(Attributes at, String attr) {
		String value = at.getValue(attr);
		if (value != null) {
			try {
				int status = Integer.parseInt(value);
				if (status == 1)
					return true;
				else
					return false;
			} catch (Exception ex) {
			}
		}
		return false;
	}

	/**
	 * Missing or unparsable values give 0, which stays 0 after the scaling by 1000 below.
	 */
	private long getLongAttr(Attributes at, String attr) {
		String value = at.getValue(attr);
		if (value != null)
			try {
				return Long.parseLong(value);
			} catch (Exception e) {
			}
		return 0;
	}

	/**
	 * Present values pass through StringUtils.decode; a missing attribute becomes the empty
	 * string.
	 */
	private String getStringAttr(Attributes at, String attr) {
		String value = at.getValue(attr);
		if (value != null) {
			return StringUtils.decode(value);
		}
		return "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// do nothing
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// do nothing
	}

	@Override
	public void error(SAXParseException e) {
		this.valid = false;
	}

	@Override
	public void fatalError(SAXParseException e) {
		this.valid = false;
	}

	@Override
	public void startDocument() {
		// do nothing
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			// Elements without attributes produce no entry.
			if (attributes.getLength() != 0) {
				MediaEntry t = new MediaEntry();
				t.title = getStringAttr(attributes, "songName");
				t.album = getStringAttr(attributes, "albumName");
				t.artist = getStringAttr(attributes, "artistName");
				t.rating = getLongAttr(attributes, "rating");
				
				// Catch any exception on these so we at least get title,
				// album, artist and rating
				try {
					t.skipCount = getLongAttr(attributes, "skipcount");
					t.playCount = getLongAttr(attributes, "playcount");
					// These timestamps are scaled by 1000, so an attribute of 120 is stored as
					// 120000.
					t.lastPlayed = getLongAttr(attributes, "lastPlayed") * 1000;
					t.lastSkipped = getLongAttr(attributes, "lastSkipped") * 1000;
					t.fileName = getStringAttr(attributes, "filename");
					t.isPodcast = getBooleanAttr(attributes, "isPodcast");
					t.dateAdded = getLongAttr(attributes, "dateAdded") * 1000;
					t.identifier = getLongAttr(attributes, "identifier");

					t.bookmark = getLongAttr(attributes, "bookmark");
					t.startTime = getLongAttr(attributes, "startTime");
					t.stopTime = getLongAttr(attributes, "stopTime");
					t.bookmarkSecs = getLongAttr(attributes, "bookmark");
					t.volumeAdjustment = getLongAttr(attributes, "volumeAdjustment");
					t.isGapless = getBooleanAttr(attributes, "isGapless");
					t.releaseDate = getLongAttr(attributes, "releaseDate") * 1000;
				} catch (Exception e) {
				}

				// The key is taken from the filled entry; if getKey or put throws, the outer catch
				// drops this element silently.
				String xmlKey = t.getKey();
				tracks.put(xmlKey, t);
			}
		} catch (Exception e) {
		}
	}

}
