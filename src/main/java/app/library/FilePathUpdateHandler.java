/*
 * Streams the parsed file list back out: startDocument opens outFile and the serializer,
 * startElement copies the root and each file element that is still present, endElement appends
 * unlisted files before closing the root, and endDocument flushes and closes. The pending set is
 * the shared state: it starts as every track file's relative path and loses each path once it is
 * written, so whatever remains when the root ends is new. The whole parse must finish before
 * hasChanges is read.
 */
package app.library;

import android.util.Xml;

import com.valrezo.tools.FileEntry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import app.settings.FileOps;

/**
 * SAX handler that rewrites the sync folder's file list (syncr/files.xml) into outFile while it is
 * parsed. The list holds one file element per track file, its path relative to the music folder.
 * Listed files that are gone are dropped, and files of the folder not yet listed are added before
 * the root element closes. hasChanges tells whether the written list differs from the one read.
 */
public class FilePathUpdateHandler extends DefaultHandler
{
    private final String rootTag;
    private final String musicPath;
    private final File outFile;
    /**
     * Relative paths of the folder's files not yet written; LinkedHashSet keeps track-list order
     * for the appended entries and collapses duplicates.
     */
    private final Set<String> pending = new LinkedHashSet<>();
    private OutputStream output;
    private XmlSerializer serializer;
    /**
     * Nesting level of the current element: 1 is the root and 2 its children; deeper elements are
     * not copied.
     */
    private int depth = 0;
    private boolean changed = false;

    public FilePathUpdateHandler(String folder, File musicFolder, File outFile, ArrayList<FileEntry> trackFiles)
    {
        rootTag = folder;
        musicPath = musicFolder.getAbsolutePath();
        this.outFile = outFile;
        for (FileEntry entry : trackFiles)
        {
            pending.add(relativePath(entry.file));
        }
    }

    private String relativePath(File f)
    {
        String path = f.getAbsolutePath();
        // Only paths under the music folder become relative, e.g. with /sdcard/Music,
        // /sdcard/Music/a/b.mp3 becomes a/b.mp3 while /sdcard/Other/c.mp3 stays absolute; the
        // separator keeps /sdcard/Music2 from matching.
        if (path.startsWith(musicPath + File.separator))
            return path.substring(musicPath.length() + 1);
        return path;
    }

    public boolean hasChanges()
    {
        return changed;
    }

    @Override
    public void startDocument() throws SAXException
    {
        try
        {
            output = FileOps.openOutputStream(outFile);
            serializer = Xml.newSerializer();
            serializer.setOutput(output, "UTF-8");
            serializer.startDocument(null, Boolean.TRUE);
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        depth++;
        try
        {
            if (depth == 1)
            {
                // Whatever the input root is called, the output root is written under the rootTag
                // name.
                serializer.startTag(null, rootTag);
            }
            else if (depth == 2 && "file".equals(qName))
            {
                // A missing path attribute, or a path already written once (remove succeeds only
                // the first time), takes the else branch, so that element is dropped and counted
                // as a change.
                String path = attributes.getValue("path");
                // A listed file is kept only while the folder still holds it.
                if (path != null && pending.remove(path))
                    writeFile(path);
                else
                    changed = true;
            }
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        try
        {
            if (depth == 1)
            {
                // Iterates over a copy of pending; each path left here is in the folder but not in
                // the list, so it is written and marks a change.
                for (String path : new ArrayList<>(pending))
                {
                    writeFile(path);
                    changed = true;
                }
                pending.clear();
                serializer.endTag(null, rootTag);
            }
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
        // Decremented after the depth test, so the root's own end tag is still seen at depth 1.
        depth--;
    }

    @Override
    public void endDocument() throws SAXException
    {
        try
        {
            serializer.endDocument();
            // Flushed before the stream is closed so that everything the serializer buffered
            // reaches the file.
            serializer.flush();
            output.close();
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    private void writeFile(String path) throws IOException
    {
        serializer.startTag(null, "file");
        serializer.attribute(null, "path", path);
        serializer.endTag(null, "file");
    }
}
