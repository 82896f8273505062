package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.services.sync.internal.RqUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Locally track the requirements that have been changed via web so they can be synced to cached server 
 */
public class ChangedRequirementsForSyncUtil {
	
	/**
	 * Upper bound on tracked changes; the oldest entry is dropped once this is exceeded.
	 */
	private static final int MAX_SIZE = 500;
	public static ChangedRequirementsForSyncUtil INSTANCE = new ChangedRequirementsForSyncUtil();
	private static Log logger = LogFactory.getLog(ChangedRequirementsForSyncUtil.class);

	/**
	 * Dates are compared as strings, so their format must sort lexically in time order.
	 */
	public static class RequirementChange {
		public String uri;
		public String projectId;
		public String lastModfiedDate;
		public static RequirementChange create(String requestURI,
				String projectId, String lastModifiedDate) {
			RequirementChange change = new RequirementChange();
			change.uri = requestURI;
			change.projectId = projectId;
			change.lastModfiedDate = lastModifiedDate;
			return change;
		}
	}
	
	// changes are maintain sorted by last modified date
	private LinkedList<RequirementChange> changes = new LinkedList<RequirementChange>();
	private String earliestDateTracked;		// earliest date change that has been tracked
	
	
	private ChangedRequirementsForSyncUtil() {
	}

	/**
	 * Register a modification to a requirement so that cached server can sync with it
	 */
	public void registerChange(String requestURI, String projectUrl,
			HttpResponse jfsPutResponse) {
		try {
			if (Config.getInstance()
					.isSynchonising()) {
				Header[] lastModifiedHeaders = jfsPutResponse
						.getHeaders("X-Last-Modified-XSD");
				if (lastModifiedHeaders == null || lastModifiedHeaders.length == 0) {
					logger.info("No X-Last-Modified-XSD header in JFS put response.");
				} else {
					String lastModifiedDate = lastModifiedHeaders[0].getValue();
					// The project id is the last path segment, e.g. ".../projects/abc" gives
					// "abc"; a URL without a slash is used whole.
					String projectId = projectUrl.substring(projectUrl.lastIndexOf('/')+1);
					synchronized (changes) {
						if (earliestDateTracked == null)
							earliestDateTracked = lastModifiedDate;
						changes.addLast(RequirementChange.create(requestURI, projectId, lastModifiedDate));
						logger.info("Registered change uri="+requestURI+" projectId="+projectId+" lastModifiedDate="+lastModifiedDate);						
						// prune list to avoid overflow
						if (changes.size() > MAX_SIZE) {
							changes.removeFirst();
							earliestDateTracked = changes.getFirst().lastModfiedDate;
						}
					}
				}
			}  else {
				logger.info("Not syncronizing");
			}
		} catch (Exception e) {
			logger.fatal("Exception registering change for sync.",e);
		}
	}

	/**
	 * Return list of the changed requirements that require syncing
	 */
	public List<RequirementChange> getChangedRequirements(String searchDate, String beforeDate) {
		// The first call only starts tracking from the current time, and returns null.
		if (earliestDateTracked == null) {
			// haven't tracked any changes. track from now
			earliestDateTracked = RqUtils.getJFSQueryDate(Calendar.getInstance().getTime());
			logger.info("earliest date tracked is null. Setting to "+earliestDateTracked+" and returning null");
			return null;
		}
		if (searchDate.compareTo(earliestDateTracked) < 0) {
			logger.info("earliest date tracked "+earliestDateTracked+" is later than requested date "+searchDate+". Returning null");
			// we only track since then...
			return null;
		}
		List<RequirementChange> result = new ArrayList<RequirementChange>();
		Map<String,RequirementChange> changeByUri = new HashMap<String, RequirementChange>(); 
		synchronized (changes) {
			for (RequirementChange change : changes) {
				// Entries past beforeDate are skipped; entries may not be appended in date order.
				if (change.lastModfiedDate.compareTo(beforeDate) > 0)
					continue;
				if (change.lastModfiedDate.compareTo(searchDate) > 0) {
					// remove earlier change record for URI
					RequirementChange existingChange = changeByUri.get(change.uri);
					if (existingChange != null) {
						// Keeps only the latest change per URI, placed where that change falls in
						// date order.
						result.remove(existingChange);
					}
					result.add(change);					
					changeByUri.put(change.uri, change);
				}
			}
		}
		return result;
	}
	
	
}
