/*
 * Saves a track's playback position into a bookmarks XML file and mirrors it to a sync folder on
 * device storage. saveBookmark refreshes the track from the song database, picks the sync copy's
 * location with findBookmarkFile and hands both to mergeBookmark. mergeBookmark streams the
 * app-private bmf.xml through a BookmarkMerger into a temporary file. It renames that file over
 * the original only when the merge succeeded, then copies the result to the sync location. Errors
 * go to ErrorLogger rather than being thrown to callers.
 */
package app.settings;

import android.content.Context;

import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.DeviceStates.DeviceState;

import app.mediastore.TrackInfoWithIds;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class BookmarkStore extends DefaultHandler 
{
	private static File calcBFF(File base)
	{
		// Builds <base>/syncr/bmf.xml; for a base of /storage/emulated/0 that is
		// /storage/emulated/0/syncr/bmf.xml.
		File foo = new File(BookmarkStore.syncDir(base) + "/bmf.xml");
		return foo;
	}	
	
	private static 	File syncDir(File base)
	{			
		File foo = new File(base + "/syncr");
		return foo;
	}

	private static void deleteStaleFile(Context ctx, File bookmarkFile, File baseFile)
	{
		try
		{	
			// When the sync copy is absent the private copy is deleted, so the merge starts from a
			// fresh file rather than the old private one.
			if(!FileUtils.exists(baseFile))
				ctx.deleteFile(bookmarkFile.getName());
		}
		catch(Exception ex)
		{
			ErrorLogger.logException(ex);
		}
	}
	
	private static void mergeBookmark(Context ctx, File baseFile, TrackInfoWithIds songData, Long pos) throws IOException
	{
		File bookmarkFile = new File(ctx.getFilesDir() + "/bmf.xml");
		String bfn = bookmarkFile.toString();
		// The temporary file sits beside the original, so .../bmf.xml becomes .../bmf.xmltmp.
		String newbfn = bfn + "tmp";
		
		File newbookmarkFile = new File(newbfn);		
		try
		{
			if(FileUtils.exists(newbookmarkFile))
				ctx.deleteFile(newbookmarkFile.getAbsolutePath());
		}
		catch(Exception ex)
		{
			ErrorLogger.logException(ex);
		}
		
		deleteStaleFile(ctx, bookmarkFile, baseFile);

		// Stops the save when ensureXmlFile reports false for the private file.
		if(!FileOps.ensureXmlFile(bookmarkFile, "playlists"))
			return;
			        
	    try
	    {
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
		    
		    if(FileUtils.exists(newbookmarkFile))
		    	FileOps.deleteFile(newbookmarkFile, true);
			
		    newbookmarkFile.createNewFile();
		    OutputStream outStream = null;
		    BookmarkMerger bm;
		    try
		    {
		    	outStream = FileOps.openOutputStream(newbookmarkFile);
		    	bm = new BookmarkMerger(outStream, songData, pos);

		    	SAXParser sp = spf.newSAXParser();
		    		    	
		    	if(MediaUtils.isLibraryReady())
		    		sp.parse(FileUtils.openInputStream(bookmarkFile), bm);
		    	else
		    		sp.parse(bookmarkFile, bm);
		    }
		    finally 
		    {
			    // The output is closed before the size wait and the rename so all written bytes
			    // reach the temporary file.
			    if(outStream != null)
			    {
			    	outStream.close();			    			    	
			    }
			    
			    // wait until the merged file has content
			   LogSink.waitUntil(()-> FileUtils.getFileSize(newbookmarkFile) > 0);

		    }
			
		    // if something went wrong with the packing and unpacking
		    if(!bm.isSuccess())
		    	return;			     
		    
		    if(!FileOps.ensureXmlFile(newbookmarkFile, "playlists"))
		    {
		    	return;			    	
		    }

		    // replace the bookmark file with the merged one
		    boolean success = newbookmarkFile.renameTo(bookmarkFile);
	    	// On a failed rename the method returns before the copy step, so the sync copy is not
	    	// updated.
	    	if(!success)
	    	{
		    	return;
	    	}

	    	// copy the bookmark file to the sync folder
    		baseFile.getParentFile().mkdirs();                        		
    		boolean output = FileOps.copyPath(bookmarkFile.getAbsolutePath(), baseFile.getAbsolutePath());
    		{
        		if(output)
        		{
        			FileOps.notifyFileChanged(baseFile);
        		}            		
    		}
		}
	    catch(Exception ex)
		{
			ErrorLogger.logException(ex);
		}            			    
	}
	
	public static void saveBookmark(Context ctx, TrackInfoWithIds songData, Long pos)
	{
		try
		{
			TrackInfoWithIds newSongData;

			try(SongDatabase2 db = new SongDatabase2())
			{
				newSongData = db.refreshSong(songData);
			}
			// Falls back to the caller's track data when refreshSong returns null.
			if(null == newSongData)
				newSongData = songData;

			File bookmarkFile = findBookmarkFile();
			mergeBookmark(ctx, bookmarkFile, newSongData, pos);
		}
		catch(Exception ex)
		{
			ErrorLogger.logException(ex);
		}
		
	}
	
	public static File findBookmarkFile()
	{
        File bmf = null;
        DeviceState sm = SyncManager.getInstance();                        
        int pLocation = app.settings.SyncSettings.getPlaybackLocation();
        // Playback location 1 prefers internal storage and 2 prefers the SD card; otherwise, or
        // when the preferred storage is missing, the SD card wins over internal. For example,
        // location 1 on a device with only an SD card takes the third branch. With neither storage
        // present the result is null.
        if(pLocation == 1 && sm.hasInternalStorage())
            bmf = BookmarkStore.calcBFF(new File(sm.getInternalPath()));
        else if(pLocation == 2 && sm.hasSdCardStorage())
            bmf = BookmarkStore.calcBFF(new File(sm.getSdCardPath())); 
        else if(sm.hasSdCardStorage())
            bmf = BookmarkStore.calcBFF(new File(sm.getSdCardPath()));       
        else if(sm.hasInternalStorage())
            bmf = BookmarkStore.calcBFF(new File(sm.getInternalPath()));            
        return bmf;
	}

}
