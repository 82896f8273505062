package com.ibm.rdm.fronting.server.services.migration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers shared by the parsers of Jazz Requirements Server documents. Elements and
 * attributes are matched by local name, so the parsers do not depend on the prefixes a document
 * uses.
 */
class JRSXml {

	static final String ATOM_NS = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$

	private JRSXml() {
	}

	/** Parses the text namespace-aware; external entities are read as empty. */
	static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS("*", …) and for non-null local
		// names.
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// External DTDs and entities are never fetched; each reads as empty input.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader("")); //$NON-NLS-1$
			}
		});
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	/** All descendant elements of node with the given local name, in document order. */
	static List<Element> descendants(Node node, String localName) {
		List<Element> result = new ArrayList<Element>();
		// Only a Document or an Element may be passed; any other node throws ClassCastException.
		// Copying into a list detaches the result from the live NodeList.
		NodeList all = node instanceof Document ? ((Document) node).getElementsByTagNameNS("*", localName) //$NON-NLS-1$
				: ((Element) node).getElementsByTagNameNS("*", localName); //$NON-NLS-1$
		for (int i = 0; i < all.getLength(); i++) {
			result.add((Element) all.item(i));
		}
		return result;
	}

	/** The direct child elements of element with the given local name. */
	static List<Element> children(Element element, String localName) {
		List<Element> result = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(localName(child))) {
				result.add((Element) child);
			}
		}
		return result;
	}

	/** The first direct child element with the local name, or null. */
	static Element child(Element element, String localName) {
		List<Element> children = children(element, localName);
		return children.isEmpty() ? null : children.get(0);
	}

	/** The trimmed text of the first direct child with the local name, or null. */
	static String childText(Element element, String localName) {
		Element child = child(element, localName);
		return child == null ? null : child.getTextContent().trim();
	}

	static String localName(Node node) {
		// getLocalName is null for nodes built without namespace support; then the whole node
		// name, including any prefix, is used.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/** The value of the attribute with the local name, whatever its namespace; null if absent. */
	static String attribute(Element element, String localName) {
		// When attributes in different namespaces share the local name, the first in the map wins.
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			if (localName.equals(localName(attr))) {
				return attr.getValue();
			}
		}
		return null;
	}

	/**
	 * The value an element stands for: the resource or link it names (rdf:resource, href or
	 * resource attribute), else its trimmed text; null when empty.
	 */
	static String value(Element element) {
		// The order is resource, then href, then text. An empty resource or href attribute yields
		// null without falling back to the next source.
		String value = attribute(element, "resource"); //$NON-NLS-1$
		if (value == null) {
			value = attribute(element, "href"); //$NON-NLS-1$
		}
		if (value == null) {
			value = element.getTextContent().trim();
		}
		return value == null || value.length() == 0 ? null : value;
	}

	/** The markup of the element's children (its content), without the element itself. */
	static String innerXml(Element element) throws TransformerException {
		StringBuilder sb = new StringBuilder();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				StringWriter out = new StringWriter();
				transformer.transform(new DOMSource(child), new StreamResult(out));
				sb.append(out.toString());
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	/** The last path segment of a link, URL-decoded; null for null. */
	static String lastSegment(String url) {
		if (url == null) {
			return null;
		}
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		while (path.endsWith("/")) { //$NON-NLS-1$
			path = path.substring(0, path.length() - 1);
		}
		String segment = path.substring(path.lastIndexOf('/') + 1);
		try {
			return java.net.URLDecoder.decode(segment, "UTF-8"); //$NON-NLS-1$
		} catch (java.io.UnsupportedEncodingException e) {
			return segment;
		}
	}
}
