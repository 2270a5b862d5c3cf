/*
 * Gives rewriting handlers attribute writers over one shared serializer; each helper writes to the
 * element most recently started, so calls must come after startTag and before that element's first
 * child or text.
 */
package app.library;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * SAX handler that writes a rewritten document through an XmlSerializer, with helpers for
 * attributes. Subclasses open the serializer and start the document.
 */
public class XmlHandlerBase extends DefaultHandler {
    /**
     * Null until a subclass sets it; copyAttribute, writeNumber and writeBoolean dereference it,
     * so they must not run before then.
     */
    protected XmlSerializer serializer;

    /** The attribute's value, or null when the element does not have it. */
    protected String getAttribute(Attributes attributes, String name) {
        return attributes.getValue(name);
    }

    /** Copies the attribute to the current output element when the input element has it. */
    protected void copyAttribute(Attributes attributes, String name) throws IOException {
        String value = attributes.getValue(name);
        if (value != null) {
            serializer.attribute(null, name, value);
        }
    }

    /** A null value writes no attribute. */
    protected void writeString(String name, String value) throws IOException {
        if (value != null) {
            serializer.attribute(null, name, value);
        }
    }

    protected void writeNumber(String name, long value) throws IOException {
        // Decimal text, e.g. -5 is written as "-5".
        serializer.attribute(null, name, String.valueOf(value));
    }

    /** Written as "1" or "0", the form the ratings readers parse (TrackXmlHandler.getBooleanAttr). */
    protected void writeBoolean(String name, boolean value) throws IOException {
        serializer.attribute(null, name, value ? "1" : "0");
    }
}
