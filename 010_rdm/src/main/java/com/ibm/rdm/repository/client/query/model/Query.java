/*
 * Turns a set of conditions, requested properties, namespaces and an optional text search into a
 * form-style query text and runs it against a repository, returning Results. There are two run
 * paths. run() and the scheduled job POST the text to the repository's query URL (doRun).
 * runOptimized() sends the same condition text through the multi-fetch service and keeps a
 * pagination helper for later pages. Both paths then pull further pages in handlePages and sort or
 * group in postProcess, checking the cancelled flag between stages. Mutators that change the text
 * clear the cached queryString, and cancel() and schedule() share the cancelled flag under lock
 * with the job thread.
 */
package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.client.api.Activator;
import com.ibm.rdm.client.api.MultiFetchServiceClient;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.MultiFetchQueryResults;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.repository.client.internal.Debug;
import com.ibm.rdm.repository.client.query.model.parameters.QueryNode;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class Query implements IQuery {
	
	/**
	 * doRun builds it with the server's error response body as its message and logs it, then puts
	 * it in a failed status instead of throwing it.
	 */
	public static class QueryException extends RuntimeException {

		public QueryException(String text) {
			super ( text );
		}
	}
	
	/**
	 * Cap on how many entries handlePages gathers before it stops asking for pages; -1 in
	 * maximumResultsSize removes the cap.
	 */
	public static final int DEFAULT_MAXIMUM_RESULTS_SIZE = 1000;
	
	/**
	 * Every schedule, reschedule and cancel call goes through this single job instance.
	 */
	private QueryJob job = new QueryJob ();
	protected Repository repository;
	protected Class<? extends Entry> entryClass = Entry.class;
	protected QueryProperty groupBy;
	/**
	 * Guards cancelled between the calling thread and the job thread, and is held while listeners
	 * are told of results.
	 */
	Object lock = new Object ();
	/**
	 * Kept in the order added, because getStringForQueryEquals decides each joining word from the
	 * parameter before it.
	 */
	protected List<QueryParameter> parms = new ArrayList<QueryParameter>();
	/**
	 * Gives the order of the properties= list, while the map below is what Results receives for
	 * parsing.
	 */
	protected List<QueryProperty> propertiesList = new ArrayList<QueryProperty>();
	/**
	 * Keyed by property id at first; constructQuery adds more keys for the same property, so the
	 * map grows after the first build.
	 */
	protected Map<String,QueryProperty> properties = new HashMap<String,QueryProperty>();
	private URL queryBaseURL;
	QueryProperty[] sortBy;
	/**
	 * -1 means no page limit, 0 means only the first page, and n means up to n pages in all,
	 * counting the first.
	 */
	private int returnResultsUpToPage = -1;
	protected boolean cancelled;
	protected int maximumResultsSize = DEFAULT_MAXIMUM_RESULTS_SIZE;
	protected QueryNode rootNode;
	protected boolean filterAdded;
	protected List<QueryNamespace> queryNamespaces = new ArrayList<QueryNamespace>();
	protected List<String> querySelectVariables = new ArrayList<String>();

	private String textSearchString;
	private static final Object DC_TITLE_PARAM = "dc:title";
	private Results.AppendNextPageInput paginationHelper;
	/**
	 * -1 means no pageSize parameter is added to the query URL or the multi-fetch settings.
	 */
	private int pageSize = -1;

	private static final String WILDCARD = "*";

	/**
	 * Cached result of constructQuery; null means it must be rebuilt on the next getQueryString.
	 */
	private String queryString;
	
	/**
	 * When null, the repository's own projects are sent as the owning context.
	 */
	private Project[] resourceContexts;

	/**
	 * Told of the results each time the scheduled query finishes without being cancelled.
	 */
	private final ListenerList<QueryListener> listenerList = new ListenerList<QueryListener>();

	/**
	 * Whether the conditions held in the root node are written as one grouped clause.
	 */
	private boolean useGraphClause;
	
	/**
	 * A namespace shared by several conditions is recorded once; the list keeps first-seen order
	 * for the namespaces= parameter.
	 */
	public void addCondition(QueryParameter parameter) {	
		queryString = null;
		parms.add(parameter);
		QueryNamespace queryNamespace = parameter.getQueryNamespace();
		if ( queryNamespace != null && !queryNamespaces.contains(queryNamespace)) {
			queryNamespaces.add(queryNamespace);
		}
	}

	public void addProperty(QueryProperty... props) {	
		queryString = null;
		for ( QueryProperty p : props) {
			// ResourceProperties.URL is never sent as a property, so it never reaches the
			// properties= list.
			if ( !p.equals ( ResourceProperties.URL ) ) {
				properties.put( p.getId(), p);				
				if ( !queryNamespaces.contains(p.getQueryNamespace()) ) {
					queryNamespaces.add(p.getQueryNamespace());
				}
				propertiesList.add(p);
			}
		}
	}
	
	/**
	 * Built lazily and reused until a mutator sets queryString back to null.
	 */
	public String getQueryString() {
		if ( queryString == null ) {
			queryString = constructQuery ();
		}
		return queryString;
	}
	
	/**
	 * Joins up to four parts with '&': query=, properties=, namespaces= and search=. With no
	 * conditions and no properties the result is empty, even when a text search is set.
	 */
	String constructQuery() {
		StringBuffer query = new StringBuffer ();

		if (!parms.isEmpty() || !properties.isEmpty()) {
			String queryStr = getStringForQueryEquals();
			if (queryStr.length() > 0)
				query.append("query=")
						.append(queryStr);
			if ( !properties.isEmpty()) {
				StringBuffer propertyStr= new StringBuffer ();
				for ( int i = 0; i < propertiesList.size(); i++) {
					if ( i > 0 ) {
						propertyStr.append(",");
					}
					QueryProperty queryProperty = propertiesList.get(i);
					String queryPropertyName = queryProperty.getQueryPropertyName();
					// Optional properties are written as, for example, "OPTIONAL p1,p2", so the
					// server need not match them.
					if ( queryProperty.isOptional()) {
						propertyStr.append ( "OPTIONAL ");
					}
					propertyStr.append ( queryPropertyName );
					// Also registers the property under its query name when that name does not end
					// with the id, and under the id without hyphens, for example "last-modified"
					// also as "lastmodified".
					if ( !queryPropertyName.endsWith(queryProperty.getId())) {
						properties.put(queryPropertyName, queryProperty);	
					}
					properties.put( queryProperty.getId().replaceAll("-", ""), queryProperty);	
				}
				// Skips the properties= part when the list produced no text.
				if ( propertyStr.toString().length() > 0 ) {
					if ( query.length() > 0 ) {
						query.append ( "&");
					}
					query.append("properties=")
						.append(propertyStr.toString());
				}
			}//end for properties
			if ( ! this.queryNamespaces.isEmpty()) {
				String namespaceStr = getNamespacesString();
				if (namespaceStr.length() > 0) {
					if (query.length() > 0) {
						query.append("&");
					}
					query.append("namespaces=")
							.append(namespaceStr);
				}
			}
			
			if( textSearchString != null) {
				if(query.length() > 0) {
					query.append("&");
				}
				query.append("search=")
					 .append(this.textSearchString);
			}
			
		}
		
		return query.toString();	
	}
	
	/**
	 * Gives the same "variable=url" strings as getNamespacesString, but as an array for the
	 * multi-fetch settings in runOptimized.
	 */
	String[] getNamespacesArray() {
		String [] ary = new String [queryNamespaces.size()];
		int i = 0;
		for ( QueryNamespace queryNamespace : queryNamespaces) {
			if ( queryNamespace != null ) {
				ary [i++] = new StringBuilder ().append(queryNamespace.getNamespaceVariable())
	    			.append("=")
	    			.append ( queryNamespace.getNamespaceUrl()).toString();
			}
		}		
		
		return ary;
	}
	
	/**
	 * Comma-separated "variable=url" pairs in the order the namespaces were first seen.
	 */
	private String getNamespacesString() {
		StringBuffer namespaceStr = new StringBuffer ();
		for ( int i = 0; i < queryNamespaces.size(); i++) {
			QueryNamespace queryNamespace = queryNamespaces.get(i);
			if ( queryNamespace != null ) {
				if ( i > 0 ) {
					namespaceStr.append (",");
				}
				namespaceStr.append(new StringBuilder ().append(queryNamespace.getNamespaceVariable())
						.append("=")
						.append ( queryNamespace.getNamespaceUrl()).toString());
			}
		}		
		return namespaceStr.toString();
	}
	
	

	/**
	 * Writes each condition as property name, operator and value. The word after a condition comes
	 * from that condition's own operation: A(or), B, C gives "A union B and C". The last
	 * condition's operation is never used.
	 */
	String getStringForQueryEquals() {
		// With grouping turned on and a root node set, the node tree decides the joins instead of
		// the flat list.
		if (useGraphClause && rootNode != null) {
			return getGraphClauseString();
		}
		StringBuffer queryStr = new StringBuffer();
		for (int i = 0; i < parms.size(); i++) {
			QueryParameter queryParameter = parms.get(i);
			queryStr.append(queryParameter.getQueryPropertyName())
					.append(queryParameter.getSparqlOperator()).append(queryParameter.getSparqlValue());
			
			if (i < parms.size() - 1) {
				if (QueryNode.Operation.or.equals(queryParameter.getOperation())) { 
					queryStr.append(" union ");	
				} else {
					queryStr.append(" and ");
				}
			}					
		}
		return queryStr.toString();
	}
	
	/**
	 * The conditions outside the root node, each as itself, and the root node's conditions as one
	 * clause grouped the way the nodes combine them, all joined with " and ".
	 */
	private String getGraphClauseString() {
		// Collects the conditions held under the root node so that they are written only once,
		// inside the grouped clause.
		List<QueryParameter> inGraph = new ArrayList<QueryParameter>();
		rootNode.getAllParameters(inGraph);
		StringBuffer queryStr = new StringBuffer();
		for (QueryParameter queryParameter : parms) {
			if (!inGraph.contains(queryParameter)) {
				if (queryStr.length() > 0) {
					queryStr.append(" and "); //$NON-NLS-1$
				}
				queryStr.append(queryParameter.toQueryClause());
			}
		}
		String graphClause = rootNode.toQueryClause();
		if (graphClause.length() > 0) {
			if (queryStr.length() > 0) {
				queryStr.append(" and "); //$NON-NLS-1$
			}
			queryStr.append(graphClause);
		}
		return queryStr.toString();
	}

	/**
	 * @param useGraphClause true to write the conditions of the root node as one clause grouped
	 *            the way the nodes combine them (with "and" and "union"), instead of one after the
	 *            other
	 */
	public void setUseGraphClause(boolean useGraphClause) {
		this.useGraphClause = useGraphClause;
		queryString = null;
	}

	public void addQueryListener(QueryListener listener) {
		listenerList.add(listener);
	}

	/**
	 * When the last listener goes, a scheduled or running query is cancelled.
	 */
	public void removeQueryListener(QueryListener listener) {
		listenerList.remove(listener);
		if (listenerList.isEmpty()) {
			cancel();
		}
	}

	/**
	 * A non-200 reply, a parse failure or any exception ends with empty Results carrying an ERROR
	 * status. A cancel seen between stages returns the results so far without the OK status.
	 */
	protected Results doRun() {		
		Results results = null;		
		try {
			String query = getQueryString();	
			RRCRestClient restClient = new RRCRestClient();
			// The query text goes as the UTF-8 body with a text/plain type, and the owning-context
			// header names the projects searched.
			RestResponse restResponse = restClient.performPost(repository, getQueryUrl(), new ByteArrayInputStream(query.getBytes("UTF-8")), HttpContentTypes.TextPlain.getMimeType(), getRequestHeaderAttribute());						
			InputStream inputStream = restResponse.getStream();
			if (200 != restResponse.getResponseCode()) {
				RuntimeException ex = new QueryException(StreamUtil.readStream(inputStream));
				RDMPlatform.log("com.ibm.rdm.repository.client", ex);
				results = new Results(entryClass);
				results.setStatus(new Status(IStatus.ERROR, "com.ibm.rdm.repository.client", "Query Failed", ex));
				return results;				
			}						
			results = parseResults(inputStream);
			if (cancelled) {
				return results;
			}			
			handlePages(results);
			if (cancelled) {
				return results;
			}			
			postProcess(results);
			if (cancelled) {
				return results;
			}		
			results.setStatus(new Status(IStatus.OK, "com.ibm.rdm.repository.client", "Query Completed"));
		} catch (Exception e) {
			results = new Results(entryClass);			
			results.setStatus(new Status(IStatus.ERROR, "com.ibm.rdm.repository.client", IStatus.ERROR, "Query Failed", e));
		} 
		return results;
	}
	
	/**
	 * The owning-context header value is the comma-separated project URLs from
	 * getResourceContextValue.
	 */
	private Map<String,String> getRequestHeaderAttribute(){
		HashMap<String,String> attributes = new HashMap<String,String>();
		attributes.put("net.galbenia.jfs.owning-context", getResourceContextValue());
		return attributes;
	}
	
	/**
	 * For example, pageSize 50 gives the repository query URL followed by "?pageSize=50"; with
	 * pageSize -1 the URL is left as it is.
	 */
	private String getQueryUrl(){
		StringBuffer sb = new StringBuffer();
		sb.append(repository.getQueryUrl());
		char appendChar = '?';
		if (pageSize != -1) {
			sb.append(appendChar);
			appendChar = '&';
			
			sb.append("pageSize=");
			sb.append(Integer.toString(pageSize));
		}
		return sb.toString();
	}
	
	/**
	 * What the query asks, for caching its results: query URL, owning-context projects and query
	 * text.
	 */
	public String getCacheKey() {
		// Newlines keep the three parts apart, so two different queries cannot join into the same
		// key.
		return getQueryUrl() + '\n' + getResourceContextValue() + '\n' + getQueryString();
	}

	private String getResourceContextValue(){

		StringBuffer sb = new StringBuffer();

		// Explicit resource contexts win over the repository's project list; two projects give
		// "url1,url2".
		Project[] projects = resourceContexts == null ? repository.getProjects() : resourceContexts;

		for(int i = 0; i < projects.length; i++) {
			sb.append(projects[i].getUrl());
			if(i != projects.length - 1) {
				sb.append(',');
			}
		}

		return sb.toString();
	}
	
	/**
	 * With returnResultsUpToPage 3 the loop calls appendNextPage twice, so three pages in all. It
	 * stops early once the entry count reaches maximumResultsSize or a call appends nothing.
	 */
	protected void handlePages(Results results) {
		if (returnResultsUpToPage == -1 || returnResultsUpToPage > 0) {
			int pageNum = 1;
			while (((pageNum++ < returnResultsUpToPage) || (returnResultsUpToPage == -1)) && 
				  (results.getEntries().size() < maximumResultsSize || maximumResultsSize == -1)) {
				if (results.appendNextPage(this) == 0) 
					break;				
			} 
		}
	}
	
	/**
	 * QueryJob calls this method, so a scheduled run takes the POST path of doRun, not
	 * runOptimized.
	 */
	protected Results doRun(IProgressMonitor monitor) {
		return doRun();
	}

	protected boolean readCachedResults() {
		return false;
	}
	
	/**
	 * Only '#' is escaped, to "%23"; every other character passes through unchanged.
	 */
	protected String encode(String id) {			
		// TODO: HACK: need better utility to do this
		return id.replaceAll("#", "%23");
	
	}
	
	/**
	 * Returns the backing list itself, not a copy.
	 */
	public List<QueryParameter> getConditions() {
		return parms;
	}

	protected URL getQueryBaseUrl() {
		return queryBaseURL;
	}

	/**
	 * Returns null when the stream is null or parsing throws; a parse failure is logged.
	 */
	Results parseResults(InputStream inputStream) {
		Results results = null;
		try {			
			if (inputStream != null)
				results = new Results(inputStream, properties, entryClass, repository);			
		} catch (Exception e) {
			Activator.LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return results;
	}

	/**
	 * Sorts first, then groups. After setGroupAndSortBy(A, B, C) entries are sorted by A, B, C and
	 * then grouped by A, with B and C passed on as the order inside each group.
	 */
	protected void postProcess(Results results) {
		if (sortBy != null) {
			Collections.sort(results.getEntries(), new ResultsComparator(sortBy));
		}
		
		if (groupBy != null) {
			QueryProperty[] sortByWithoutGroup = new QueryProperty[sortBy.length - 1];
			System.arraycopy(sortBy, 1, sortByWithoutGroup, 0, sortByWithoutGroup.length);
			groupBy.group(results, sortByWithoutGroup);
		}
	}
	
	/**
	 * Runs on the caller's thread and tells no listeners.
	 */
	public Results run() {	
		return doRun();
	}

	/**
	 * Appends to the existing conditions instead of replacing them.
	 */
	public void setConditions(QueryParameter... conditions) {	
		parms.addAll(Arrays.asList(conditions));
	}

	public void setEntryClass(Class<? extends Entry> clazz) {	
		entryClass = clazz;
	}
	
	public Class getEntryClass() {
		return entryClass;
	}
	
	/**
	 * The first property becomes the group property, so sortOrder must hold at least one element.
	 */
	public void setGroupAndSortBy(QueryProperty... sortOrder) {	
		groupBy = sortOrder[0];
		sortBy = sortOrder;
	}

	void setQueryBaseUrl(URL url) {	
		queryBaseURL = url;
	}

	
	/**
	 * Clears any grouping, so postProcess only sorts.
	 */
	public void setSortBy(QueryProperty... sortOrder) {	
		sortBy = sortOrder;
		groupBy = null;
	}

	public void setReturnResultsUpToPage(int page) {		
		returnResultsUpToPage = page;
	}

	/**
	 * Also becomes the page size while none has been set. setMaximumResultsSize(200) then sends
	 * pageSize=200, and later calls leave that page size as it is.
	 */
	public void setMaximumResultsSize(int maximumResultsSize) {		
		this.maximumResultsSize = maximumResultsSize;
		if ( pageSize == -1 ) {
			setPageSize(maximumResultsSize);
		}
	}

	public void setPageSize(final int pageSize) {
		this.pageSize = pageSize;
		
	}

	/**
	 * An "or" node is wrapped in a new "and" node, so the root's own operation is never "or".
	 */
	public void setRootNode(QueryNode node) {
		if (QueryNode.Operation.or.equals(node.getOperation())) {
			node = new QueryNode ( QueryNode.Operation.and, node );
		}
		
		this.rootNode = node;
		this.filterAdded = false;		
	}

	public void setRepository(Repository repository) {		
		this.repository = repository;
	}

	public String getTextSearchString() {
		return textSearchString;
	}

	public void setTextSearchString(String textSearchString) {
		queryString = null;
		this.textSearchString = textSearchString;
	}
	
	/**
	 * Resetting cancelled under lock before scheduling keeps an earlier cancel from suppressing
	 * the new run's results; wait is the job delay in milliseconds.
	 */
	public void schedule (long wait) {
		if (Debug.TRACE_QUERY_STACK || Debug.TRACE_XQUERY_STACK) {
			try {
				throw new Exception ();
			}
			catch ( Exception e) {
			}		
		}		
		synchronized ( lock ) {
			cancelled = false;
		}
		job.schedule(wait);		
	}
	
	/**
	 * Waits 150 ms before the job runs.
	 */
	public void schedule () {	
		schedule ( 150);
	}

	
	
	/**
	 * The pending run is cancelled first; schedule then clears the cancelled flag for the new run.
	 */
	public void reschedule (long delay) {			
		job.cancel ();	
		schedule (delay);
	}
	
	/**
	 * abort sets the flag first, so a run already under way stops at doRun's next cancelled check
	 * and its results reach no listener; job.cancel removes a run that is still waiting.
	 */
	public void cancel () {	
		job.abort ();
		job.cancel ();
	}
	
	
	class QueryJob extends Job  {

		public QueryJob() {
			super ("Query");
		}
		
		void abort () {
			synchronized ( lock ) {
				cancelled = true;
			}
		}
		
	    /**
	     * The cancelled check and the listener loop share the lock, so a cancel cannot land
	     * partway through the notifications. The results' status becomes the job's status.
	     */
	    protected IStatus run(IProgressMonitor monitor) {		
	    	
			Results results = doRun(monitor);
			
			synchronized ( lock ) {
				if (cancelled) {
					results.setStatus(new Status(IStatus.CANCEL, "com.ibm.rdm.repository.client", "Query Canceled"));
					return results.getQueryStatus();
				}
				for (QueryListener listener : listenerList) {
					listener.queryFinished(results);
				}
			}
			return results.getQueryStatus();
		}
	}
	
	/**
	 * Holds the latest multi-fetch page. Each getResults call fetches the page its token points to
	 * and replaces currentResults, so getNextPageUrl then reports the page after it.
	 */
	private class MultiFetchPaginationHelper implements Results.AppendNextPageInput {

		private MultiFetchQueryResults currentResults;

		public MultiFetchPaginationHelper(MultiFetchQueryResults fetchResults) {
			currentResults = fetchResults;
		}

		public String getNextPageUrl() {
			return currentResults.getNextPageUrl();
		}

		public Results getResults(String nextPageToken) throws IOException {
			RestMethodObject restMethodObject = new RestMethodObject();
			// The token is resolved against the repository URL with "multi-fetch" appended, so
			// relative next-page tokens work.
			String nextPageUrl =
					RelativeUriUtil.resolveRelativeUri(repository.getUrlString() + "multi-fetch", nextPageToken);

			currentResults = MultiFetchServiceClient.fetchNextPage(nextPageUrl, repository, restMethodObject);
			if (200 != restMethodObject.getResponseCode()) {
				throw new IOException("Response code != OK: " + restMethodObject.getResponseText());
			}

			// An empty fetch gives empty Results rather than null, so the caller can treat it as a
			// page with nothing to add.
			if (currentResults == null) {
				return new Results(entryClass);
			}

			DescribeQuery.DescribeResults describeResults =
					new DescribeQuery.DescribeResults(repository, currentResults.getDescribeResultMap(),
													  entryClass, maximumResultsSize);

			// More pages remain only while the fetched page names a next-page URL.
			describeResults.setHasMoreResults(currentResults.getNextPageUrl() != null);
			return describeResults;
		}

		public Results reexecute() {
			return runOptimized();
		}

		/**
		 * Swaps in the new page size and page limit for one run and puts the old values back.
		 * runOptimized catches its own exceptions, so the restore lines run for any Exception.
		 */
		public Results reexecute( int newPageSize, int newReturnResultsUpToPage ) {
			int origPageSize = pageSize;
			int origReturnResultsUpToPage = returnResultsUpToPage;
			pageSize = newPageSize;
			returnResultsUpToPage = newReturnResultsUpToPage;

			Results results = runOptimized();

			pageSize = origPageSize;
			returnResultsUpToPage = origReturnResultsUpToPage;
			return results;
		}

		public void setReturnResultsUpToPage(int i) {
			returnResultsUpToPage = i;
		}
	}

	/**
	 * Sends the condition text without the "query=" prefix, the namespace array and the text
	 * search through the multi-fetch service; the properties list is not sent. Paging, postProcess
	 * and the cancelled checks then follow as in doRun.
	 */
	public Results runOptimized() {
		Results results = null;
		try {
			RestMethodObject restMethodObject = new RestMethodObject();
			restMethodObject.getRequestHeaderAttributes().put("net.galbenia.jfs.owning-context", getResourceContextValue());
			MultiFetchUtil.MultiFetchSettings settings =
					MultiFetchUtil.newMultiFetchSettings(textSearchString, getStringForQueryEquals(), getNamespacesArray());
			
			if(-1 != pageSize) {
				settings.setPageSize(pageSize);
			}

			try {
				// Reads the folder and wrapper constraints and the mode from a fresh instance of
				// the entry class, which needs a no-argument constructor. If that fails, the error
				// is logged and the settings go without them.
				Entry entry = entryClass.newInstance();
				settings.setContstraintForFolders(entry.getOptimizedQueryConstraintForFolders());
				settings.setContstraintForWrapperResources(entry.getOptimizedQueryConstraintForWrapperResources());
				settings.setMode(entry.getOptimizedQueryMode());
			} catch (Exception e) {
				Activator.LOGGER.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
			}
			MultiFetchQueryResults fetchResults = MultiFetchServiceClient.fetchResults(settings, repository, restMethodObject);
			// A null fetch or a null map gives empty Results instead of failing.
			Map<String, DescribeResult> fetch = fetchResults == null ? null : fetchResults.getDescribeResultMap();
			
			results = fetch == null ? new Results(entryClass) :
					new DescribeQuery.DescribeResults(repository, fetch, entryClass, maximumResultsSize);

			results.setHasMoreResults(fetchResults == null ? false : fetchResults.getNextPageUrl() != null);
			// Replaced on every run, even when the fetch returned nothing, so getPaginationHelper
			// reflects the latest run.
			paginationHelper = new MultiFetchPaginationHelper(fetchResults);
			if (cancelled) {
				return results;
			}

			if(fetchResults != null) {
				handlePages(results);
			}
			
			if (cancelled) {
				return results;
			}

			postProcess(results);

			if (cancelled) {
				return results;
			}

			// An error the entries were built with stays the status of the run.
			if (results.getQueryStatus() == null)
				results.setStatus(new Status(IStatus.OK, "com.ibm.rdm.repository.client", "Query Completed"));

		} catch (Exception e) {
			results = new Results(entryClass);			
			results.setStatus(new Status(IStatus.ERROR, "com.ibm.rdm.repository.client", IStatus.ERROR, "Query Failed", e));
		}
		return results;
	}

	public QueryProperty[] getSortBy() {
		return sortBy;
	}

	public QueryProperty getGroupBy() {
		return groupBy;
	}

	public Results.AppendNextPageInput getPaginationHelper() {
		return paginationHelper;
	}	
	
	/**
	 * Passing null goes back to the repository's own projects.
	 */
	public void setResourceContext(Project... projects){
		resourceContexts = projects;
	}

    /**
     * Replaces the DC_TITLE_PARAM condition and always resets the text search string.
     * <p/>
     * Uses a lucene text search if the text contains '*' anywhere but at its end,
     * otherwise adds a resource name condition ending with a wildcard.
     * @param text - Title Filter Text
     */
	public void setSearchParamForTitleStartsWith(String text) {
		// The text search is cleared first, so a title that needs no wildcard search drops any
		// earlier search string.
		textSearchString=null;
		//remove existing DC_TITLE_PARAM from condition 
		Iterator<QueryParameter> iter = parms.iterator();
		while (iter.hasNext()) {
			QueryParameter param = iter.next();
			// Only the first matching condition is removed, because the loop breaks after it.
			if (DC_TITLE_PARAM.equals(param.getQueryPropertyName())) {
				iter.remove();
				break;
			}
		}
		queryString=null;
		// Empty text only removes the old title filter and adds nothing.
		if (text.length() != 0) {
			if(requiresLucene(text)) {
				//search string text will set query string to null
				String lucence = FullTextSearchQuery.buildTextSearchString(text, null, false, false);
				setTextSearchString(lucence);
			} else {
				QueryParameter param = ResourceParameters.newResourceNameParameter(appendWildcard(text));
				addCondition(param);
			}
		}
	}

    /**
     * Add wild card if it is not present, at end of string
     * @param text
     * @return the text ending with a wild card
     */
	private String appendWildcard(String text) {
		// "abc" becomes "abc*"; "abc*" comes back unchanged.
		if(!text.endsWith(WILDCARD)) {
			StringBuffer sb = new StringBuffer(text);			
			sb.append(WILDCARD);
			return sb.toString();
		}
		return text;
	}

    /**
     * Checks for existence of wild card
     * @param text
     * @return true if an asterix is found anywhere but at the end
     */
	private boolean requiresLucene(String text) {
		// "ab*" and "*" give false because the only asterisk is last, while "a*b" and "**" give
		// true.
		int asteriskIndex = text.indexOf('*');
		if ((asteriskIndex == -1) || (asteriskIndex == (text.length()-1)))
			return false;
		return true;
	}
}
