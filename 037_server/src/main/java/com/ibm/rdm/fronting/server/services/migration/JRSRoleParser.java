package com.ibm.rdm.fronting.server.services.migration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a team area's role assignments into user id to role titles. Each member names its user
 * (user-url, or user) and its roles (role-url or role); the last segment of a link is the id or
 * title.
 */
public class JRSRoleParser {

	/**
	 * Returns user id to role titles, in the order users first appear. A user named by several
	 * members gets the union of their roles, each title once. Members with no user value are
	 * skipped; a member with a user but no roles still gets an empty list.
	 */
	public Map<String, ArrayList<String>> parseFeed(String roleFeed) throws SAXException, IOException, ParserConfigurationException {
		Map<String, ArrayList<String>> assignments = new LinkedHashMap<String, ArrayList<String>>();
		Document document = JRSXml.parse(roleFeed);
		for (Element member : JRSXml.descendants(document, "member")) { //$NON-NLS-1$
			// user-url is tried before user, and the first element with a non-empty value wins.
			String user = firstValue(member, "user-url", "user"); //$NON-NLS-1$ //$NON-NLS-2$
			if (user == null) {
				continue;
			}
			String userId = JRSXml.lastSegment(user);
			ArrayList<String> roles = assignments.get(userId);
			if (roles == null) {
				roles = new ArrayList<String>();
				assignments.put(userId, roles);
			}
			// In each list, titles from role-url come before those from role.
			for (String name : new String[] { "role-url", "role" }) { //$NON-NLS-1$ //$NON-NLS-2$
				for (Element role : JRSXml.descendants(member, name)) {
					String value = JRSXml.value(role);
					// Duplicates are compared after taking the last segment, so two links ending
					// in the same title count once.
					if (value != null && !roles.contains(JRSXml.lastSegment(value))) {
						roles.add(JRSXml.lastSegment(value));
					}
				}
			}
		}
		return assignments;
	}

	/**
	 * Tries the names in the given order; null when no matching element has a non-empty value.
	 */
	private static String firstValue(Element element, String... names) {
		for (String name : names) {
			for (Element found : JRSXml.descendants(element, name)) {
				String value = JRSXml.value(found);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}
}
