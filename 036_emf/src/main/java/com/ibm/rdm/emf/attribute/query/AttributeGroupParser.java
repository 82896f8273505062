/*
 * Parses an XML feed of attribute-group query results into Entry objects collected in a Results
 * holder. read parses a stream with a pooled DocumentBuilder and returns the first node after any
 * leading comments; parseFeed then walks that feed's children, turning each entry element into an
 * Entry, resolving the next-page link and reading the collection size. parseEntry and
 * parseSingleEntry call each other to descend through nested elements, while parseEntryForResource
 * copies style attributes and valid content types onto an entry. Resolving links needs
 * Results.repositoryURL to be set before parsing.
 */
package com.ibm.rdm.emf.attribute.query;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.RdmEMFPluginActivator;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.StyleProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AttributeGroupParser {

	public static class Results {
		Collection<Entry> entries = new ArrayList<Entry>();
		URL repositoryURL;
		Date dateRetrieved;
		/**
		 * Stays -1 unless the feed has a jrs:collectionSize element; next likewise stays null
		 * without a next link.
		 */
		int size = -1;
		URL next;

		public Results() {

		}

		public Results(Collection<Entry> entries) {
			this.entries = entries;
		}

		public URL getRepositorityURL() {
			return repositoryURL;
		}

		public void setRepositoryURL(URL repositoryURL) {
			this.repositoryURL = repositoryURL;
		}

		public Collection<Entry> getEntries() {
			return entries;
		}

		public Date getDateRetrieved() {
			return dateRetrieved;
		}

		public void setDateRetrieved(Date dateRetrieved) {
			this.dateRetrieved = dateRetrieved;
		}

		public URL getNext() {
			return next;
		}

		public int getSize() {
			return size;
		}
	}

	public static Node read(InputStream inputStream) throws IOException,
			SAXException {
		Node node = null;
		DocumentBuilder builder = null;
		try {
			builder = JRSResultsParser.getDocumentBuilder();
			if (builder != null) {
				// Clears any state left on the pooled builder by an earlier parse.
				builder.reset();

				InputSource is = new InputSource(inputStream);
				Document doc = builder.parse(is);
				// remove leading comment nodes
				node = doc.getFirstChild();
				while (node.getNodeType() == Node.COMMENT_NODE) {
					doc.removeChild(node);
					node = doc.getFirstChild();
				}
			}
		} finally {
			if (builder != null) {
				// Runs in finally, so the builder goes back to the pool even when parsing throws.
				JRSResultsParser.returnDocumentBuilder(builder);
			}
		}
		// Null when no builder was available.
		return node;
	}

	public static void parseFeed(Node node, Results results) {
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node childNode = nodes.item(i);
			if ("entry".equals(childNode.getNodeName())) {
				Entry entry = new Entry();
				// The entry is added before it is filled, so it stays in the results even if parts
				// of it fail to parse.
				results.entries.add(entry);
				parseEntry(entry, childNode, results);
			} else if ("link".equals(childNode.getNodeName())) {
				if ("next".equals(getAttribute(childNode, "rel"))) {
					String path = getAttribute(childNode, "href");
					try {
						URI nextURI = new URI(path);
						// A relative href is resolved against the repository URL. Any failure,
						// including a missing href or an unset repositoryURL, is logged and leaves
						// next unchanged.
						results.next = results.repositoryURL.toURI()
								.resolve(nextURI).toURL();
					} catch (Exception e) {
						RDMPlatform.log(RdmEMFPluginActivator.getPluginId(), e);
					}
				}
			} else if ("jrs:collectionSize".equals(childNode.getNodeName())) {
				// Unlike the link case, this is not guarded, so a non-numeric size throws
				// NumberFormatException to the caller.
				results.size = Integer.parseInt(childNode.getTextContent());
			}
		}
	}

	public static void parseEntry(Entry entry, Node node, Results results) {
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node childNode = nodes.item(i);
			try {
				// A URISyntaxException is logged and the remaining children are still processed.
				parseSingleEntry(entry, childNode, results);
			} catch (URISyntaxException e) {
				RDMPlatform.log(RdmEMFPluginActivator.getPluginId(), e);
			}
		}
	}

	/**
	 * Prefix match, so any namespace that starts with this string counts; null gives false.
	 */
	static boolean isStyleNamespace(String namespace) {
		if (namespace != null
				&& namespace.startsWith("http://schema.ibm.com/rdm/2008/attribute/style")) {
			return true;
		}
		return false;
	}

	public static void parseEntryForResource(Entry entry, Node node,
			Results results) {

		// Attributes are copied only for the style namespace, but the content-type scan below runs
		// for any node.
		if (isStyleNamespace(node.getNamespaceURI())) {
			String description = getAttribute(node, "description");
			if (description != null) {
				QueryProperty<String> property = StyleProperties.DESCRIPTION_PROPERTY;
				entry.setProperty(property, description);
			}
			String displayName = getAttribute(node, "displayName");
			if (displayName != null) {
				QueryProperty<String> property = StyleProperties.DISPLAYNAME_PROPERTY;
				entry.setProperty(property, displayName);
				// The display name also serves as the entry's general name.
				entry.setProperty(ResourceProperties.NAME, displayName);
			}

			String namespace = getAttribute(node, "namespace");
			if (namespace != null) {
				QueryProperty<String> property = StyleProperties.NAMESPACE_PROPERTY;
				entry.setProperty(property, namespace);
			}

			String id = getAttribute(node, "id");
			if (id != null) {
				QueryProperty<String> property = StyleProperties.ID_PROPERTY;
				entry.setProperty(property, id);
			}
		}

		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node childNode = nodes.item(i);
			if (childNode.getNodeName() != null
					&& childNode.getNodeName().contains("validContentType")) {
				String name = getAttribute(childNode, "name");
				if (name != null) {

					List<String> list = entry
							.getProperty(StyleProperties.VALID_CONTENT_TYPE_PROPERTY);

					if (list == null) {
						list = new ArrayList<String>();
						// The new list is stored first and then filled in place; duplicate names
						// are not filtered.
						entry.setProperty(
								StyleProperties.VALID_CONTENT_TYPE_PROPERTY,
								list);
					}
					list.add(name);

					String defaultAtt = getAttribute(childNode, "default");

					// Exact, case-sensitive match on "true". The name has already gone into the
					// full list, so defaults appear in both lists.
					if (defaultAtt != null && defaultAtt.equals("true")) {

						List<String> defaultList = entry
								.getProperty(StyleProperties.VALID_CONTENT_TYPE_DEFAULT_PROPERTY);

						if (defaultList == null) {
							defaultList = new ArrayList<String>();
							entry.setProperty(
									StyleProperties.VALID_CONTENT_TYPE_DEFAULT_PROPERTY,
									defaultList);
						}
						defaultList.add(name);
					}
				}
			}
		}
	}

	public static void parseSingleEntry(Entry entry, Node node, Results results)
			throws URISyntaxException {
		// Text and comment children are skipped.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			String name = node.getNodeName();

			if ("link".equals(name)
					&& "edit-media".equals(getAttribute(node, "rel"))) {
				String path = getAttribute(node, "href");

				String prefix = "/jazz/resources//";
				if (path != null && path.startsWith(prefix)) {
					// With "/jazz/resources//foo" (17-char prefix), substring(16) keeps one slash
					// and gives "/foo".
					path = path.substring(prefix.length() - 1);
				}
				try {
					// An absolute path keeps only the repository URL's scheme and authority. A
					// URISyntaxException from toURI propagates to parseEntry, which logs it.
					URL url = results.repositoryURL.toURI().resolve(path)
							.toURL();
					QueryProperty<URL> property = ResourceProperties.URL;
					entry.setProperty(property, url);
				} catch (MalformedURLException e) {
					RDMPlatform.log(RdmEMFPluginActivator.getPluginId(), e);
				}
			} else {
				// Any other element is descended into, so an edit-media link is found at any
				// depth.
				parseEntry(entry, node, results);
			}
		}
	}

	/**
	 * The node must be an element, since its attribute map is read directly; null means the
	 * attribute is absent.
	 */
	static String getAttribute(Node node, String name) {
		Node attNode = node.getAttributes().getNamedItem(name);
		String result = null;
		if (attNode != null) {
			result = attNode.getNodeValue();
		}
		return result;
	}
}
