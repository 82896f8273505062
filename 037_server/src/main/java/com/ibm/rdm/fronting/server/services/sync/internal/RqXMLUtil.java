package com.ibm.rdm.fronting.server.services.sync.internal;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses one XML document and answers XPath queries on it with the string values of the nodes
 * found.
 */
public class RqXMLUtil {

	private static Log logger = LogFactory.getLog(RqXMLUtil.class);

	/** Resolves every external entity to empty content so parsing never loads outside resources. */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			// Every DTD or external entity reference resolves to empty text. The parser therefore
			// never opens a file or URL named by a SYSTEM id, and such an entity adds no content
			// to the document.
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Stays null only when the one-argument constructor could not parse. Both query methods test
	 * for that and return an empty result instead of throwing.
	 */
	private Document doc = null;
	private final XPath xpath;

	/**
	 * Parses the namespace aware document; a document that does not parse is logged and leaves
	 * every query without a result.
	 */
	public RqXMLUtil(String xmlData) {
		try {
			doc = parse(xmlData, true);
		} catch (Exception e) {
			// Only the message is logged, without the stack trace. The object is still built and
			// every query answers empty.
			logger.error("Unable to parse XML data: " + e.getLocalizedMessage());
		}
		// This is outside the try, so xpath is set even when parsing failed.
		xpath = XPathFactory.newInstance().newXPath();
	}

	/**
	 * Parses the document, with or without namespace processing; a document that does not parse
	 * throws.
	 */
	public RqXMLUtil(String xmlData, boolean namespaceAware) throws IOException, XPathExpressionException {
		try {
			doc = parse(xmlData, namespaceAware);
		} catch (ParserConfigurationException e) {
			// Configuration and SAX failures are wrapped so callers handle a single IOException
			// type.
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		xpath = XPathFactory.newInstance().newXPath();
	}

	private static Document parse(String xmlData, boolean namespaceAware) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(namespaceAware);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		return builder.parse(new InputSource(new StringReader(xmlData)));
	}

	public Document getXMLDocument() {
		return doc;
	}

	/**
	 * Returns the trimmed value of the first node the query finds, or "" when it finds none.
	 */
	public String getNodeString(String query) {
		if (doc == null) {
			return "";
		}
		try {
			// The query is compiled on every call, and an invalid one is logged and answers "".
			// NODE gives the first match in document order. An element's value is null, so the
			// query must select a text() or attribute node, e.g. "//name/text()" rather than
			// "//name".
			Node node = (Node) xpath.compile(query).evaluate(doc, XPathConstants.NODE);
			if (node != null && node.getNodeValue() != null) {
				return node.getNodeValue().trim();
			}
		} catch (XPathExpressionException e) {
			logger.error("Invalid XPath query " + query + ": " + e.getLocalizedMessage());
		}
		return "";
	}

	/**
	 * Returns the trimmed values of all nodes the query finds, in document order; nodes without a
	 * value (elements) are skipped.
	 */
	public List<String> getNodeStrings(String query) {
		List<String> nodeStrings = new ArrayList<String>();
		if (doc == null) {
			return nodeStrings;
		}
		try {
			// Element nodes in the set have a null value and are left out, so the list can be
			// shorter than the node set.
			NodeList nodes = (NodeList) xpath.compile(query).evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				String value = nodes.item(i).getNodeValue();
				if (value != null) {
					nodeStrings.add(value.trim());
				}
			}
		} catch (XPathExpressionException e) {
			logger.error("Invalid XPath query " + query + ": " + e.getLocalizedMessage());
		}
		return nodeStrings;
	}
}
