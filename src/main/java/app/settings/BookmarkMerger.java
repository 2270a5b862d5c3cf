/*
 * Rewrites a bookmarks XML document while a SAX parser reads the old one, setting a new playback
 * position for one track. The constructor opens the output document and its bookmarks root, so it
 * must run before parsing. startElement copies each stored bookmark and swaps in the new position
 * for the first entry matching the track. endDocument appends the track if nothing matched, closes
 * the root and flushes. Any parse error or write failure clears the shared success flag, which the
 * caller reads through isSuccess once parsing ends.
 */
package app.settings;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import app.mediastore.TrackInfoWithIds;
import app.velvetec.StringUtils;

public class BookmarkMerger extends DefaultHandler
{
	private String songName;
	private String artistName;
	private String albumName;
	private String identifier;
	/**
	 * New position for the track, written in place of a matching entry's stored value or appended
	 * at the end.
	 */
	private Long bookmark;
	private XmlSerializer serializer;
	private boolean success;
	/**
	 * Set once the first matching entry is rewritten, so later duplicates keep their stored
	 * positions and endDocument does not append a second copy.
	 */
	private boolean replaced;

    public BookmarkMerger(OutputStream outStream, TrackInfoWithIds songData, Long bookmark) throws Exception
	{
		replaced = false;
		success = true;

		identifier = String.valueOf(songData.getPlaylistSongId());
		this.bookmark = bookmark;
		this.songName =  StringUtils.sanitize(songData.getTitleValue());
		// An artist equal to the "!^!" marker is stored as "Unknown", and the album gets the same
		// substitution, so these fields compare against entries written the same way.
		this.artistName =  StringUtils.sanitize((("!^!".equals(songData.getArtist())) ? "Unknown" : songData.getArtist()));
		this.albumName =  StringUtils.sanitize((("!^!".equals(songData.getAlbum())) ? "Unknown" : songData.getAlbum()));

		
	    serializer = Xml.newSerializer();
	    try
	    {
		    serializer.setOutput(outStream, "UTF-8");
		    serializer.startDocument(null, Boolean.valueOf(true));
		    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			
			serializer.startTag(null, "bookmarks");
		}
		catch(Exception ex)
		{
			success = false;
			// The flag is cleared before rethrowing so the caller gets the exception instead of a
			// merger with no open root.
			throw ex;
		}
    }

    public boolean isSuccess()
    {
    	return success;
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException
    {
    			    			    	
    }
    
    public void endDocument() 
    {
    	try
    	{
    		// the song was not in the existing file, so append it
    		if(!replaced)
    		{
    			writeBookmark(songName, artistName, albumName, identifier, bookmark);
    		}
    		serializer.endTag(null, "bookmarks");
    		serializer.endDocument();		    		
		    serializer.flush();
    	}
    	catch(Exception ex)
    	{
    		success = false;
    	}
    }

    private void writeBookmark(String songName, String artistName, String albumName, String identifier, Long bookmark) throws IllegalArgumentException, IllegalStateException, IOException
    {
        serializer.startTag(null, "bookmark");
        serializer.attribute(null, "songName", songName);
        serializer.attribute(null, "artistName", artistName);
        serializer.attribute(null, "albumName", albumName);
        serializer.attribute(null, "identifier", identifier);
        serializer.attribute(null, "bookmark", bookmark.toString());
        
        serializer.endTag(null, "bookmark");
    }
    
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
       
    }

    public void error(SAXParseException exception)
    {
    	success = false;
    }

    public void fatalError(SAXParseException exception)
    {
        success = false;
    } 

    public void startDocument()
    {
    }
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {		        
    	try
    	{
			// Elements without attributes, such as the bookmarks root, are not copied; every
			// element that has attributes is treated as a bookmark.
			if(atts.getLength() == 0)
				return;
				
			String sn = atts.getValue("songName");
			String an = atts.getValue("artistName");
			String aln = atts.getValue("albumName");
			String ids = atts.getValue("identifier");
			// Entries without an identifier are compared and rewritten with "0".
			if(ids == null)
				ids = "0";
			
			if(!replaced && songName.equals(atts.getValue("songName")) && artistName.equals(atts.getValue("artistName")) && albumName.equals(atts.getValue("albumName")) && identifier.equals(ids))
		    {
				replaced = true;
		        writeBookmark(sn, an, aln, ids, bookmark);
			}
			else
			{
				// A missing or non-numeric stored position throws here, which drops that entry
				// from the output and clears success.
				Long saveBookmark = Long.parseLong(atts.getValue("bookmark"));
				writeBookmark(sn, an, aln, ids, saveBookmark);
   			}
    	}
    	catch(Exception ex)
    	{
    		success = false;
    	}
    }
}
