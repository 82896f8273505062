package com.ibm.rdm.fronting.server.services.migration;

import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the comment entries of a comment feed and points the resources they comment on at the
 * migrated resources: resourceMap maps a resource's link on the old server to its URL here. A
 * link is matched as written or by its path.
 */
public class JRSCommentParser {

	public ArrayList<CommentEntry> parseFeed(String commentFeedXML, Map<String, String> resourceMap) throws SAXException, IOException, ParserConfigurationException {
		// The XML text is handed to the deserializer as UTF-8 bytes.
		List<CommentEntry> entries = RecentFeedsUtil.deserializeCommentEntries(new ByteArrayInputStream(commentFeedXML.getBytes("UTF-8"))); //$NON-NLS-1$
		ArrayList<CommentEntry> result = new ArrayList<CommentEntry>();
		// A null result from deserialization gives an empty list, not null.
		if (entries == null) {
			return result;
		}
		for (CommentEntry entry : entries) {
			if (entry.getContent() != null && entry.getContent().getComment() != null) {
				List<String> resources = entry.getContent().getComment().getResourceUri();
				for (int i = 0; resources != null && i < resources.size(); i++) {
					String mapped = map(resources.get(i), resourceMap);
					if (mapped != null) {
						// The entry's own list is changed in place, so the returned entries carry
						// the mapped URLs. Links with no mapping stay as they were.
						resources.set(i, mapped);
					}
				}
			}
			// Every entry is kept, including entries without comment content.
			result.add(entry);
		}
		return result;
	}

	private static String map(String resource, Map<String, String> resourceMap) {
		if (resource == null) {
			return null;
		}
		String mapped = resourceMap.get(resource);
		if (mapped == null) {
			try {
				mapped = resourceMap.get(new URL(resource).getPath());
			} catch (java.net.MalformedURLException e) {
				// a relative link is only matched as written
			}
		}
		return mapped;
	}
}
