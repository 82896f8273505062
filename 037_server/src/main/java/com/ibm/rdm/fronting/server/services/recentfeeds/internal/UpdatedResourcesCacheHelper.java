/*
 * Keeps a cache of recently modified resources for each project and merges them into one list
 * ordered newest first. At construction, a single-thread executor runs a one-off SPARQL query.
 * That query fills recentResourcesHitsForProjects, per project URL, with up to 100 resource URLs
 * modified within the last getDaysModifiedSince() days. Project entries are created lazily, and
 * each one's UpdatedResourceEntryInitializerTask goes to the same executor, so it runs only after
 * the earlier tasks. getRecentResources throws until every requested entry reports initialized,
 * then draws up to max entries by repeatedly taking the newest head across the per-project lists.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public abstract class UpdatedResourcesCacheHelper <T extends UpdatedResourcesProjectEntry<E>, E>{
	/**
	 * Runs once, on the executor, to collect recently modified resource URLs grouped by project.
	 */
	private class RecentResourcesInitializer implements
	Callable<Boolean> {

		public RecentResourcesInitializer() {
		}
	
		public Boolean call() throws Exception {
			// Holds the map's monitor for the whole query and fill, so other code synchronizing on
			// the same map sees either no results or all of them.
			synchronized (recentResourcesHitsForProjects) {
				String initialEntriesQuery = getInitialEntriesQuery();
	
				Map<String, String[]> paramMap = new HashMap<String, String[]>();
				long currentTimeMillis = System.currentTimeMillis();
				QueryResults queryResults = null;

				// The placeholder spelling must match the replace call below exactly.
				String modifiedSinceClause="FILTER (  ?modified  > \"${MOIDIFIED_SINCE}\"^^xsd:dateTime )"; 
				
				// The casts to long come before the multiplication to avoid int overflow: for 30
				// days the offset is 30 * 86,400,000 = 2,592,000,000 ms, which exceeds
				// Integer.MAX_VALUE.
				long modifiedSince = currentTimeMillis - (long) getDaysModifiedSince()
						* 24l * 60l * 60l * 1000l;
				Date modifiedSinceDate = new Date(modifiedSince);
				// Formatting in UTC with a literal 'Z' produces a string matching the xsd:dateTime
				// typed literal in the filter.
				SimpleDateFormat utcFormat = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String utcDateStr = utcFormat.format(modifiedSinceDate);
				modifiedSinceClause=modifiedSinceClause.replace("${MOIDIFIED_SINCE}", utcDateStr);
				

				logger.debug("Executing the query with modified since clause of "
						+ modifiedSinceClause);
				
				// Builds a synthetic POST context aimed at the configured query URL, because this
				// task runs outside any incoming request.
				IInternalHttpServiceExecutionContext context = getPreAuthContext(HttpConstants.HttpMethod.POST,
						Config.getInstance().getJFSQueryUrl(), null);
				queryResults=QueryServiceUtil.querySparql(
						initialEntriesQuery.replace(
								"${MOIDIFIED_SINCE_FILTER}", modifiedSinceClause),
						context,
						paramMap, true, true);

				if (queryResults != null && queryResults.getResults() != null) {
					for (Result result : queryResults.getResults()) {
						Binding resource = result
								.getBindingByName("resource");
						Binding resourceProj = result
								.getBindingByName("resourceContext");
						// Rows missing either the resource or its context binding are skipped.
						if (resource != null && resourceProj != null) {
							String resUrl = resource.getUri();
							String projUrl = resourceProj.getUri();
						
							List<String> list = recentResourcesHitsForProjects
									.get(projUrl);
							// The first URL seen for a project creates its list, and later URLs
							// are added only while the list holds fewer than 100, so each list
							// keeps the first 100 in result order; repeated URLs are not removed.
							if (list == null) {
								list = new ArrayList<String>();
								recentResourcesHitsForProjects.put(projUrl, list);
								list.add(resUrl);
							} else if (list.size() < 100) {
								list.add(resUrl);
							}
						}
				   }
				}
				
				// Reached only when the query returns normally; if it throws, the exception stays
				// in the Future that the constructor discards, and initialized remains false.
				initialized = true;
				return true;
			}
		}
		
		/**
		 * Pairs an in-memory request, carrying any given headers (null counts as none), with a
		 * canned 200 OK response.
		 */
		private IInternalHttpServiceExecutionContext getPreAuthContext(HttpConstants.HttpMethod method,String url, Map<String, String> headers) {
			HttpResponse response = new BasicHttpResponse(
					new BasicStatusLine(new ProtocolVersion("https", 1, 1),
							200, "OK"));
			HttpRequest request = new BasicHttpRequest(method.toString(),url);
			if (headers == null) {
				headers = new HashMap<String, String>();
			}

			Iterator<String> it = headers.keySet().iterator();
			while (it.hasNext()) {
				String headerName = it.next();
				request.addHeader(new BasicHeader(headerName, headers
						.get(headerName)));
			}
			return new InternalHttpExecutionContext(
					Activator.getInstance(), request, response, true);
		}
	}

	/**
	 * Keyed by project URL and guarded by its own monitor in getUpdatedResourcesProjectEntry.
	 */
	private Map<String, T > updatedRequirementsByProject = new HashMap<String, T>();
	protected final Map<String, List<String>> recentResourcesHitsForProjects = new HashMap<String, List<String>>();
	protected Boolean initialized = new Boolean(false);
	protected static Log logger = LogFactory
			.getLog(UpdatedResourcesCacheHelper.class);
	/**
	 * Accepts every entry; used when a caller supplies no filter.
	 */
	private GetRecentResourcesFilter<E> DEFAULT_FILTER;

	/**
	 * With one thread, tasks run strictly in submission order, so the constructor's initializer
	 * precedes every project-entry task. getClass() resolves to the concrete subclass, so the
	 * thread name carries its simple name.
	 */
	protected final ExecutorService executor = Executors
	.newSingleThreadExecutor(RRSConcurrency.makeThreadFactory("updated-resource"+getClass().getSimpleName()));

	protected UpdatedResourcesCacheHelper () {
		RRSConcurrency.registerExecutor(executor);
		DEFAULT_FILTER = new GetRecentResourcesFilter<E>() {

			public boolean accept(E entry) {
				return true;
			}
		};
		RecentResourcesInitializer historyMoverCommand = new RecentResourcesInitializer();
		executor.submit(historyMoverCommand);
	}
	
	
	protected abstract String getInitialEntriesQuery();
	
	protected abstract int getDaysModifiedSince();

	
	public Map<String, List<String>> getRecentResourcesHitsForProjects() {
		return recentResourcesHitsForProjects;
	}

	/**
	 * Creating the entry, submitting its initializer and caching it all happen under one lock, so
	 * a project gets only one entry and one init task. The returned entry may not be initialized
	 * yet. context must be an IInternalHttpServiceExecutionContext, because it is cast to one.
	 */
	protected T getUpdatedResourcesProjectEntry(String projectUrl,IInternalServiceExecutionContext context) throws Exception {
		T updatedResourcesProjectEntry  = null;
		synchronized (updatedRequirementsByProject) {

			updatedResourcesProjectEntry = updatedRequirementsByProject.get(projectUrl);
			if (updatedResourcesProjectEntry == null) {
				updatedResourcesProjectEntry = primCreateUpdatedResourceProjectEntry(projectUrl);
				UpdatedResourceEntryInitializerTask<T, E> recentFeedEntryInitTask = new UpdatedResourceEntryInitializerTask<T, E>(
						this, (IInternalHttpServiceExecutionContext) context, projectUrl,
						updatedResourcesProjectEntry);
				executor.submit(recentFeedEntryInitTask);
				updatedRequirementsByProject.put(projectUrl, updatedResourcesProjectEntry);
			}
		}
		return updatedResourcesProjectEntry;
	}

	protected abstract T primCreateUpdatedResourceProjectEntry(String projectUrl);

	protected abstract String getUpdated(E entry);

	/**
	 * Performs a k-way merge over snapshots of several project entry lists, each assumed to be
	 * ordered newest first.
	 */
	private class NextResourceHelper {
		List<E[]> entryLists = new ArrayList<E[]>();
		List<Integer> indices = new ArrayList<Integer>();
		private GetRecentResourcesFilter<E> filter;

		public NextResourceHelper(GetRecentResourcesFilter<E> filter) {
			this.filter = filter;
		}

		void addEntryList(List<E> entryList) {
			// Copying to an array fixes the entries at this moment, so later cache changes do not
			// disturb an ongoing merge.
			entryLists.add(entryList.toArray((E[]) new Object[entryList.size()]));
			indices.add(0);
		}

		/**
		 * Each pass scans the current head of every list and compares getUpdated strings
		 * lexicographically. Because "< 1" also accepts equality, a tie goes to the later list.
		 * Example: heads "b" and "b" pick list 1, while heads "a" and "c" pick "c". A head the
		 * filter rejects advances its index and forces another pass, so a choice is returned only
		 * from a pass with no rejections. The method returns null once every list is exhausted.
		 */
		E getNextRequirement() {
			String mostRecentlyModified = null;
			int mostRecentlyModifiedIndex = -1;
			boolean entryFiltered = true;
			// the loop is to handle the case where an entry is filtered out and
			// hence to be jumped;
			while (entryFiltered) {
				entryFiltered = false;
				mostRecentlyModified = null;
				for (int i = 0; i < entryLists.size(); i++) {
					Object[] list = entryLists.get(i);
					Integer index = indices.get(i);
					int iIndex = index.intValue();
					if (iIndex < list.length) {
						E entry = (E) list[iIndex];
						if (filter.accept(entry)) {
							String updated = getUpdated(entry);
							if (mostRecentlyModified == null || mostRecentlyModified.compareTo(updated)< 1) {
								mostRecentlyModified = updated;
								mostRecentlyModifiedIndex = i;
							}
						} else {
							indices.set(i, ++iIndex);
							entryFiltered = true;
						}
					}
				}
				// The winner's index is advanced before the entry is returned, so the next call
				// sees that list's following entry.
				if (mostRecentlyModified != null && !entryFiltered) {
					// found the requirement;
					Integer index = indices.get(mostRecentlyModifiedIndex);
					indices.set(mostRecentlyModifiedIndex, index + 1);
					return entryLists.get(mostRecentlyModifiedIndex)[index];
				}
			}
			return null;
		}
	}

	protected static interface GetRecentResourcesFilter<E> {
		boolean accept(E entry);
	}

	public static class GetRecentResourcesResult<E> {
		public String eTag;
		public List<E> recentResources;

		public GetRecentResourcesResult(List<E> recentResources, String eTag) {
			this.eTag = eTag;
			this.recentResources = recentResources;
		}
	}

	/**
	 * Uses the accept-all filter.
	 */
	public GetRecentResourcesResult<E> getRecentResources(String[] projectUrls, int max, IInternalHttpServiceExecutionContext context) throws Exception {
		return getRecentResources(projectUrls, max, context, DEFAULT_FILTER);
	}
	
	
	public GetRecentResourcesResult<E> getRecentResources(String[] projectUrls, int max, IInternalHttpServiceExecutionContext context,GetRecentResourcesFilter<E> filter) throws Exception {
		NextResourceHelper nextRequirementHelper = new NextResourceHelper(filter);
		UpdatedResourcesProjectEntry<E> updatedRequirementsProjectEntry=null;
		
	    boolean projectEntriesInitialized = true;
        StringBuffer projectsNotYetInitialized = new StringBuffer("Recent feeds for the following projects are not yet initialized " +
        		"this may take few minutes to complete. \r\n");
		// Every project is looked up, which creates and queues loading for new ones, even when an
		// earlier project is already known to be uninitialized.
		for (String projectUrl : projectUrls) {
			updatedRequirementsProjectEntry = getUpdatedResourcesProjectEntry(projectUrl, context);
			if(updatedRequirementsProjectEntry.isInitialized()) {
				nextRequirementHelper.addEntryList(updatedRequirementsProjectEntry.getEntryList());
			} else {
				projectEntriesInitialized = false;
				projectsNotYetInitialized.append(projectUrl).append("\r\n");
			}
		}
		
		// The message names each project that is still loading, one per line.
		if(!projectEntriesInitialized) {
		    /* For the projects whose recent feeds are not yet initialized
	    	 * throw an exception telling that they are still being
	    	 * initialized, as initialization may take a few minutes
	    	 */
			throw new RecentFeedsNotYetInitializedException(projectsNotYetInitialized.toString());
		}
		
		String eTag = null;

		// An ETag is used only for single-project requests; with several projects it stays null
		// and the conditional check is skipped.
		if (projectUrls.length == 1) {
			eTag = updatedRequirementsProjectEntry.getETag();
		}

		if (eTag != null) {
			Header firstHeader = context.getRequest().getFirstHeader(
					"If-None-Match");
			// The If-None-Match value must equal the cached ETag exactly to produce a not-modified
			// response.
			if (firstHeader != null && eTag.equals(firstHeader.getValue())) {
				throw RRSException.newNotModifiedException();
			}

		}
		List<E> result = new ArrayList<E>();
		// A max of zero or less yields an empty list, and the loop also stops early when the merge
		// runs dry.
		for (int count = 0; count < max; count++) {
			E nextRequirement =nextRequirementHelper.getNextRequirement();
			if (nextRequirement == null) {
				break;
			}
			result.add(nextRequirement);
		}

		return new GetRecentResourcesResult<E>(result, eTag);
	}
	
}
