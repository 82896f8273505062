package com.ibm.rdm.repository.client.query;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the navigation records an XQuery over the navigation index returned: every
 * rdf:Description with navigation properties is one entry.
 */
public class XQueryNavigationParser extends XQueryResultsParser {

	public static void parseFeed(Node feed, ResultSet results) {
		NodeList children = feed.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && "Description".equals(localName(node)) //$NON-NLS-1$
					&& hasNavigationProperty(node)) {
				Entry entry = results.newEntry();
				parseDescription(entry, node, results);
			}
		}
	}

	private static boolean hasNavigationProperty(Node description) {
		NodeList children = description.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Text and other nodes have no namespace, so only navigation elements match.
			if (NavigationQuery.navigation.equals(children.item(i).getNamespaceURI())) {
				return true;
			}
		}
		return false;
	}
}
