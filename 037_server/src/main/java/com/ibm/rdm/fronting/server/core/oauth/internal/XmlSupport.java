package com.ibm.rdm.fronting.server.core.oauth.internal;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML documents for the extractors of this package.
 */
public class XmlSupport {

	private XmlSupport() {
	}

	/**
	 * Parses a namespace aware document.
	 * 
	 * @param systemId the URI the document was read from; it becomes the document's base URI, so
	 *            relative references in it resolve against it
	 */
	public static Document parse(InputStream stream, String systemId) throws IOException, SAXException,
			ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Secure processing makes the parser apply its processing limits, such as those on entity
		// expansion.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// External general and parameter entities and external DTDs are not loaded. Parsing
		// therefore reads nothing beyond the stream itself.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		InputSource source = new InputSource(stream);
		source.setSystemId(systemId);
		return factory.newDocumentBuilder().parse(source);
	}
}
