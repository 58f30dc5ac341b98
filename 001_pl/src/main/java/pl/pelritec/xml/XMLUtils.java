/*
 * Tells whether a stream parses as XML without requesting any external entity. isXML gets a SAX
 * reader from getXMLReader and attaches one EntityDetectingHandler for content, DTD, entity and
 * error events. It then parses the whole stream and asks the handler whether any entity resolution
 * was requested.
 */
package pl.pelritec.xml;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;


public final class XMLUtils {

	private XMLUtils() {
	}
	
	private static final Logger logger = LoggerFactory
			.getLogger(XMLUtils.class);

	/**
	 * Gives the same answer as isXML and consumes the stream in the same parse.
	 */
	public static Boolean canSignAsXML( InputStream is ) throws IOException {
		return isXML(is);
	}
	@Deprecated
	public static Boolean isXML(InputStream is) throws IOException {

		XMLReader parser = getXMLReader();
		try {

			EntityDetectingHandler handler = new EntityDetectingHandler();
			parser.setContentHandler(handler);
			parser.setDTDHandler(handler);
			parser.setEntityResolver(handler);
			parser.setErrorHandler(handler);

			parser.parse(new InputSource(is));

			// Any resolveEntity call, such as one for an external DTD, turns an otherwise
			// well-formed document into false.
			if (handler.isEntityResolved())
				return false;
			else
				return true;

		} catch (SAXException e) {
			logger.debug("", e);
			return false;
		} catch (CharConversionException e) {
			logger.debug("", e);
			return false;
		}

	}

	public static XMLReader getXMLReader() {
		XMLReader parser = null;
		try {
			parser = XMLReaderFactory.createXMLReader();
		} catch (Exception e) {
			logger.debug("", e);
		}
		// This runs even when the default reader was created, so the second reader replaces the
		// first when both succeed; the exception is thrown only if both attempts fail.
		try {
			parser = XMLReaderFactory
					.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
		} catch (Exception e) {
			logger.debug("", e);
		}
		if (parser == null)
			throw new RuntimeException(
					"Can't create XMLReader. No SAX driver found.");

		return parser;
	}
	
	static class EntityDetectingHandler extends DefaultHandler {

		private boolean entityResolved = false;

		public boolean isEntityResolved() {
			return entityResolved;
		} 

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws SAXException, IOException {

			entityResolved = true;
			// Returns empty content so that parsing goes on without reading the referenced entity.
			return new InputSource(IOUtils.toInputStream("")); 
		} 

	} 

}
