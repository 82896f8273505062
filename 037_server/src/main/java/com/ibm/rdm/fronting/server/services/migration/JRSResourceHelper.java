package com.ibm.rdm.fronting.server.services.migration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.xml.sax.SAXException;

/**
 * Reads resources, feeds and team areas from a Jazz Requirements Server through a signed-in
 * JRSHttpClient. Paths are relative to the server URL (or absolute paths on its host), the form
 * the server uses in its own links. Team areas are listed by the teams collection
 * (projects/rdm/teams/); each team's resource collections come from the project resources feed
 * queried for the owning team, and its role assignments from the team's members.
 */
public class JRSResourceHelper {

	private static Log logger = LogFactory.getLog(JRSResourceHelper.class);

	static final String TEAMS_PATH = "/projects/rdm/teams/"; //$NON-NLS-1$
	static final String PROJECT_RESOURCES_PATH = "/resources/rdm/projectresources?uri:http://galbenia.net/xmlns/properties/v0.6%23owning-team="; //$NON-NLS-1$
	static final String MEMBERS_PATH = "/members"; //$NON-NLS-1$
	static final String HISTORY_QUERY_PATH = "/history/query?query="; //$NON-NLS-1$
	private static final String REVISION_PARAM = "?revision="; //$NON-NLS-1$

	private JRSResourceHelper() {
	}

	private static String body(Map<String, Object> response) throws UnsupportedEncodingException {
		Object message = response.get(JRSHttpClient.JRS_RESPONSE_MESSAGE);
		// A byte[] body is decoded as UTF-8, anything else goes through toString, and a missing
		// body stays null.
		if (message instanceof byte[]) {
			return new String((byte[]) message, "UTF-8"); //$NON-NLS-1$
		}
		return message == null ? null : message.toString();
	}

	private static boolean isOk(Map<String, Object> response) {
		Object code = response.get(JRSHttpClient.JRS_RESPONSE_CODE);
		// Only exactly 200 counts. Other 2xx codes, and a code that is not an Integer, count as
		// failure.
		return code instanceof Integer && ((Integer) code).intValue() == HttpStatus.SC_OK;
	}

	/**
	 * All entries of the feed, following its next-page links. A page that cannot be read ends
	 * the list there.
	 */
	public static ArrayList<JRSFeedEntry> getJRSFeedEntries(JRSHttpClient client, String url) throws SocketTimeoutException, ProtocolException, IOException, SAXException,
			ParserConfigurationException {
		ArrayList<JRSFeedEntry> entries = new ArrayList<JRSFeedEntry>();
		// The set stops the loop when a next link points back to a page already read; a repeated
		// page ends the list quietly.
		Set<String> seenPages = new HashSet<String>();
		String page = url;
		while (page != null && seenPages.add(page)) {
			Map<String, Object> response = client.httpGet(page);
			// A non-200 or empty page ends the list, and the entries read so far are still
			// returned.
			String body = isOk(response) ? body(response) : null;
			if (body == null || body.length() == 0) {
				logger.debug("Could not read feed page " + page); //$NON-NLS-1$
				break;
			}
			StringBuilder nextPage = new StringBuilder();
			entries.addAll(MigrationXmlHelper.parseJRSFeed(body, nextPage));
			// An empty buffer means the feed named no next page, so this was the last page.
			page = nextPage.length() > 0 ? nextPage.toString() : null;
		}
		return entries;
	}

	/**
	 * The response to a GET of the link, or null when it does not answer 200.
	 */
	public static Map<String, Object> getJRSFeed(JRSHttpClient client, String src) throws SocketTimeoutException, ProtocolException, IOException {
		Map<String, Object> response = client.httpGet(src);
		return isOk(response) ? response : null;
	}

	/**
	 * The response to a GET of the given revision of the resource (the current one when revId
	 * is null), whatever its status.
	 */
	public static Map<String, Object> getJRSResourceRevision(JRSHttpClient client, String src, String revId) throws SocketTimeoutException, ProtocolException, IOException {
		// Unlike getJRSFeed, the status is not checked here; the caller gets the response whatever
		// it is.
		return client.httpGet(revisionPath(src, revId));
	}

	/**
	 * Like getJRSResourceRevision, but typed XML and Atom bodies come back with the name
	 * attribute of their root turned into a dc:title element.
	 */
	public static Map<String, Object> getJRSResourceCleaned(JRSHttpClient client, String src, String revId) throws SocketTimeoutException, ProtocolException, IOException {
		return client.httpGetAndUpdateResource(revisionPath(src, revId));
	}

	private static String revisionPath(String src, String revId) {
		// The id is appended as written: "/rm/res/1" and "7" give "/rm/res/1?revision=7"; a null
		// id leaves src unchanged.
		return revId == null ? src : src + REVISION_PARAM + revId;
	}

	/**
	 * Describes the revision of the resource (a DESCRIBE of its revision link through the
	 * server's history query) and reads its creator, contributor and archived flag. Null when the
	 * description cannot be read.
	 */
	public static JRSDescription doDescribe(JRSHttpClient client, String src, String revId) {
		try {
			String revisionUrl = client.getServerURL().getProtocol() + "://" + client.getServerURL().getAuthority() //$NON-NLS-1$
					+ (src.startsWith("/") ? "" : "/") + revisionPath(src, revId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String describe = "DESCRIBE <" + revisionUrl + ">"; //$NON-NLS-1$ //$NON-NLS-2$
			Map<String, Object> response = client.httpGet(HISTORY_QUERY_PATH + URLEncoder.encode(describe, "UTF-8")); //$NON-NLS-1$
			String body = isOk(response) ? body(response) : null;
			if (body == null || body.length() == 0) {
				return null;
			}
			return MigrationXmlHelper.parseJRSDescription(body);
		} catch (Exception e) {
			logger.error("Unable to describe " + src + " revision " + revId, e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}

	/**
	 * The team areas of the server, each with its resource collection links and role
	 * assignments filled in.
	 */
	public static ArrayList<JRSTeamArea> getJRSTeamAreas(JRSHttpClient client) throws Exception {
		Map<String, Object> response = client.httpGet(TEAMS_PATH);
		if (!isOk(response)) {
			// Failing to list the teams is fatal; the per-team reads below are not.
			throw new IOException("Unable to read the team areas: " + response.get(JRSHttpClient.JRS_RESPONSE_CODE)); //$NON-NLS-1$
		}
		ArrayList<JRSTeamArea> teams = MigrationXmlHelper.parseJRSServiceDocument(body(response));
		for (JRSTeamArea team : teams) {
			// The team's own URL is preferred; otherwise the path is built from TEAMS_PATH and the
			// team id.
			String teamPath = team.getUrl() != null ? team.getUrl() : TEAMS_PATH + team.getId();

			// The team path is URL-encoded and appended as the value of the owning-team query
			// parameter.
			Map<String, Object> resources = client.httpGet(PROJECT_RESOURCES_PATH + URLEncoder.encode(teamPath, "UTF-8")); //$NON-NLS-1$
			// If this read fails, the team keeps its resource collections as parsed from the teams
			// collection.
			if (isOk(resources)) {
				MigrationXmlHelper.parseJRSProjectResources(team, body(resources));
			}

			Map<String, Object> members = client.httpGet(teamPath + MEMBERS_PATH);
			if (isOk(members)) {
				// The parsed role assignments are copied into a new HashMap.
				team.setRoleAssignments(new java.util.HashMap<String, ArrayList<String>>(MigrationXmlHelper.parseJRSRoleAssignments(body(members))));
			}
		}
		return teams;
	}
}
