package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.common.xml.XMLParser;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Groups sync connections by source server so that one tLogProjectList call per server answers for
 * every project on that server, and caches the answer for one polling period.
 */
public class RqRemoteChangeDetector {

	public static RqRemoteChangeDetector INSTANCE = new RqRemoteChangeDetector();
	
	private static Log logger = LogFactory.getLog(RqRemoteChangeDetector.class);
	
	/**
	 * One client shared by every worker.
	 */
	private final RqRESTReqWeb reqPro = new RqRESTReqWeb();
	
	/**
	 * Holds the connections for one source server; each project is kept once, by its source
	 * project name.
	 */
	private class RqRemoteChangeWorker {
		private Set<String> projectUrls = new HashSet<String>();
		private List<RqSyncConnection> rqConnections = new ArrayList<RqSyncConnection>();
		private long lastFetch = 0;
		private Set<String> results = null;
		private String rqServer;
		private boolean executeMultiFetch = true;
		
		
		public RqRemoteChangeWorker(String destinationServer) {
			this.rqServer = destinationServer;
		}

		/**
		 * A project already held keeps its first connection; later connections for it are ignored
		 * here.
		 */
		public void addConnection(RqSyncConnection connection) {
			if (!this.projectUrls.contains(connection.getSourceProject())) {
				this.projectUrls.add(connection.getSourceProject());
				this.rqConnections.add(connection);
				// The project map is keyed by source server and project name together.
				remoteChangeWorkersByRQProject.put(projectKey(connection), this);
			}
		}
		
		/**
		 * The first call, and any call at least one polling period after the last fetch, refetches
		 * for all projects; calls in between answer from the cached set.
		 */
		public boolean hasChanges(RqSyncConnection connection) {
			if (this.results == null || System.currentTimeMillis() - this.lastFetch >= Config.getInstance().getPollingDuration()) {
				doMultiFetch();
				// The timestamp is set after the fetch, so a slow fetch pushes the next refetch
				// later.
				this.lastFetch = System.currentTimeMillis();
			}
			return this.results.contains(connection.getSourceProject());
		}
		
		private int connectionIndex = 0;
	
		private static final String PROJECT_ELEM_NAME = "Project";
		private static final String NAME_ATTR = "Name";
		private static final String NUMOFTLOGENTRIES_ATTR = "NumOfTlogEntries";
		private static final String tLogProjectList = "/tlogProjectList";
		private static final String PROJECTS_ELEM_START = "<Projects>";
		private static final String PROJECT_ELEM = "<Project Name=\"{0}\" Username=\"{1}\" Password=\"{2}\"/>";
		private static final String PROJECTS_ELEM_END = "</Projects>";

		
		/**
		 * Rebuilds the set of projects with pending tLog entries. An empty connection list leaves
		 * the set empty.
		 */
		private void doMultiFetch() {
			this.results = new HashSet<String>();
			if (!this.rqConnections.isEmpty()) {
				if (executeMultiFetch) {
					// One project URL carries the request for every project; the modulo keeps the
					// rotating index in range as connections are added.
					RqSyncConnection firstConnection = this.rqConnections.get(this.connectionIndex % this.rqConnections.size());
					try {
						InputStream togResults = reqPro.callMethod(firstConnection.getCredentials(), getTLogProjectListUrl(firstConnection), getTLogProjectListInput());
						parseResults(this.results, togResults);
					} catch (Exception e) {
						// A 400 response turns multi-fetch off unless the configuration keeps it
						// on.
						if (e instanceof RqRESTResponseCodeException && 400 == ((RqRESTResponseCodeException) e).getStatusCode()) {
							logger.warn("Error calling /tLogProjectList service", e);						
							this.executeMultiFetch = Config.getInstance().useReqWebTLogProjectList();
							if (this.executeMultiFetch) {
								this.connectionIndex++; // rotate through connections
								logger.warn("Will try /tLogProjectList again in the next sync cycle.");
								// Returns with an empty set, so no project reports changes until
								// the next fetch.
								return;
							} else {
								logger.warn("Will fetch tLogs with 2.0.0.3 behavior.");
							}
						} else {
							logger.error(new StringBuilder("Error invoking multi-fetch for server ").append(rqServer).toString(), e);
						}
						// When the cause is an IOException the set stays empty for this cycle; any
						// other failure marks every project as changed.
						if (!(e.getCause() instanceof IOException)) {
							logger.warn("Will do GET on each project for this cycle (2.0.0.3 behavior)");
							addAllProjects(this.results);
						} else {
							logger.warn("Will not fetch tLogs in this cycle since exception was IOException");
						}
					}
				} else {
					addAllProjects(this.results);
				}
			}
		}

		/**
		 * A project counts as changed only when NumOfTlogEntries parses to a number above zero; a
		 * missing or non-numeric count is skipped.
		 */
		private void parseResults(Set<String> results, InputStream tlogResults) {
			XMLParser xmlParser = new XMLParser(tlogResults);
			for (Element elem : xmlParser.getElementsByName(null, PROJECT_ELEM_NAME)) {
				String name = elem.getAttribute(NAME_ATTR);
				String numOfTlogEntries = elem.getAttribute(NUMOFTLOGENTRIES_ATTR);
				try {
					if (Integer.parseInt(numOfTlogEntries) > 0) {
						results.add(name);
					}
				} catch (Exception e) { }
			}
		}

		/**
		 * Adds to this.results rather than the argument; every caller passes this.results.
		 */
		private void addAllProjects(Set<String> projectResults) {
			for (RqSyncConnection connection : rqConnections) {
				this.results.add(connection.getSourceProject());
			}
		}

		private String encode(String value) throws UnsupportedEncodingException {
			return URLEncoder.encode(value, "UTF-8");
		}

		// Escapes a value for use inside a double-quoted XML attribute
		private String escapeXml(String value) {
			if (value == null) {
				return null;
			}
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
		}
		
		/**
		 * Only the project name is URL-encoded; the source address is appended as given.
		 */
		private String getTLogProjectListUrl(RqSyncConnection connection) throws UnsupportedEncodingException {
			StringBuffer buf = new StringBuffer();
			buf.append(connection.getSourceAddress());
			buf.append("/Servlet/project/");
			buf.append(encode(connection.getSourceProject()));
			buf.append(tLogProjectList);
			
			
			return buf.toString();
		}
		
		/**
		 * Builds one Project element per connection, each with its own user name and decrypted
		 * password, escaped for the double-quoted attributes.
		 */
		private String getTLogProjectListInput() throws RqSecurityException {
			StringBuffer sb = new StringBuffer();
			sb.append(PROJECTS_ELEM_START);
			for (RqSyncConnection connection : rqConnections) {
				RqCredentials credentials = connection.getCredentials();
				sb.append(MessageFormat.format(PROJECT_ELEM, escapeXml(connection.getSourceProject()), escapeXml(credentials.getUserName()), escapeXml(credentials.getPassword().decrypt())));
			}
			sb.append(PROJECTS_ELEM_END);
			return sb.toString();
		}
		
	}
	
	private Map<String, RqRemoteChangeWorker> remoteChangeWorkers = new HashMap<String, RqRemoteChangeWorker>();
	private Map<String, RqRemoteChangeWorker> remoteChangeWorkersByRQProject = new HashMap<String, RqRemoteChangeWorker>();
	
	private static String projectKey(RqSyncConnection connection) {
		return connection.getSourceAddress() + "\u0000" + connection.getSourceProject();
	}
	
	private RqRemoteChangeDetector() {
		
	}
	
	public synchronized void addConnection(RqSyncConnection connection) {
		String destinationServer = connection.getSourceAddress();
		RqRemoteChangeWorker rqRemoteChangeWorker = this.remoteChangeWorkers.get(destinationServer);
		if (rqRemoteChangeWorker == null) {
			rqRemoteChangeWorker = new RqRemoteChangeWorker(destinationServer);
			this.remoteChangeWorkers.put(destinationServer, rqRemoteChangeWorker);
		} 
		rqRemoteChangeWorker.addConnection(connection);
	}
	
	public synchronized boolean hasChanges(RqSyncConnection connection) {
		RqRemoteChangeWorker rqRemoteChangeWorker = this.remoteChangeWorkersByRQProject.get(projectKey(connection));
		if (rqRemoteChangeWorker != null) {
			return rqRemoteChangeWorker.hasChanges(connection);
		} else {
			return true;
		}
	}
}
