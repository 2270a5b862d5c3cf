/*
 * Rewrites the playlists XML file pta.xml after refreshing each track from SongDatabase2. The
 * target file lives in a syncr folder on internal storage, or on external storage when internal
 * storage is missing or read-only. The merge works on a copy in the app's files directory: a SAX
 * parse of that copy drives PlaylistMerger, which streams its output into a temporary file. That
 * file replaces the copy only on success, and the copy is then copied to the target. Exceptions
 * are caught and dropped, so callers get no result.
 */
package app.settings;

import android.content.Context;

import com.valrezo.tools.DeviceStates;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;

import app.mediastore.TrackInfoWithIds;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class PlaylistXmlSync extends DefaultHandler
{
	/**
	 * Example: with internal storage read-only and external storage at /ext, the result is
	 * /ext/syncr/pta.xml; with neither usable it is null.
	 */
	public static File getPlaylistFile()
	{
		DeviceStates.DeviceState s = SyncManager.getInstance();
		if (!s.hasInternalStorage() || s.isInternalReadOnly())
		{
			if (s.hasExternalStorage())
			{
				return getPtaFile(new File(s.getExternalPath()));
			}
			return null;
		}
		return getPtaFile(new File(s.getInternalPath()));
	}

	private static File getPtaFile(File basePath)
	{
		return new File(getSyncrDir(basePath) + "/pta.xml");
	}

	private static File getSyncrDir(File basePath)
	{
		return new File(basePath + "/syncr");
	}

	/**
	 * Runs before the merge so that, when the target pta.xml is absent, the old local copy is
	 * removed rather than merged; any error here is ignored.
	 */
	private static void deleteStaleCopy(Context context, File localPtaFile, File targetPtaFile)
	{
		try
		{
			if (!FileUtils.exists(targetPtaFile))
				context.deleteFile(localPtaFile.getName());
		} catch (Exception e)
		{
		}
	}

	private static void rewritePlaylists(Context context, File targetPtaFile, String sourceList, String destList, List<TrackInfoWithIds> items) throws IOException
	{
		OutputStream outputStream = null;
		File localPtaFile = new File(context.getFilesDir() + "/pta.xml");
		// The temp name is the local path with "tmp" appended, for example .../files/pta.xmltmp,
		// so it sits in the same directory as the file it will replace.
		String localTempPlaylistFileRaw = localPtaFile.toString() + "tmp";
		File localTempPlaylistFile = new File(localTempPlaylistFileRaw);
		try
		{
			if (FileUtils.exists(localTempPlaylistFile))
				context.deleteFile(localTempPlaylistFile.getAbsolutePath());
		} catch (Exception err)
		{
		}
		deleteStaleCopy(context, localPtaFile, targetPtaFile);

		if (FileOps.ensureXmlFile(localPtaFile, "playlists"))
		{
			try
			{
				//read in from existing XML file
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				parserFactory.setNamespaceAware(true);
				PlaylistMerger playlistmerger;

				if (FileUtils.exists(localTempPlaylistFile))
				{
					FileOps.deleteFile(localTempPlaylistFile, true);
				}
				localTempPlaylistFile.createNewFile();
				try
				{
					outputStream = FileOps.openOutputStream(localTempPlaylistFile);
					playlistmerger = new PlaylistMerger(outputStream, sourceList, destList, items);
					SAXParser parser = parserFactory.newSAXParser();
					// With storage access in use, the copy is read through
					// FileUtils.openInputStream; otherwise SAX parses the File directly.
					if (MediaUtils.isLibraryReady())
						parser.parse(FileUtils.openInputStream(localPtaFile), playlistmerger);
					else
						parser.parse(localPtaFile, playlistmerger);
				} finally
				{
					if (outputStream != null)
						outputStream.close();
					// Runs after the stream is closed, so the length it checks covers everything
					// the merger wrote.
					LogSink.check(() -> FileUtils.length(localTempPlaylistFile) > 0L);
				}
				// The local copy is replaced only when the merger reports success and the temp
				// file passes ensureXmlFile for the playlists root. The target is written only
				// after a successful rename and is notified only after a good copy.
				if (playlistmerger.isSuccess() && FileOps.ensureXmlFile(localTempPlaylistFile, "playlists"))
				{
					if (localTempPlaylistFile.renameTo(localPtaFile))
					{
						File lastPathId = targetPtaFile;
						lastPathId.getParentFile().mkdirs();
						boolean copyGood = FileOps.copyPathAndScan(localPtaFile.getAbsolutePath(), lastPathId.getAbsolutePath(), false);
						if (copyGood)
						{
							FileOps.notifyFileChanged(targetPtaFile);
						}
					}
				}
			} catch (Exception e)
			{
			}
		}
	}

	public static void updatePlaylists(Context c, String sourceList, String destList, List<TrackInfoWithIds> trackInfoWithIdses)
	{
		try
		{
			List<TrackInfoWithIds> newItems = new ArrayList<>(trackInfoWithIdses.size());
			// Each track is refreshed from SongDatabase2, keeping the original entry when refresh
			// returns null, and the original's file, which the refreshed entry does not carry;
			// try-with-resources closes the database.
			try (SongDatabase2 db = new SongDatabase2())
			{
				for (TrackInfoWithIds tr : trackInfoWithIdses)
				{
					TrackInfoWithIds newTrackInfoWithIds;
					newTrackInfoWithIds = db.refreshSong(tr);
					if (newTrackInfoWithIds != null)
					{
						newTrackInfoWithIds.setFileNameSafe(tr.getFileName());
						tr = newTrackInfoWithIds;
					}
					newItems.add(tr);
				}
			}

			SyncManager.getInstance();
			File playlistFile = getPlaylistFile();
			rewritePlaylists(c, playlistFile, sourceList, destList, newItems);
		} catch (Exception err)
		{
		}
	}
}
