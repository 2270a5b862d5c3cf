/*
 * SAX handler that records only whether the parser reported an error or a fatal error; its content
 * callbacks do nothing, and warnings leave the result unchanged. valid starts true and is never
 * reset, so one instance serves one parse.
 */
package app.velvetec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlErrorTracker
		extends DefaultHandler
{
	private boolean valid = true;

	public boolean isValid()
	{
		return valid;
	}

	@Override
	public void fatalError(SAXParseException e)
	{
		valid = false;
	}

	@Override
	public void error(SAXParseException e)
	{
		valid = false;
	}

	@Override
	public void startDocument()
	{
	}

	@Override
	public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException
	{
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException
	{
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException
	{
	}
}
