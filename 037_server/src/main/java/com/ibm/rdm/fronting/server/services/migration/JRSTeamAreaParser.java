package com.ibm.rdm.fronting.server.services.migration;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the team areas listed by the Jazz Requirements Server: the entries of a feed of teams,
 * or the collections of a service document. A team's id is the last segment of its link.
 */
public class JRSTeamAreaParser {

	/**
	 * Feed entries take precedence: the collections of a service document are read only when there
	 * are no entries. A team's link is the entry's content src, else its self link, else its id. A
	 * missing title falls back to the id.
	 */
	public ArrayList<JRSTeamArea> parseFeed(String serviceDocument) throws SAXException, IOException, ParserConfigurationException {
		ArrayList<JRSTeamArea> teams = new ArrayList<JRSTeamArea>();
		// Used only by the collection fallback below.
		Document document = JRSXml.parse(serviceDocument);

		for (JRSFeedEntry entry : new JRSFeedParser().parseFeed(serviceDocument, null)) {
			String url = entry.getContentSrc() != null ? entry.getContentSrc() : entry.getSelf();
			if (url == null) {
				url = entry.getId();
			}
			JRSTeamArea team = new JRSTeamArea();
			team.setUrl(url);
			team.setId(JRSXml.lastSegment(url));
			team.setTitle(entry.getTitle() != null ? entry.getTitle() : team.getId());
			team.setAuthor(entry.getAuthor());
			team.setUpdated(entry.getUpdated());
			teams.add(team);
		}

		if (teams.isEmpty()) {
			for (Element collection : JRSXml.descendants(document, "collection")) { //$NON-NLS-1$
				// A collection without href gives a null url and id, because lastSegment returns
				// null for null.
				String url = JRSXml.attribute(collection, "href"); //$NON-NLS-1$
				JRSTeamArea team = new JRSTeamArea();
				team.setUrl(url);
				team.setId(JRSXml.lastSegment(url));
				String title = JRSXml.childText(collection, "title"); //$NON-NLS-1$
				team.setTitle(title != null ? title : team.getId());
				teams.add(team);
			}
		}
		return teams;
	}
}
