package com.ibm.rdm.repository.client.query;

import java.net.URI;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an Atom feed of navigation entries (tags, folders, bookmarks): each entry's title is its
 * name, its self or edit link its URL, its category term, navigation summary, scope, about, parent
 * and tags the navigation properties, its author who made it.
 */
public class JRSNavigationResponseParser extends XQueryResultsParser {

	public static void parseFeed(Node feed, ResultSet results) {
		NodeList children = feed.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = localName(node);
			if ("entry".equals(name)) { //$NON-NLS-1$
				// Feed-level links go to the result set, not to an entry.
				parseEntry(results.newEntry(), node, results);
			} else if ("link".equals(name)) { //$NON-NLS-1$
				results.addLink(getAttribute(node, "rel"), getAttribute(node, "href")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public static void parseEntry(Entry entry, Node entryNode, ResultSet results) {
		NodeList children = entryNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = localName(node);
			String text = node.getTextContent();
			if ("title".equals(name)) { //$NON-NLS-1$
				entry.setProperty(ResourceProperties.NAME, text);
			} else if ("summary".equals(name)) { //$NON-NLS-1$
				// Summary is kept untrimmed, unlike the other values.
				entry.setProperty(NavigationProperties.SUMMARY, text);
			} else if ("scope".equals(name)) { //$NON-NLS-1$
				entry.setProperty(NavigationProperties.SCOPE, text.trim());
			} else if ("about".equals(name)) { //$NON-NLS-1$
				entry.setProperty(NavigationProperties.ABOUT, NavigationProperties.ABOUT.parseValue(results, text.trim()));
			} else if ("parent".equals(name)) { //$NON-NLS-1$
				entry.setProperty(NavigationProperties.PARENT, NavigationProperties.PARENT.parseValue(results, text.trim()));
			} else if ("tag".equals(name)) { //$NON-NLS-1$
				// With several tag elements, the first list is stored and later tags are appended
				// to it, since setProperty would keep the first list anyway.
				List<URI> tags = entry.getProperty(NavigationProperties.TAG);
				List<URI> tag = NavigationProperties.TAG.parseValue(results, text.trim());
				if (tags == null) {
					entry.setProperty(NavigationProperties.TAG, tag);
				} else {
					tags.addAll(tag);
				}
			} else if ("category".equals(name)) { //$NON-NLS-1$
				// The term is the category's attribute, not its element text.
				entry.setProperty(NavigationProperties.TERM, getAttribute(node, "term")); //$NON-NLS-1$
			} else if ("author".equals(name)) { //$NON-NLS-1$
				// Author here is the creator, whereas JRSResultsParser reads the Atom author as
				// last modifier.
				entry.setProperty(ResourceProperties.CREATOR, text.trim());
			} else if ("link".equals(name)) { //$NON-NLS-1$
				String rel = getAttribute(node, "rel"); //$NON-NLS-1$
				// Either rel gives the URL; whichever comes first is kept.
				if ("self".equals(rel) || "edit".equals(rel)) { //$NON-NLS-1$ //$NON-NLS-2$
					entry.setProperty(ResourceProperties.URL, ResourceProperties.URL.parseValue(results, getAttribute(node, "href"))); //$NON-NLS-1$
				}
			}
		}
	}
}
