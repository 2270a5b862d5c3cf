/*
 * Holds a parsed XML file as a DOM and reads or writes single-valued elements by tag name. Reads
 * search the whole tree and return the element's text. Writes change the tree and rewrite the file
 * only when an element is new or its text changes. The file is written back with a settings root
 * holding each top-level element with its own text only.
 */
package app.library;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import com.valrezo.tools.FileUtils;

import app.settings.FileOps;
import app.settings.MediaUtils;

public class XmlSettings {
	File file;
	Document document;

	/**
	 * Parses through the FileUtils stream when MediaUtils.isLibraryReady() is true, otherwise from
	 * the File directly; parse errors reach the caller.
	 */
	public XmlSettings(File file) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		if (MediaUtils.isLibraryReady())
			document = b.parse(FileUtils.openInputStream(file));
		else
			document = b.parse(file);
		this.file = file;
	}

	/**
	 * Returns the last direct text child's value, or null for a null node or one with no text; for
	 * <ID>4</ID> it gives "4".
	 */
	private String getNodeText(Node node) {
		String result = null;
		if (node != null) {
			NodeList nl = node.getChildNodes();
			for (int j = 0; j < nl.getLength(); j++) {
				Node currentDetailNode = nl.item(j);
				if (currentDetailNode.getNodeType() == Node.TEXT_NODE) {
					result = currentDetailNode.getNodeValue();
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the first direct text child, or appends a new text node when there is none; a null
	 * node is ignored.
	 */
	private void setNodeText(Node node, String value) throws Exception {
		if (node != null) {
			NodeList nl = node.getChildNodes();
			for (int j = 0; j < nl.getLength(); j++) {
				Node currentDetailNode = nl.item(j);
				if (currentDetailNode.getNodeType() == Node.TEXT_NODE) {
					currentDetailNode.setNodeValue(value);
					return;
				}
			}
			Text s = document.createTextNode(value);
			if (s != null) {
				node.appendChild(s);
			}
		}
	}

	/**
	 * Writes element nodes only, as a start tag, their text and an end tag; whitespace text and
	 * other node types are skipped.
	 */
	private void writeNode(XmlSerializer serializer, Node node) throws IllegalArgumentException, IllegalStateException, IOException {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			serializer.startTag(null, node.getNodeName());
			String text = getNodeText(node);
			if (text != null) {
				serializer.text(text);
			}
			serializer.endTag(null, node.getNodeName());
		}
	}

	/**
	 * A tag found more than once anywhere in the document throws; an absent tag or an element with
	 * no text yields default_.
	 */
	public String getValue(String name, String default_) throws Exception {
		NodeList nl = document.getElementsByTagName(name);
		if (nl.getLength() > 1) {
			throw new Exception("Bad xml format");
		}
		String result = default_;
		if (nl.getLength() != 0) {
			Node node = nl.item(0);
			if (node != null) {
				String text = getNodeText(node);
				if (text != null)
					result = text;
			}
		}
		return result;
	}

	public void setValue(android.content.Context app, String name, String value) throws Exception {
		NodeList nl = document.getElementsByTagName(name);
		if (nl.getLength() > 1) {
			throw new Exception("Bad xml format");
		}
		if (nl.getLength() == 0) {
			Element node = document.createElement(name);
			if (node != null) {
				setNodeText(node, value);
				// New elements go under the document's first child, the same node save writes out.
				document.getFirstChild().appendChild(node);
				save(app);
			}
		} else {
			Node node = nl.item(0);
			if (node != null) {
				String text = getNodeText(node);
				// Skipping the save for an unchanged value avoids rewriting the file.
				if (text == null || !text.equals(value)) {
					setNodeText(node, value);
					save(app);
				}
			}
		}
	}

	/**
	 * The root is always written as settings, whatever the parsed root was called.
	 */
	public void save(android.content.Context app) throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer serializer = Xml.newSerializer();
		OutputStream os = FileOps.openOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(os);
		serializer.setOutput(osw);
		try {
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "settings");

			NodeList nl = document.getFirstChild().getChildNodes();
			for (int j = 0; j < nl.getLength(); j++) {
				Node n = nl.item(j);
				writeNode(serializer, n);
			}

			serializer.endTag("", "settings");
		} finally {
			serializer.endDocument();
			osw.close();
			os.close();
		}
	}
}
