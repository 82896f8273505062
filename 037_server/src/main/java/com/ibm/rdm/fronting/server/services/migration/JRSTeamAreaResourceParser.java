package com.ibm.rdm.fronting.server.services.migration;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the feed of a team area's resource collections and records on the team area the links
 * of those that are migrated: attribute groups, bookmarks, templates, the folder and tag list, and
 * the ReqPro connection. A collection is recognised by its category term or, failing that, its
 * title.
 */
public class JRSTeamAreaResourceParser {

	/**
	 * Reads feed entries first and then service-document collections, so a collection that matches
	 * overwrites the link an entry set. Returns the same team area it was given.
	 */
	public JRSTeamArea parseFeed(JRSTeamArea teamArea, String feedXML) throws ParserConfigurationException, SAXException, IOException {
		for (JRSFeedEntry entry : new JRSFeedParser().parseFeed(feedXML, null)) {
			String link = entry.getContentSrc() != null ? entry.getContentSrc() : entry.getSelf();
			// The category term is preferred; the title is used only when there is no term.
			String kind = entry.getCategoryTerm() != null ? entry.getCategoryTerm() : entry.getTitle();
			record(teamArea, kind, link);
		}
		for (Element collection : JRSXml.descendants(JRSXml.parse(feedXML), "collection")) { //$NON-NLS-1$
			record(teamArea, JRSXml.childText(collection, "title"), JRSXml.attribute(collection, "href")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return teamArea;
	}

	/**
	 * Only the first matching keyword counts. For example, a kind "Template attributes" sets the
	 * attribute groups, not the templates. Matching ignores case. A null kind or link records
	 * nothing, and a later match overwrites an earlier one.
	 */
	private static void record(JRSTeamArea teamArea, String kind, String link) {
		if (kind == null || link == null) {
			return;
		}
		// A fixed locale keeps the lowercasing the same under any default locale, for example a
		// Turkish one.
		String k = kind.toLowerCase(Locale.ENGLISH);
		if (k.contains("attribute")) { //$NON-NLS-1$
			teamArea.setAttributeGroupsUrl(link);
		} else if (k.contains("bookmark")) { //$NON-NLS-1$
			teamArea.setBookmarksUrl(link);
		} else if (k.contains("template")) { //$NON-NLS-1$
			teamArea.setTemplatesUrl(link);
		} else if (k.contains("reqpro")) { //$NON-NLS-1$
			teamArea.setReqproConnectionUrl(link);
		} else if (k.contains("tag") || k.contains("folder") || k.contains("navigation")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			teamArea.setTagListUrl(link);
		}
	}
}
