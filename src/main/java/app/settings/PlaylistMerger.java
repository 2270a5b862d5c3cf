/*
 * Rewrites a playlists XML document while a SAX parser reads the old one, replacing one playlist
 * with a given song list. The constructor opens the output and its playlists root, so it must run
 * before parsing. startElement and endElement copy every other playlist and its songs, while the
 * shared inTargetPlaylist flag suppresses output inside the playlist whose name matches.
 * endDocument then writes that playlist afresh from the songs list, closes the root and flushes.
 * Parse errors and write failures clear the success flag read through isSuccess.
 */
package app.settings;

import android.util.Xml;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import app.mediastore.TrackInfoWithIds;
import app.velvetec.StringUtils;

import com.valrezo.tools.Logger;

public class PlaylistMerger extends DefaultHandler
{
	private String playlistName;
	/**
	 * Written as an oldName attribute on the rebuilt playlist only when non-null and non-empty;
	 * unlike playlistName it is not sanitized.
	 */
	private String oldPlaylistName;
	private List<TrackInfoWithIds> songs;
	private XmlSerializer serializer;
	private boolean skipped;
	/**
	 * True between the start and end tags of the playlist being replaced, so nothing inside it is
	 * copied.
	 */
	private boolean inTargetPlaylist;
	private boolean success;
	
    // placeholder key bytes
    static byte[] encodedBytesA = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] encodedBytesB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public PlaylistMerger(OutputStream outStream, String playlistName, String oldPlaylistName, List<TrackInfoWithIds> songs) throws Exception
	{
		skipped = false;
		inTargetPlaylist = false;
		success = true;
		
		this.playlistName = StringUtils.sanitize(playlistName);
		this.oldPlaylistName = oldPlaylistName;
		this.songs = songs;
		
	    serializer = Xml.newSerializer();
	    try
	    {
		    serializer.setOutput(outStream, "UTF-8");
		    serializer.startDocument(null, Boolean.valueOf(true));
		    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			
			serializer.startTag(null, "playlists");
		}
		catch(Exception ex)
		{
			success = false;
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
			// The rebuilt playlist is written after all copied playlists, whether or not the old
			// document contained it.
			serializer.startTag(null, "playlist");
		    
			serializer.attribute(null, "name", playlistName);
			
			if((oldPlaylistName != null) && (!oldPlaylistName.equals("")) )
				serializer.attribute(null, "oldName", oldPlaylistName);
			
			for(TrackInfoWithIds songData : songs)
			{
				String songName =  StringUtils.sanitize(songData.getTitleValue());
				String artistName =  StringUtils.sanitize((("!^!".equals(songData.getArtist())) ? "Unknown" : songData.getArtist()));
				String albumName =  StringUtils.sanitize((("!^!".equals(songData.getAlbum())) ? "Unknown" : songData.getAlbum()));
				
		        serializer.startTag(null, "song");
		        serializer.attribute(null, "songName", songName);
		        serializer.attribute(null, "artistName", artistName);
		        serializer.attribute(null, "albumName", albumName);
		        serializer.attribute(null, "identifier", String.valueOf(songData.getPlaylistSongId()));
		        // Only the last path component is stored, so /music/rock/track.mp3 gives the
		        // filename track.mp3.
		        String path = songData.getFileName();
		        File f = new File(path); 
		        serializer.attribute(null, "filename", StringUtils.sanitize(f.getName()));
		        	        
		        serializer.endTag(null, "song");
			}

			serializer.endTag(null, "playlist");
    		serializer.endTag(null, "playlists");
    		
    		serializer.endDocument();
		    
		    serializer.flush();
    	}
    	catch(Exception ex)
    	{
    		success = false;
    	}
    }

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if(localName.equals("playlist"))	   
        {
        	// The target playlist had no start tag written, so only copied playlists get a closing
        	// tag; resetting the flag lets later playlists be copied.
        	if(!inTargetPlaylist)
        	{
    			try
				{
    				serializer.endTag(null, "playlist");
				}
    			catch (Exception e) 
    			{
    				Logger.logError(e);
				}
        	}
        	inTargetPlaylist = false;
       }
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
			// Attribute-less elements, such as the playlists root, are not copied.
			if(atts.getLength() == 0)
				return;
				
			if(localName.equals("playlist"))
			{        			
				// Stored names are compared to the sanitized new name; a playlist with no name
				// attribute throws here and clears success.
				if(((String)atts.getValue("name")).equals(playlistName))
				{
					inTargetPlaylist = true;
				}
	            
	            if(!inTargetPlaylist)
    			{
	            	serializer.startTag(null, localName);
	            	// Only the name attribute of a copied playlist is kept; any oldName is
	            	// dropped.
	            	serializer.attribute(null, "name", (String)atts.getValue("name"));
				}	            
	        }
			else
			{
			    if(!inTargetPlaylist)
				{	
					// Elements other than playlist and song are not copied.
					if(localName.equals("song"))
					{
				        serializer.startTag(null, localName);
				        serializer.attribute(null, "songName", (String)atts.getValue("songName"));
				        serializer.attribute(null, "artistName", (String)atts.getValue("artistName"));
				        serializer.attribute(null, "albumName", (String)atts.getValue("albumName"));
				        serializer.attribute(null, "filename", (String)atts.getValue("filename"));

				        serializer.attribute(null, "identifier", (String)atts.getValue("identifier"));			        

				        serializer.endTag(null, localName);
					}			
				}
			}
    	}
    	catch(Exception ex)
    	{
    		success = false;
    	}
    }
}
