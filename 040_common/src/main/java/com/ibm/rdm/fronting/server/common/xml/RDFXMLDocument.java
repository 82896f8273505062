package com.ibm.rdm.fronting.server.common.xml;

import com.ibm.rdm.fronting.server.common.xml.constants.RDF;

import java.io.InputStream;
import java.net.URI;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base for documents read from RDF/XML: parses the stream once and offers the text lookups the
 * document classes share.
 */
public class RDFXMLDocument {

	private final XMLParser parser;

	/**
	 * Input that is not well-formed XML throws IllegalArgumentException.
	 */
	public RDFXMLDocument(InputStream xml) {
		// The whole stream is parsed once, here; later lookups only read the parsed document.
		parser = new XMLParser(xml);
	}

	protected XMLParser getXMLParser() {
		return parser;
	}

	/**
	 * The subject the document describes: the rdf:about of the first element, in document order,
	 * that carries one; null when none does.
	 */
	public URI getAboutURI() {
		// The "*" wildcards include the root element, so its rdf:about is checked first.
		NodeList elements = parser.getDocument().getElementsByTagNameNS("*", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < elements.getLength(); i++) {
			String about = parser.getAttribute((Element) elements.item(i), RDF.NAMESPACE_URI, RDF.ATTR_ABOUT);
			if (about != null) {
				// An rdf:about value that is not a valid URI makes URI.create throw
				// IllegalArgumentException.
				return URI.create(about);
			}
		}
		return null;
	}

	/**
	 * The text of the first matching element in the document, or null when there is none.
	 */
	protected String getDefaultElementString(String namespace, String localName) {
		// An element that exists but holds no text gives "" rather than null.
		return parser.getElementCharacterData(parser.getElementByName(namespace, localName));
	}

	/**
	 * The text of the first matching child of the given element, or null when the element is null
	 * or has no such child.
	 */
	protected String getDefaultSubElementString(Element element, String namespace, String localName) {
		return parser.getElementCharacterData(parser.getSubElementByName(element, namespace, localName));
	}
}
