/*
 * Turns an XML result feed into ResultSet entries. parseFeed scans the feed's direct children,
 * creating a new entry for each entry element, recording links and reading the total collection
 * size. parseEntry hands each child of an entry to parseSingleEntry, which maps known element
 * names to query properties and calls back into parseEntry for containers it does not recognise,
 * so nested markup is flattened into one entry. Repeating values such as tags, attribute groups
 * and custom attributes accumulate across calls in lists, comma-joined strings or per-namespace
 * maps on the entry. An entry still lacking a URL takes the result set's URL.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility for parsing XML results into extended resource properties
 * 
 */

public class ExtendedResourceParser {

	/**
	 * Only direct children of the feed are examined; text nodes and other element names are
	 * skipped.
	 */
	public static void parseFeed(Node feed, ResultSet results) {
		NodeList children = feed.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if ("entry".equals(node.getNodeName())) {
				Entry entry = results.newEntry();
				parseEntry(entry, node, results);
			} else if ("link".equals(node.getNodeName())) {
				parseLink(node, results);
			} else if ("jrs:collectionSize".equals(node.getNodeName())) {
				// Integer.parseInt throws NumberFormatException on non-numeric text, and nothing
				// here catches it.
				results.setResultSize(Integer.parseInt(node.getTextContent()));
			}
		}
	}
	
	/**
	 *  Checks whether the namespace is the resource extension namespace, matched by prefix
	 */
	static boolean isCorrectNamespace(String namespaceURI){
		if(namespaceURI == null)
			return false;
		// This is a prefix match, so the namespace qualifies both with and without a trailing '#'.
		if (namespaceURI.startsWith("http://com.ibm.rdm/resource/extension")){
			return true;
		}
		return false;
	}

	/**
	 * This method is also the recursion target of parseSingleEntry, so the URL fallback below runs
	 * again at every nesting level.
	 */
	public static void parseEntry(Entry entry, Node entryNode, ResultSet results) {
		NodeList children = entryNode.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// A URISyntaxException from one child is logged and parsing moves on to the next
			// child; other exceptions propagate to the caller.
			try{				
				parseSingleEntry(entry, node, results);
			}	catch (URISyntaxException e) {
				RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			}

		}

		// This runs after the children have been parsed, so the result set's URL is used only if
		// no URL has been set by then.
		if (entry.getUrl() == null) {
			entry.setProperty(ResourceProperties.URL, results.getURL());
		}
		
	}

	protected static void parseSingleEntry(Entry entry, Node node,
			ResultSet results) throws URISyntaxException {
		
		// Text, whitespace and comment nodes between elements are ignored.
		if (node.getNodeType() != Node.ELEMENT_NODE){
			return;
		}
		String name = node.getNodeName();
		// The branches are tested in order, so earlier matches take precedence. An rdf:Description
		// counts only when it sits directly under content or entry; its rdf:about gives the
		// resource URL before its children are parsed into the same entry.
		if ("rdf:Description".equals(name)
				&& ("content".equals(node.getParentNode().getNodeName()) || "entry"
						.equals(node.getParentNode().getNodeName()))) {
			String value = getAttribute(node, "rdf:about");
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.EXTENDED_RESOURCE_URL;
			entry.setProperty(property, property.parseValue(results, value),
					true);
			
			parseEntry(entry, node, results);

		} else if ("etag".equals(node.getNodeName()) && !isCorrectNamespace(node.getNamespaceURI())){
			 QueryProperty<String> property = ExtendedResourceQuery.EXTENDED_RESOURCE_ETAG;
			 entry.setProperty(property, node.getTextContent());
		
		} else if ("link".equals(name)
				&& "self".equals(getAttribute(node, "rel"))) {
			String value = getAttribute(node, "href");
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.EXTENDED_RESOURCE_URL;
			entry.setProperty(property, property.parseValue(results, value),
					true);
		} else if(!isCorrectNamespace(node.getNamespaceURI())){
			parseEntry(entry, node, results);
		} else if ("reference".equals(name)) {
			// The value comes from the element text, or from its rdf:resource attribute when the
			// text is empty; several branches below use the same fallback.
			String value = node.getTextContent();
			if (XQueryResultsParser.isEmptyTextNodeValue(value)) {
				value = getAttribute(node, "rdf:resource");
			}
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.REFERENCE_RESOURCE;
			entry.setProperty(property, property.parseValue(results, value));
			try {
				// The value is resolved with URI.resolve against the repository's resources
				// collection URL, and the result becomes both the entry URL and its self link. For
				// example, a relative value abc under a collection path ending in resources/
				// becomes that path followed by abc.
				Repository repository = RepositoryList.getInstance().findRepositoryForResource(results.getURL());
				URL url = repository.getResourcesCollectionUrl().toURI().resolve(value).toURL();
				entry.setProperty(ResourceProperties.URL, url, true);
				property = ResourceProperties.SELF_LINK; 
				entry.setProperty(property, property.parseValue(results, value));
			} catch (Exception e) {
				if (value != null) {
					RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
				}

			}
		} else if ("name".equals(name)) {
			String value = node.getTextContent();
			@SuppressWarnings("unchecked")
			QueryProperty property = ResourceProperties.NAME;
			entry.setProperty(property, property.parseValue(results, value));
		} else if ("tag".equals(name)) {
			String value = node.getTextContent();
			if (XQueryResultsParser.isEmptyTextNodeValue(value)) {
				value = getAttribute(node, "rdf:resource");
			}
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.TAGS;

			// create the tag list the first time a tag is seen for an entry
			List<URI> tags =  entry
					.getProperty(ExtendedResourceQuery.TAGS);
			if (tags == null) {
				tags = new ArrayList<URI>();
				entry.setProperty(property, tags);
			}
			// An empty tag leaves the list in place but adds nothing to it; each later tag element
			// adds to the list read back from the entry.
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)){
				tags.addAll(ExtendedResourceQuery.TAGS.parseValue(results, value));
				// A tag may carry a bookmark attribute. Its URI goes into a map keyed by the raw
				// tag value, and the map is created on first use. A malformed URI throws
				// URISyntaxException, which parseEntry logs before moving to the next child.
				String bookmarkUriString = getAttribute(node, ExtendedResourceQuery.BOOKMARK_MAP.getId());
				if (bookmarkUriString != null && bookmarkUriString.length() > 0) {
					@SuppressWarnings("unchecked")
					Map<String, URI> bookmarkMap = entry.getProperty(ExtendedResourceQuery.BOOKMARK_MAP);
					if (bookmarkMap == null) {
						bookmarkMap = new HashMap<String, URI>();
						entry.setProperty(ExtendedResourceQuery.BOOKMARK_MAP, bookmarkMap);
					}
					bookmarkMap.put(value, new URI(bookmarkUriString));
				}
			}
		} else if ("description".equals(name)) {
			String value = node.getTextContent();
			@SuppressWarnings("unchecked")
			QueryProperty property = ResourceProperties.SUMMARY;
			entry.setProperty(property, property.parseValue(results, value));
		} else if ("parent".equals(name)) {
			String value = node.getTextContent();
			if (XQueryResultsParser.isEmptyTextNodeValue(value)) {
				value = getAttribute(node, "rdf:resource");
			}
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.PARENT_FOLDER;
			// Empty values are skipped, so the property stays unset rather than holding the parse
			// of an empty string.
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
				entry.setProperty(property, property.parseValue(results, value));
			}
		} else if (ExtendedResourceQuery.PUBLIC_BOOKMARK.getId().equals(name)) {
			String value = node.getTextContent();
			if (XQueryResultsParser.isEmptyTextNodeValue(value)) {
				value = getAttribute(node, "rdf:resource");
			}
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.PUBLIC_BOOKMARK;
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
				entry.setProperty(property, property.parseValue(results, value));
			}
			// The etag attribute is recorded even when the bookmark value itself was empty.
			String eTag = getAttribute(node, ExtendedResourceQuery.PUBLIC_BOOKMARK_ETAG.getId());
			if (eTag != null) {
				entry.setProperty(ExtendedResourceQuery.PUBLIC_BOOKMARK_ETAG, eTag);
			}			
		} else if (ExtendedResourceQuery.WRAPPER_RESOURCE.getId().equals(name)) {
			String value = node.getTextContent();
			if (XQueryResultsParser.isEmptyTextNodeValue(value)) {
				value = getAttribute(node, "rdf:resource");
			}
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.WRAPPER_RESOURCE;
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
				entry.setProperty(property, property.parseValue(results, value));
			}
			String eTag = getAttribute(node, ExtendedResourceQuery.WRAPPER_RESOURCE_ETAG.getId());
			if (eTag != null) {
				entry.setProperty(ExtendedResourceQuery.WRAPPER_RESOURCE_ETAG, eTag);
			}		
		} else if (ExtendedResourceQuery.COMMENTS_COLLECTION.getId().equals(name)) {
			String value = node.getTextContent();
			if (XQueryResultsParser.isEmptyTextNodeValue(value)) {
				value = getAttribute(node, "rdf:resource");
			}
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.COMMENTS_COLLECTION;
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
				entry.setProperty(property, property.parseValue(results, value));
			}
			String eTag = getAttribute(node, ExtendedResourceQuery.COMMENTS_COLLECTION_ETAG.getId());
			if (eTag != null) {
				entry.setProperty(ExtendedResourceQuery.COMMENTS_COLLECTION_ETAG, eTag);
			}			
		} else if ("commentCount".equals(name)) {
			String value = node.getTextContent();
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.COMMENT_COUNT;
			entry.setProperty(property, property.parseValue(results, value));
		} else if ("requirementCount".equals(name)) {
			String value = node.getTextContent();
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.REQ_COUNT;
			entry.setProperty(property, property.parseValue(results, value));
		} else if ("outgoingLinkCount".equals(name)) {
			String value = node.getTextContent();
			@SuppressWarnings("unchecked")
			QueryProperty property = ExtendedResourceQuery.OUTGOING_LINKS_COUNT;
			entry.setProperty(property, property.parseValue(results, value));
		} else if ("owning-team".equals(name)) {
			String value = node.getTextContent();
			if (XQueryResultsParser.isEmptyTextNodeValue(value)) {
				value = getAttribute(node, "rdf:resource");
			}
			@SuppressWarnings("unchecked")
			QueryProperty property = ResourceProperties.PROJECT;
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
				entry.setProperty(property, property.parseValue(results, value));
			}
		} else if ("format".equals(name)) {
			String value = node.getTextContent();
			@SuppressWarnings("unchecked")
			QueryProperty property = ResourceProperties.MIME_TYPE;
			entry.setProperty(property, property.parseValue(results, value));
		} else if ("creator".equals(name)) {
			String value = node.getTextContent();
			if (XQueryResultsParser.isEmptyTextNodeValue(value)) {
				value = getAttribute(node, "rdf:resource");
			}
			@SuppressWarnings("unchecked")
			QueryProperty property = ResourceProperties.CREATOR;
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
				entry.setProperty(property, property.parseValue(results, value));
			}
		} else if ("created".equals(name)) {
			String value = node.getTextContent();
			@SuppressWarnings("unchecked")
			QueryProperty property = ResourceProperties.CREATED;
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
				entry.setProperty(property, property.parseValue(results, value));
			}
		} else if ("contributor".equals(name)) {
			String value = node.getTextContent();
			if (XQueryResultsParser.isEmptyTextNodeValue(value)) {
				value = getAttribute(node, "rdf:resource");
			}
			@SuppressWarnings("unchecked")
			QueryProperty property = ResourceProperties.LAST_MODIFIED_BY;
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
				entry.setProperty(property, property.parseValue(results, value));
			}
		} else if ("modified".equals(name)) {
			String value = node.getTextContent();
			@SuppressWarnings("unchecked")
			QueryProperty property = ResourceProperties.LAST_MODIFIED;
			if (!XQueryResultsParser.isEmptyTextNodeValue(value)) {
				entry.setProperty(property, property.parseValue(results, value));
			}
		} else if ("etag".equals(name)) {
			String value = node.getTextContent();
			@SuppressWarnings("unchecked")
			QueryProperty property = ResourceProperties.ETAG;
			entry.setProperty(property, property.parseValue(results, value));
		} else if ("group:key".equals(node.getNodeName())) {
			
			@SuppressWarnings("unchecked")
			QueryProperty<String> property = ResourceProperties.ATTRIBUTE_GROUP;
			String value = node.getTextContent();
			String parseValue = property.parseValue(results, value);

		// Repeated keys are joined with commas: a first key a is stored as a, and a second key b
		// turns it into a,b.
		String prop = entry.getProperty(property);
		if (prop == null) {
				entry.setProperty(property, parseValue, true);
			}else{
				prop+=","+parseValue;
				entry.setProperty(property, prop, true);
				
		}

		} else if (isAttributeNamespace(node.getNamespaceURI())) {
			String namespace = node.getNamespaceURI();
			if (namespace.endsWith("#")) {
				namespace = namespace.substring(0, namespace.length() - 1);
			}
			@SuppressWarnings("unchecked")
			QueryProperty.AttributesProperty property = ResourceProperties.newAttributesProperty(namespace);

			@SuppressWarnings("unchecked")
			Map<String, String> prop = entry
					.getProperty(property);
			if (prop == null) {
				prop = new HashMap<String, String>();
				entry.setProperty(property, prop);
			}

			prop.put(node.getNodeName(), node.getTextContent());
			
			QueryProperty.AttributeTypesProperty typeProperty = ResourceProperties.newAttributeTypesProperty(namespace);

			@SuppressWarnings("unchecked")
			Map<String, String> typeMap = entry
					.getProperty(typeProperty);
			if (typeMap == null) {
				typeMap = new HashMap<String, String>();
				entry.setProperty(typeProperty, typeMap);
			}
			
			Node typeNode = node.getParentNode().getParentNode();
			typeMap.put(node.getNodeName(), typeNode.getNodeName());
		} else if (node.getNamespaceURI().equals("http://com.ibm.rdm/resource/extension#") && 
				name.startsWith("group") && !name.equals("group:attributeGroup")) {
			// Extension elements whose names start with group wrap one attribute;
			// group:attributeGroup is excluded, and group:key is already handled above.
			// getElementsByTagName searches all descendants in document order, so item(0) is the
			// first rdf:Description at any depth.
			NodeList rdf = ((Element)node).getElementsByTagName("rdf:Description");
			
			if (rdf.getLength() > 0) {
				Node attribute = null;
				// The first element child of that description is taken as the attribute.
				// Whitespace text nodes before it are skipped, and any further children are
				// ignored.
				for (int i = 0; i < rdf.item(0).getChildNodes().getLength(); i++) {
					Node child = rdf.item(0).getChildNodes().item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						attribute = child;
						break;
					}
				}
							
				if (attribute != null) {
					String namespace = attribute.getNamespaceURI();
					// A trailing '#' is dropped so that ns# and ns map to the same attribute and
					// type maps.
					if (namespace.endsWith("#")) {
						namespace = namespace.substring(0, namespace.length() - 1);
					}
					@SuppressWarnings("unchecked")
					QueryProperty.AttributeTypesProperty typeProperty = ResourceProperties.newAttributeTypesProperty(namespace);
		
					@SuppressWarnings("unchecked")
					Map<String, String> typeMap = entry
							.getProperty(typeProperty);
					if (typeMap == null) {
						typeMap = new HashMap<String, String>();
						entry.setProperty(typeProperty, typeMap);
					}
					
					// The type comes from the attribute's grandparent element with any group:
					// prefix removed; for example, group:stringAttribute gives stringAttribute.
					Node typeNode = attribute.getParentNode().getParentNode();
					String type = typeNode.getNodeName();
					
					String groupString = "group:";
					if (type != null && type.startsWith(groupString))
						type = type.substring(groupString.length());
					
					if (type != null)
						typeMap.put(attribute.getNodeName(), type);

					
					@SuppressWarnings("unchecked")
					QueryProperty.AttributesProperty property = ResourceProperties.newAttributesProperty(namespace);
		
					@SuppressWarnings("unchecked")
					Map<String, String> prop = entry.getProperty(property);
					if (prop == null) {
						prop = new HashMap<String, String>();
						entry.setProperty(property, prop);
					}
		
					String value = attribute.getTextContent();
					// URI attributes keep their target in rdf:resource rather than in their text;
					// if that attribute is absent, the stored value is null.
					if (type != null && "URIAttribute".equals(type)) {
						value = getAttribute(attribute, "rdf:resource");
					}
					
		
					prop.put(attribute.getNodeName(), value);
				}
			}
			// Nothing inside the group element is parsed further.
			return;
			
		} else if ("attributeGroup".equals(node.getNodeName())) {
			@SuppressWarnings("unchecked")
			QueryProperty<String> property = ResourceProperties.ATTRIBUTE_GROUP;
			String value = getAttribute(node, "key");
			String parseValue = property.parseValue(results, value);

			String prop = entry.getProperty(property);
			if (prop == null) {
				entry.setProperty(property, parseValue, true);
			} else{
				prop += "," + parseValue;
				entry.setProperty(property, prop, true);
			}
		} else if ("booleanAttribute".equals(node.getNodeName())
				|| "CollectionAttribute".equals(node.getNodeName())
				|| "dateAttribute".equals(node.getNodeName())
				|| "enumerationAttribute".equals(node.getNodeName())
				|| "integerAttribute".equals(node.getNodeName())
				|| "stringAttribute".equals(node.getNodeName())
				|| "URIAttribute".equals(node.getNodeName())) {
			String key = getAttribute(node, "key");
			// The key is split at its first '#': the key ns#Priority gives namespace ns and
			// attribute name Priority. A key without '#' makes substring throw
			// StringIndexOutOfBoundsException, which parseEntry does not catch.
			int separatorIndex = key.indexOf("#");
			
			String namespace = key.substring(0, separatorIndex);
			String type = node.getNodeName();
			String value = getAttribute(node, "value");
			String attributeName = key.substring(separatorIndex + 1);
			@SuppressWarnings("unchecked")
			QueryProperty.AttributesProperty property = ResourceProperties
					.newAttributesProperty(namespace);

			@SuppressWarnings("unchecked")
			Map<String, String> prop = entry
					.getProperty(property);
			if (prop == null) {
				prop = new HashMap<String, String>();
				entry.setProperty(property, prop);
			}

			prop.put(attributeName, value);
			
			// The element name, for example integerAttribute, is recorded as the attribute's type
			// in a parallel map for the same namespace.
			QueryProperty.AttributeTypesProperty typeProperty = ResourceProperties.newAttributeTypesProperty(namespace);

			@SuppressWarnings("unchecked")
			Map<String, String> typeMap = entry
					.getProperty(typeProperty);
			if (typeMap == null) {
				typeMap = new HashMap<String, String>();
				entry.setProperty(typeProperty, typeMap);
			}
			
			if (type != null)
				typeMap.put(attributeName, type);
		} else if ("reqProId".equals(node.getNodeName())) {
			@SuppressWarnings("unchecked")
			QueryProperty<String> property = RequirementProperties.REQPROID_PROPERTY;
			
			String value = node.getTextContent();

			entry.setProperty(property, property.parseValue(results, value));
		}
		else if ("reqProTag".equals(node.getNodeName())) {
			@SuppressWarnings("unchecked")
			QueryProperty<String> property = RequirementProperties.REQPROTAG_PROPERTY;
			
			String value = node.getTextContent();

			entry.setProperty(property, property.parseValue(results, value));
		}
		else if ("linkToReqPro".equals(node.getNodeName())) {
			@SuppressWarnings("unchecked")
			QueryProperty<String> property = RequirementProperties.LINKTOREQPRO_PROPERTY;
			
			String value = node.getTextContent();

			entry.setProperty(property, property.parseValue(results, value));
		}
		else {
			// Unrecognised extension elements are treated as containers, and their children are
			// parsed into the same entry.
			parseEntry(entry, node, results);
		}
	}

	/**
	 * Returns true when the node has a key attribute, as the typed attribute elements above do.
	 */
	protected static boolean isAttributeValue(Node node) {
		String attribute = getAttribute(node, "key");
		if (attribute != null)
			return true;

		return false;
	}

	/**
	 * A null namespace is treated as not being an attribute group namespace.
	 */
	static boolean isAttributeNamespace(String namespaceURI) {
		// If the namespace starts with http://com.ibm.rdm.attribute.group then it is an attribute group namespace
		if(namespaceURI == null)
			return false;
		if (namespaceURI.startsWith("http://com.ibm.rdm.attribute.group"))
			return true;
		return false;
	}

	/**
	 * Returns null when the named attribute is absent. The node must be an element, because DOM
	 * returns null from getAttributes for other node types.
	 */
	static String getAttribute(Node node, String attributeName) {
		Node attNode = node.getAttributes().getNamedItem(attributeName);

		String result = null;
		if (attNode != null) {
			result = attNode.getNodeValue();
		}
		return result;

	}

	/**
	 * Records the link's rel and href on the result set; either one is null when its attribute is
	 * missing.
	 */
	private static void parseLink(Node node, ResultSet results) {
		String rel = getAttribute(node, "rel");
		String href = getAttribute(node, "href");
		results.addLink(rel, href);
	}

}
