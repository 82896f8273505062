package com.ibm.rdm.repository.client.query;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the Atom feeds of the repository: each entry element is one result entry. The entry's
 * content names the resource, either by its src attribute or by an rdf:Description, whose
 * properties are read as by the XQuery parser.
 */
public class JRSResultsParser extends XQueryResultsParser {

	/**
	 * DocumentBuilder is not thread safe; the pool hands each caller its own builder and reuses it
	 * after reset.
	 */
	private static final ConcurrentLinkedQueue<DocumentBuilder> BUILDERS = new ConcurrentLinkedQueue<DocumentBuilder>();

	/**
	 * A namespace aware builder from the pool; give it back with returnDocumentBuilder. Null when
	 * the platform's parser cannot be configured so.
	 */
	public static DocumentBuilder getDocumentBuilder() {
		DocumentBuilder builder = BUILDERS.poll();
		if (builder == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// With DOCTYPE declarations disallowed, a feed carrying one fails to parse.
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				// Null rather than an exception; read turns it into one.
				return null;
			}
		}
		return builder;
	}

	public static void returnDocumentBuilder(DocumentBuilder builder) {
		// Reset clears the state of the last parse before another thread takes the builder.
		builder.reset();
		BUILDERS.add(builder);
	}

	/**
	 * Parses the stream and returns its root element, leading comments skipped.
	 */
	public static Node read(InputStream inputStream) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilder builder = getDocumentBuilder();
		if (builder == null) {
			throw new ParserConfigurationException("No namespace aware XML parser"); //$NON-NLS-1$
		}
		try {
			Document document = builder.parse(new InputSource(inputStream));
			return document.getDocumentElement();
		} finally {
			// Returned even when parsing fails, so the pool is not drained.
			returnDocumentBuilder(builder);
		}
	}

	public static void parseFeed(Node feed, ResultSet results) {
		NodeList children = feed.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = localName(node);
			if ("entry".equals(name)) { //$NON-NLS-1$
				Entry entry = results.newEntry();
				parseEntry(entry, node, results);
			} else if ("link".equals(name)) { //$NON-NLS-1$
				results.addLink(getAttribute(node, "rel"), getAttribute(node, "href")); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("collectionSize".equals(name)) { //$NON-NLS-1$
				// Text that is not an integer throws NumberFormatException out of parseFeed.
				results.setResultSize(Integer.parseInt(node.getTextContent().trim()));
			}
		}
	}

	/**
	 * Atom title, updated, author and edit link give the name, date, modifier and URL unless the
	 * resource description gives them.
	 */
	public static void parseEntry(Entry entry, Node entryNode, ResultSet results) {
		NodeList children = entryNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = localName(node);
			if ("content".equals(name)) { //$NON-NLS-1$
				String src = getAttribute(node, "src"); //$NON-NLS-1$
				if (src != null) {
					// Both the src attribute and each description's rdf:about are recorded as
					// content sources.
					entry.addContentSrc(src);
				}
				NodeList contents = node.getChildNodes();
				for (int j = 0; j < contents.getLength(); j++) {
					Node description = contents.item(j);
					if (description.getNodeType() == Node.ELEMENT_NODE && "Description".equals(localName(description))) { //$NON-NLS-1$
						String about = getAttribute(description, RDF_NAMESPACE, "about"); //$NON-NLS-1$
						if (about != null) {
							entry.addContentSrc(about);
						}
						parseDescription(entry, description, results);
					}
				}
			} else if ("title".equals(name)) { //$NON-NLS-1$
				entry.setProperty(ResourceProperties.NAME, node.getTextContent());
			} else if ("updated".equals(name)) { //$NON-NLS-1$
				// Set without override, so a value already held for the property is kept and a
				// later one is ignored.
				entry.setProperty(ResourceProperties.LAST_MODIFIED, ResourceProperties.LAST_MODIFIED.parseValue(results, node.getTextContent()));
			} else if ("author".equals(name)) { //$NON-NLS-1$
				entry.setProperty(ResourceProperties.LAST_MODIFIED_BY, node.getTextContent().trim());
			} else if ("link".equals(name)) { //$NON-NLS-1$
				String rel = getAttribute(node, "rel"); //$NON-NLS-1$
				if ("edit".equals(rel) || "edit-media".equals(rel)) { //$NON-NLS-1$ //$NON-NLS-2$
					entry.setProperty(ResourceProperties.URL, ResourceProperties.URL.parseValue(results, getAttribute(node, "href"))); //$NON-NLS-1$
				}
			} else if ("Description".equals(name)) { //$NON-NLS-1$
				parseDescription(entry, node, results);
			} else {
				// Any other element is read as a resource property, as in an XQuery result.
				parseProperty(entry, node, results);
			}
		}
	}
}
