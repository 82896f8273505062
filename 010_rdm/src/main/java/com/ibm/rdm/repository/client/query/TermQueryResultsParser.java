/*
 * Turns a feed of term resources into ResultSet entries. parseFeed creates one entry per entry
 * element and hands it to parseEntry, which walks the element tree recursively, matching known
 * element names to resource and term properties and descending into anything it does not
 * recognise. Link elements go to handleILinkProperty, which gathers title, rel and href into
 * TermLinkObject instances held in a set-valued property. The two namespace checks limit term
 * fields to namespaces beginning with fixed prefixes.
 */
package com.ibm.rdm.repository.client.query;

import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses xml results and populates a {@link ResultSet}
 * 
 *
 */
public class TermQueryResultsParser extends XQueryResultsParser {
	/**
	 * Given the raw feed, parse the content and set the results data.
	 * 
	 * @param feed
	 * @param results
	 */
	public static void parseFeed(Node feed, ResultSet results) {

		// Only direct children named entry are read; any other child of the feed node is ignored.
		NodeList children = feed.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if ("entry".equals(node.getNodeName())) {
				Entry entry = results.newEntry();
				parseEntry(entry, node, results);
			}
		}
	}
	
	/**
	 * Matching by prefix accepts any namespace URI that extends the fixed one; a null URI, as for
	 * elements without a namespace, never matches.
	 */
	static boolean isTermNamespace(String namespaceURI) {
		if (namespaceURI == null)
			return false;
		if (namespaceURI.startsWith("http://galbenia.net/xmlns/alm/rm/Term/v0.1")) //$NON-NLS-1$
			return true;

		return false;
	}

	static boolean isBaseNamespace(String namespaceURI) {
		if (namespaceURI == null)
			return false;
		if (namespaceURI.startsWith("http://galbenia.net/xmlns/alm/rm/Base/v0.1")) //$NON-NLS-1$
			return true;

		return false;
	}

	/**
	 * Add properties to the given <code>Entry</code> based on the provided
	 * parsed entry node.
	 * 
	 * @param entry
	 * @param entryNode
	 * @param results
	 */
	public static void parseEntry(Entry entry, Node entryNode, ResultSet results) {
		NodeList children = entryNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = node.getNodeName();
				// An rdf:Description is treated as the resource itself only under content or
				// entry. Under content its rdf:about is recorded as a content source and set as
				// the URL whether or not one exists. Under entry it is used, and its children
				// walked, only while no URL is set, so once a URL is known a later entry-level
				// description and everything inside it are skipped.
				if ("rdf:Description".equals(name) //$NON-NLS-1$
						&& ("content".equals(node.getParentNode().getNodeName()) || "entry".equals(node.getParentNode().getNodeName()))) { //$NON-NLS-1$ //$NON-NLS-2$
					QueryProperty<URL> property = ResourceProperties.URL;
					if ("content".equals(node.getParentNode().getNodeName())) { //$NON-NLS-1$
						String value = getAttribute(node, "rdf:about"); //$NON-NLS-1$
						entry.addContentSrc(value);
						entry.setProperty(property, property.parseValue(results, value), true);
						parseEntry(entry, node, results);
					} else if (entry.getProperty(property) == null) {
						String value = getAttribute(node, "rdf:about"); //$NON-NLS-1$
						entry.setProperty(property, property.parseValue(results,value));
						parseEntry(entry, node, results);
					}
				} else if ("description".equals(name)) { //$NON-NLS-1$
					QueryProperty<String> property = ResourceProperties.DESCRIPTION;
					entry.setProperty(property, property.parseValue(results,node.getTextContent()));
				} else if ("author".equals(name) && node.getParentNode() != null //$NON-NLS-1$
						&& "rdf:Description".equals(node.getParentNode().getNodeName())) { //$NON-NLS-1$
					QueryProperty<String> property = ResourceProperties.LAST_MODIFIED_BY;
					String value = getAttribute(node, "rdf:resource"); //$NON-NLS-1$
					entry.setProperty(property, property.parseValue(results,value));
				} else if ("dcterms:format".equals(name)) { //$NON-NLS-1$
					// The same format text serves as both the MIME type and the content type.
					QueryProperty<String> property = ResourceProperties.MIME_TYPE;
					String value = node.getTextContent();
					entry.setProperty(property, property.parseValue(results, value));

					property = ResourceProperties.CONTENT_TYPE;
					entry.setProperty(property, property.parseValue(results, value));
				} else if ("dcterms:modified".equals(name)) { //$NON-NLS-1$
					QueryProperty<Date> property = ResourceProperties.LAST_MODIFIED;
					String value = node.getTextContent();
					entry.setProperty(property, property.parseValue(results, value));
				} else if ("dcterms:created".equals(name)) { //$NON-NLS-1$
					QueryProperty<Date> property = ResourceProperties.CREATED;
					String value = node.getTextContent();
					entry.setProperty(property, property.parseValue(results, value));
				} else if ("name".equals(name) && isRdmResourceNamespace(node.getNamespaceURI())){  // don't get name from other namespaces. 
					QueryProperty<String> property = ResourceProperties.NAME;
					String value = node.getTextContent();
					entry.setProperty(property, value);
				} else if ("owning-team".equals(name)) { //$NON-NLS-1$
					QueryProperty<String> property = ResourceProperties.PROJECT;
					String value = getAttribute(node, "rdf:resource"); //$NON-NLS-1$
					entry.setProperty(property, property.parseValue(results, value));
				} else if ("id".equals(name) && isTermNamespace(node.getNamespaceURI())) {
					entry.setProperty(ElementProperties.ID, node.getTextContent());
				} else if ("definition".equals(name) && isTermNamespace(node.getNamespaceURI())) {
					entry.setProperty(TermQuery.TERM_DEFINITION_PROPERTY, node.getTextContent());
				} else if ("status".equals(name) && isTermNamespace(node.getNamespaceURI())) {
					entry.setProperty(TermQuery.TERM_STATUS_PROPERTY, node.getTextContent());
				} else if ("abbreviation".equals(name) && isTermNamespace(node.getNamespaceURI())) {
					entry.setProperty(TermQuery.TERM_ABBREVIATION_PROPERTY, node.getTextContent());
				} else if ("group:relatedTerm".equals(name) && isTermNamespace(node.getNamespaceURI())) {
					handleILinkProperty(entry, TermQuery.RELATED_TERM_PROPERTY, node, null);
				} else if ("group:synonym".equals(name) && isTermNamespace(node.getNamespaceURI())) {
					handleILinkProperty(entry, TermQuery.SYNONYM_PROPERTY, node, null);
				} else if ("group:link".equals(name) && isBaseNamespace(node.getNamespaceURI())) {
					handleILinkProperty(entry, TermQuery.LINK_PROPERTY, node, null);
				} else if ("etag".equals(node.getNodeName())) {
					QueryProperty<String> property = ResourceProperties.ETAG;
					entry.setProperty(property, node.getTextContent());
				} else {
					parseEntry(entry, node, results);
				}
			}
		}
	}

	
	/**
	 * Walks the subtree below a link element and fills one TermLinkObject from the title, rel and
	 * href it finds, passing the partly filled object down into nested elements. Because link is a
	 * local parameter, an object first created inside a recursive call is not seen by the caller;
	 * that call adds it to the set itself.
	 */
	protected static void handleILinkProperty(Entry entry, QueryProperty<Set<TermLinkObject>> property, Node entryNode, TermLinkObject link) {
		NodeList children = entryNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = node.getNodeName();
				if ("group:title".equals(name) && (isTermNamespace(node.getNamespaceURI()) || isBaseNamespace(node.getNamespaceURI()))) {
					link = link==null ? new TermLinkObject() : link;
					link.setTitle(node.getTextContent());
				}else if ("group:rel".equals(name) && (isTermNamespace(node.getNamespaceURI()) || isBaseNamespace(node.getNamespaceURI()))) {
					link = link==null ? new TermLinkObject() : link;
					link.setRel(node.getTextContent());
				}else if ("group:href".equals(name) && (isTermNamespace(node.getNamespaceURI()) || isBaseNamespace(node.getNamespaceURI()))) {
					link = link==null ? new TermLinkObject() : link;
					link.setHref(getAttribute(node, "rdf:resource"));
				}else{
					handleILinkProperty(entry, property, node, link);
				}
			}
		}
		// A link is kept only if it has a title: a synonym with title and href is added, one with
		// only rel is dropped. The set is created on first use and stored on the entry, so later
		// links of the same property join it.
		if (link != null && link.getTitle() != null) {
			Set<TermLinkObject> linkObjects = entry.getProperty(property);
			if (linkObjects == null) {
				linkObjects = new HashSet<TermLinkObject>();
				entry.setProperty(property, linkObjects);
			}
			linkObjects.add(link);
		}

	}

}
