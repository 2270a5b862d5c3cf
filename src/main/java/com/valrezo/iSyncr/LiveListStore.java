/*
 * Reads and writes the LiveLists.xml file that holds smart playlist definitions under a device
 * storage root. liveListFile picks the file to write, copyDefaultLists overwrites it with a
 * bundled raw resource, and loadLiveLists parses every playlist element from both roots into
 * SmartPlaylist objects. savePlaylist streams the current file through a SAX PlaylistXmlWriter
 * into a temporary file beside it and copies that back only when the writer reports success. Both
 * load and save do nothing unless ConnectivityCheck.isAllowed accepts the current Wi-Fi state.
 */
package com.valrezo.iSyncr;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.velvetec.ConnectivityCheck;
import app.settings.FileOps;
import app.settings.MediaUtils;
import app.settings.SyncManager;
import app.settings.SyncSettings;
import app.settings.ThemeIds;

public class LiveListStore
{
    /**
     * Starts with the internal root's path and replaces it with the external root's path when an
     * external root exists and is not ignored, so external storage wins when both are usable.
     * Returns null when neither applies.
     */
    private static File liveListFile(com.valrezo.tools.DeviceStates.DeviceState state)
    {
        File listFile = null;
        if (state.hasInternalRoot())
        {
            listFile = new File(state.getInternalRoot() + "/syncr/LiveLists.xml"); //$NON-NLS-1$
        }

        if (state.hasExternalRoot() && (!state.isExternalIgnored()))
        {
            listFile = new File(state.getExternalRoot() + "/syncr/LiveLists.xml"); //$NON-NLS-1$
        }

        return listFile;
    }

    public static void copyDefaultLists(Context context, com.valrezo.tools.DeviceStates.DeviceState state) throws IOException
    {
        // The raw resource is opened first and closed in the outer finally, so it is released
        // whether or not the copy succeeds.
        InputStream input = context.getResources().openRawResource(ThemeIds.themeResId);

        try
        {
            // Get the absolute path to the copied file
            File abs = liveListFile(state);

            // Any existing file is deleted first so the copy starts from an empty file instead of
            // writing over old contents.
            if (abs != null)
            {
                if (com.valrezo.tools.FileUtils.exists(abs))
                {
                    FileOps.deleteFile(abs, true);
                }
            }

            try
            {
                BufferedOutputStream output = new BufferedOutputStream(FileOps.openOutputStream(abs));

                try
                {
                    byte[] buffer = new byte[1024];

                    int length = 0;

                    // Copies in 1024-byte chunks until read returns -1; each write uses the count
                    // actually read, so a short final chunk writes only its real bytes.
                    while ((length = input.read(buffer)) != -1)
                    {
                        output.write(buffer, 0, length);
                    }
                }
                finally
                {
                    output.close();
                }
            }
            catch (Exception e)
            {
                // A failed copy is swallowed here and the partly written file is deleted, so
                // callers see no exception and the target is left absent rather than truncated.
                if (abs != null)
                {
                    FileOps.deleteFile(abs, true);
                }
            }
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Appends and never clears: playlists from the external root's file are added first, then
     * those from the internal root's file, so one name can appear twice if both files define it.
     */
    public static void loadLiveLists(java.util.List<SmartPlaylist> playlists) throws ParserConfigurationException, SAXException, IOException
    {
        if (!ConnectivityCheck.isAllowed(SyncSettings.isWifiConnected()))
        {
            return;
        }

        com.valrezo.tools.DeviceStates.DeviceState devs = SyncManager.getInstance();
        if (devs.hasExternalRoot())
        {
            File storageRootDir = new File(devs.getExternalRoot());
            File storageDir = new File(storageRootDir + "/syncr/LiveLists.xml"); //$NON-NLS-1$

            if (com.valrezo.tools.FileUtils.exists(storageDir))
            {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Parse and I/O errors propagate as the declared exceptions, leaving any playlists
                // already appended from the external file in the list.
                Document doc = db.parse(storageDir);
                doc.getDocumentElement().normalize();

                // getElementsByTagName matches playlist elements at any depth in document order;
                // the node type check passes only elements to SmartPlaylist.
                NodeList nodeLst = doc.getElementsByTagName("playlist"); //$NON-NLS-1$
                int length = nodeLst.getLength();

                for (int i = 0; i < length; ++i)
                {
                    Node playlistNode = nodeLst.item(i);
                    if (playlistNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        SmartPlaylist playlist = new SmartPlaylist(playlistNode);
                        playlists.add(playlist);
                    }
                }

            }
        }

        if (devs.hasInternalRoot())
        {
            File storageRootDir = new File(devs.getInternalRoot());
            File storageDir = new File(storageRootDir + "/syncr/LiveLists.xml"); //$NON-NLS-1$

            if (com.valrezo.tools.FileUtils.exists(storageDir))
            {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(storageDir);
                doc.getDocumentElement().normalize();

                NodeList nodeLst = doc.getElementsByTagName("playlist"); //$NON-NLS-1$
                int length = nodeLst.getLength();

                for (int i = 0; i < length; ++i)
                {
                    Node playlistNode = nodeLst.item(i);
                    if (playlistNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        SmartPlaylist playlist = new SmartPlaylist(playlistNode);
                        playlists.add(playlist);
                    }
                }

            }
        }
    }

    public static void savePlaylist(Context context, SmartPlaylist playlist, boolean redirectToSD) throws ParserConfigurationException, SAXException, IOException
    {
        if (!ConnectivityCheck.isAllowed(SyncSettings.isWifiConnected()))
        {
            return;
        }

        List<SmartPlaylist> lists = new ArrayList<SmartPlaylist>();
        com.valrezo.tools.DeviceStates.DeviceState state = SyncManager.getInstance();
        // Loading runs outside the try below, so a parse failure in an existing list file aborts
        // the save with an exception before anything is written.
        loadLiveLists(lists); // get all of them

        // replace existing one
        for (int ii = 0; ii < lists.size(); ++ii)
        {
            SmartPlaylist p = lists.get(ii);
            // Names compare case-insensitively; only the first match is removed, and the break
            // stops the index walk over a list that just shifted.
            if (p.name.equalsIgnoreCase(playlist.name))
            {
                lists.remove(ii);
                break;
            }
        }

        // Add the current one
        lists.add(playlist);

        File storage = LiveListStore.liveListFile(state);
        File storageTempDir = null;

        // The temp path follows the same root priority as liveListFile, so the temp file sits in
        // the same syncr directory as the file it replaces.
        if (state.hasInternalRoot())
        {
            File storageRootDir = new File(state.getInternalRoot());
            storageTempDir = new File(storageRootDir + "/syncr/LiveLists.tmp.xml"); //$NON-NLS-1$
        }
        if (state.hasExternalRoot() && (!state.isExternalIgnored()))
        {
            File storageRootDir = new File(state.getExternalRoot());
            storageTempDir = new File(storageRootDir + "/syncr/LiveLists.tmp.xml"); //$NON-NLS-1$
        }

        try
        {
            // A stale temp file from an earlier run is removed; the second check lets the write go
            // ahead only if that deletion actually worked.
            if (com.valrezo.tools.FileUtils.exists(storageTempDir))
            {
                FileOps.deleteFile(storageTempDir, true);
            }

            if (!com.valrezo.tools.FileUtils.exists(storageTempDir))
            {
                if (FileOps.ensureXmlFile(storage, "library"))
                {
                    // Save the new playlist
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    // Replace value
                    PlaylistXmlWriter xmlWriter = new PlaylistXmlWriter(storageTempDir, playlist, redirectToSD);
                    SAXParser parser = spf.newSAXParser();
                    if (MediaUtils.isLibraryReady())
                    {
                        parser.parse(com.valrezo.tools.FileUtils.openInput(storage), xmlWriter);
                    }
                    else
                    {
                        parser.parse(storage, xmlWriter);
                    }

                    // The temp file is copied over the real one only when the writer reports
                    // success and the temp file passes ensureXmlFile, so a failed rewrite leaves
                    // the existing list file unchanged.
                    if (xmlWriter.isOk() == true)
                    {
                        if (FileOps.ensureXmlFile(storageTempDir, "library"))
                        {
                            FileOps.copyPath(storageTempDir.getAbsolutePath(), storage.getAbsolutePath());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // delete the temp
            if (storageTempDir != null && com.valrezo.tools.FileUtils.exists(storageTempDir))
            {
                // Runs on success and failure alike, since exceptions from the rewrite are
                // swallowed above. If FileOps cannot delete the temp file, Context.deleteFile is
                // tried with its absolute path.
                if (!FileOps.deleteFile(storageTempDir, true))
                {
                    context.deleteFile(storageTempDir.getAbsolutePath());
                }
            }
        }

    }
}
