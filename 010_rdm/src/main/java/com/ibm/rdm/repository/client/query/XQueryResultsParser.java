package com.ibm.rdm.repository.client.query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the resources an XQuery returned: each rdf:Description below the result's root element is
 * one entry. A child element becomes the value of the requested property whose id is its local
 * name, or of the resource property of that name.
 */
public class XQueryResultsParser {

	static final String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	private static final Map<String, QueryProperty> RESOURCE_PROPERTIES = new HashMap<String, QueryProperty>();

	static {
		// Every public static QueryProperty of ResourceProperties is keyed by id. getFields has no
		// fixed order, so a duplicate id would leave either field in the map.
		for (Field field : ResourceProperties.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && QueryProperty.class.isAssignableFrom(field.getType())) {
				try {
					QueryProperty property = (QueryProperty) field.get(null);
					RESOURCE_PROPERTIES.put(property.getId(), property);
				} catch (IllegalAccessException e) {
					// public field
				}
			}
		}
	}

	/**
	 * @param maxRows the most entries to read, -1 for all
	 */
	public static void parseFeed(Node feed, ResultSet results, int maxRows) {
		NodeList children = feed.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Counts every entry in the results, including any that were there before this call.
			// Only -1 reads all; 0 or another negative value reads none.
			if (maxRows != -1 && results.getEntries().size() >= maxRows) {
				break;
			}
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && "Description".equals(localName(node))) { //$NON-NLS-1$
				Entry entry = results.newEntry();
				parseDescription(entry, node, results);
			}
		}
	}

	/**
	 * The rdf:about of the description is the entry's URL; its child elements are properties.
	 */
	public static void parseDescription(Entry entry, Node description, ResultSet results) {
		String about = getAttribute(description, RDF_NAMESPACE, "about"); //$NON-NLS-1$
		if (about != null) {
			// rdf:about is resolved against the result set's URL like any URL property.
			entry.setProperty(ResourceProperties.URL, ResourceProperties.URL.parseValue(results, about));
		}
		NodeList children = description.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				parseProperty(entry, node, results);
			}
		}
	}

	/**
	 * Sets the property the element names; an element naming none is searched for nested
	 * descriptions.
	 */
	@SuppressWarnings("unchecked")
	protected static void parseProperty(Entry entry, Node node, ResultSet results) {
		String name = localName(node);
		// A property the query asked for wins over a resource property with the same id.
		QueryProperty property = results.getProperty(name);
		if (property == null) {
			property = RESOURCE_PROPERTIES.get(name);
		}
		if (property == null) {
			if ("Description".equals(name)) { //$NON-NLS-1$
				// A nested description adds its values to the same entry, and its rdf:about
				// replaces the URL.
				parseDescription(entry, node, results);
			}
			return;
		}
		String value = node.getTextContent();
		if (isEmptyTextNodeValue(value)) {
			// An element with no text may carry its value as rdf:resource, as in an empty
			// prop:owning-team element.
			value = getAttribute(node, RDF_NAMESPACE, "resource"); //$NON-NLS-1$
		}
		if (isEmptyTextNodeValue(value)) {
			return;
		}
		Object parsed = property.parseValue(results, value.trim());
		Object existing = entry.getProperty(property);
		// A list value is appended to a list already present, so repeated elements add up. Any
		// other value replaces the old one.
		if (existing instanceof List && parsed instanceof List) {
			((List<Object>) existing).addAll((List<Object>) parsed);
		} else {
			entry.setProperty(property, parsed);
		}
	}

	static String localName(Node node) {
		String name = node.getLocalName();
		if (name == null) {
			name = node.getNodeName();
			// Without namespace support, the prefix is cut off, e.g. "dc:title" gives "title".
			// With no colon, indexOf is -1 and the whole name stays.
			name = name.substring(name.indexOf(':') + 1);
		}
		return name;
	}

	/**
	 * The attribute of that qualified name, or null.
	 */
	public static String getAttribute(Node node, String attributeName) {
		if (node.getAttributes() == null)
			return null;
		Node attNode = node.getAttributes().getNamedItem(attributeName);
		return attNode == null ? null : attNode.getNodeValue();
	}

	/**
	 * The attribute of that namespace and local name, or null; with a null namespace the local
	 * name alone decides.
	 */
	public static String getAttribute(Node node, String namespaceURI, String localName) {
		if (node.getAttributes() == null)
			return null;
		if (namespaceURI != null) {
			Node attNode = node.getAttributes().getNamedItemNS(namespaceURI, localName);
			if (attNode != null)
				return attNode.getNodeValue();
		}
		// The fallback accepts an attribute with no namespace and the right local name, e.g. a
		// plain about where rdf:about is absent.
		for (int i = 0; i < node.getAttributes().getLength(); i++) {
			Node attNode = node.getAttributes().item(i);
			if (localName.equals(localName(attNode))
					&& (namespaceURI == null || attNode.getNamespaceURI() == null)) {
				return attNode.getNodeValue();
			}
		}
		return null;
	}

	public static boolean isEmptyTextNodeValue(String value) {
		// Whitespace-only text, such as the indentation between elements, counts as empty.
		return value == null || value.trim().length() == 0;
	}

	/**
	 * The namespaces in which the repository writes its own resource properties.
	 */
	public static boolean isRdmResourceNamespace(String namespaceURI) {
		return namespaceURI != null
				&& (namespaceURI.startsWith("http://galbenia.net/xmlns/") || namespaceURI.startsWith("http://com.ibm.rdm/")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
