/*
 * Rewrites a playlists XML document as a SAX handler while an existing document is parsed. The
 * constructor opens the target file and writes the opening "lists" root. startElement then copies
 * each playlist and its rule elements, dropping the first playlist whose name matches the edited
 * one. endDocument closes any open playlist, appends the edited playlist unless told to skip it,
 * and closes the root before shutting the stream. Calls must run in that order: constructor, parse
 * events, endDocument. Any serializer or parse failure clears ok, which isOk reports.
 */
package com.valrezo.iSyncr;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;

import app.settings.FileOps;

public class PlaylistXmlWriter extends DefaultHandler {

    private OutputStream output = null;
    private XmlSerializer serializer;
    private SmartPlaylist playlist;
    /**
     * Rule elements are copied only while this is true; it turns false inside the dropped
     * playlist.
     */
    private boolean copyRules = true;
    /**
     * Set once the first matching playlist has been seen, so later playlists with the same name
     * are copied.
     */
    private boolean targetFound = false;
    private boolean ok = true;
    /**
     * True while a copied playlist start tag is written but not yet closed. endElement does
     * nothing, so that tag is closed when the next playlist starts or at document end.
     */
    private boolean playlistOpen = false;
    private boolean skipPlaylist;

    private File file;

    public PlaylistXmlWriter(File f, SmartPlaylist p, boolean skip) {
        playlist = p;
        skipPlaylist = skip;
        try {
            // If the file cannot be created, the constructor returns with no stream or serializer
            // set up.
            f.createNewFile();
        } catch (IOException e) {
            return;
        }

        file = f;
        output = null;
        try {
            output = FileOps.openOutputStream(f);
            serializer = Xml.newSerializer();
            try {
                serializer.setOutput(output, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                // The root opened here is closed only in endDocument.
                serializer.startTag(null, "lists");
            } catch (Exception e) {
                ok = false;
            }
        } catch (Exception ex) {
        }
    }

    public boolean isOk() {
        return ok;
    }

    /**
     * Character data is ignored; only attributes are carried over, so any text inside elements is
     * not copied.
     */
    public void characters(char ac[], int i, int j) throws SAXException {
    }

    public void endDocument() {
        try {
            if (playlistOpen)
                serializer.endTag(null, "playlist");
            // the edited playlist is written last, replacing the copy skipped while parsing
            if (!skipPlaylist) {
                // The edited playlist always goes after all copied ones, with its current settings
                // and rules.
                serializer.startTag(null, "playlist");
                serializer.attribute(null, "name", playlist.name);
                serializer.attribute(null, "limit", playlist.limit + "");
                serializer.attribute(null, "limitby", playlist.limitBy);
                serializer.attribute(null, "sortby", playlist.sortBy);
                serializer.attribute(null, "ascending", (playlist.ascending) ? "true" : "false");

                for (RuleRow row : playlist.rules) {
                    serializer.startTag(null, "rule");
                    serializer.attribute(null, "required", (row.required) ? "true" : "false");
                    serializer.attribute(null, "field", row.field);
                    serializer.attribute(null, "operation", row.operation);
                    serializer.attribute(null, "value", row.value);
                    serializer.endTag(null, "rule");
                }
                serializer.endTag(null, "playlist");
            }

            serializer.endTag(null, "lists");
            serializer.endDocument();
            serializer.flush();
            // LogSink.waitFor receives a condition that holds once the file on disk reports a
            // length above zero.
            LogSink.waitFor(new LogSink.Condition() {

                public boolean
                isMet() {
                    return FileUtils.length(file) > 0L;
                }
            });
        } catch (Exception e) {
            ok = false;
        } finally {
            // The stream is closed in the finally block, so a failed write still releases it.
            if (output != null)
                try {
                    output.close();
                } catch (IOException unused) {
                }
        }
    }

    /**
     * Rule tags are closed as soon as they are written, and playlist tags through playlistOpen, so
     * nothing is needed here.
     */
    public void endElement(String s, String s1, String s2) throws SAXException {
    }

    public void error(SAXParseException e) {
        ok = false;
    }

    public void fatalError(SAXParseException e) {
        ok = false;
    }

    public void startDocument() {
    }

    public void startElement(String s, String s1, String s2, Attributes attributes) throws SAXException {
        try {
            // An element with no attributes writes nothing, so a bare "lists" root in the input is
            // not written a second time.
            if (attributes.getLength() != 0) {
                if (s1.equals("playlist")) {
                    String s3 = attributes.getValue("name");
                    // the first playlist with the edited name is dropped together with its rules
                    if (targetFound || !s3.equalsIgnoreCase(playlist.name)) {
                        copyRules = true;

                        // The previous copied playlist is closed before the next opens, since no
                        // end event closes it.
                        if (playlistOpen)
                            serializer.endTag(null, s1);

                        serializer.startTag(null, s1);
                        String s4 = attributes.getValue("limit");
                        String s5 = attributes.getValue("limitby");
                        String s6 = attributes.getValue("sortby");
                        String s7 = attributes.getValue("ascending");

                        serializer.attribute(null, "name", s3);
                        serializer.attribute(null, "limit", s4);
                        serializer.attribute(null, "limitby", s5);
                        serializer.attribute(null, "sortby", s6);
                        serializer.attribute(null, "ascending", s7);
                        playlistOpen = true;
                    } else {
                        targetFound = true;
                        copyRules = false;
                    }
                } else if (copyRules) {
                    // Any other element that has attributes is written under its own tag with just
                    // these four rule attributes.
                    serializer.startTag(null, s1);
                    serializer.attribute(null, "required", attributes.getValue("required"));
                    serializer.attribute(null, "field", attributes.getValue("field"));
                    serializer.attribute(null, "operation", attributes.getValue("operation"));
                    serializer.attribute(null, "value", attributes.getValue("value"));
                    serializer.endTag(null, s1);
                }
            }
        } catch (Exception e) {
            ok = false;
        }
    }


}
