/*
 * Runs a repository query in one of two ways: as a URL read built from the conditions and
 * requested properties, or, for XQuery subclasses, by sending XQuery text. It then parses,
 * filters, sorts and groups the returned feed into a ResultSet. Callers add conditions, properties
 * and a sort order, then either run the query synchronously with run or execute, or schedule it as
 * an Eclipse Job that notifies listeners when done. A shared lock guards the cancelled flag, which
 * cancel sets and doRun checks between stages, so a cancelled scheduled run stops early without
 * notifying listeners.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.Performance;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.repository.client.M7RepositoryClient;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.internal.Debug;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Node;

public abstract class Query {
    private static final String X_COM_TEAM_JRS_QUERY_LIMIT = "X-com-team-jrs-query-limit";
	
	protected Class<? extends Entry> entryClass = Entry.class;
	private QueryProperty groupBy;
	
	private QueryJob job;
	private ListenerList listenerList;
	/**
	 * Guards the cancelled flag and the listener notification loops, so abort waits until any
	 * notification in progress has finished.
	 */
	Object lock;
	private List<QueryParameter> parms;
	protected Map<String, QueryProperty> properties;
	private URL queryBaseURL;
	
	QueryProperty[] sortBy;
	private boolean[] sortDirection;
	private int returnResultsUpToPage = -1;
	private boolean fetchAllProperties = false;

	private StackTraceElement[] stackTrace;
	private boolean cancelled;
	
	/**
	 * -1 means no limit; any other value is sent as the query-limit header, and only on XQuery
	 * requests.
	 */
	protected int maximumResultsSize = -1;
	public Query() {
		job = new QueryJob();
		listenerList = new ListenerList();

		lock = new Object();

		parms = new ArrayList();
		properties = new HashMap<String, QueryProperty>();
	}
	public void addCondition(QueryParameter parameter) {
		parms.add(parameter);
	}

	public void addProperty(QueryProperty... props) {
		for (QueryProperty p : props) {
			properties.put(p.getId(), p);
		}
	}

	public void addQueryListener(QueryListener listener) {
		listenerList.add(listener);
	}
	
	protected boolean prepareQuery(){
		return true;
	}
	
	protected boolean isXQuery(){
		return false;
	}

	URL constructQueryURL() throws MalformedURLException {
		StringBuffer query = new StringBuffer();
		for (QueryParameter condition :  getConditions()) {
			condition.appendTo(query);
		}
		if (fetchAllProperties) {
			if (query.length() > 0)
				query.append('&');
		
			query.append("properties");
		} else if (!properties.isEmpty()) {
			if (query.length() > 0)
				query.append('&');
		
			query.append("properties=");
			for (QueryProperty property : properties.values()) {
				if (!property.isVirtual())
					query.append(encode(property.getId()) + ',');
			}
			// Removes the trailing comma, e.g. non-virtual ids "title" and "tag" give
			// "properties=title,tag", in HashMap iteration order.
			query.deleteCharAt(query.length() - 1);
		}
		// The '?' is added only when something was appended, so a query with no conditions or
		// properties uses the bare base URL.
		if (query.length() != 0)
			query.insert(0, '?');
		return new URL(getQueryBaseUrl().toString() + query.toString());
	}
	
	String constructXQuery(){
		return null;
	}

	
	protected ResultSet doRun(final IProgressMonitor monitor) {
		ResultSet results = new ResultSet(properties, entryClass);
		try {
			prepareQuery();
			URL url = constructQueryURL();
			String xQuery = null;
			// A non-null XQuery selects the branch that sends the query text along with the URL;
			// otherwise only the URL is read.
			if(isXQuery()){
				xQuery = constructXQuery();
			}
			results.setURL(url);
			InputStream response;
			if (xQuery == null) {
				if (Debug.TRACE_QUERY) {
					com.ibm.rdm.core.Tracing.startPerformanceTest("Query Performance", getClass().getSimpleName() + "(" + url + ")");
				}
				
				if (Debug.PERFORMANCE)  {
					Performance.getInstance().start("Query");
				}
	 
				try {
		            // The third argument is the negation of readCachedResults(), which is false
		            // unless a subclass overrides it.
		            response = RepositoryClient.INSTANCE.read(url,new Token[1],!readCachedResults());
				} finally {
					if (Debug.TRACE_QUERY) {
						com.ibm.rdm.core.Tracing.endPerformanceTest("Query Performance", Debug.PERF_QUERY_TARGET);
					}
					
					if (Debug.PERFORMANCE)  {
						Performance.getInstance().end("Query");
					}
					
					if (Debug.TRACE_QUERY_STACK) {
						debugStack();
					}
				}
			} else {
				// The XQuery text is encoded as UTF-8 bytes for the request body.
				ByteArrayInputStream bais = new ByteArrayInputStream(xQuery.getBytes("UTF-8"));
				if (Debug.TRACE_XQUERY) {
					com.ibm.rdm.core.Tracing.startPerformanceTest("XQuery Performance", getClass().getSimpleName() + "(" + url + ")");
					com.ibm.rdm.core.Tracing.message(xQuery);
				}
				if (Debug.PERFORMANCE)  {
					Performance.getInstance().start("Query");
				}

				try {
					Map<String, String> headers = new HashMap<String, String>();
					if (maximumResultsSize != -1)
						headers.put(X_COM_TEAM_JRS_QUERY_LIMIT, Integer.toString(maximumResultsSize));
					response = M7RepositoryClient.query(url, bais, headers);
				} finally {
					if (Debug.TRACE_XQUERY) {
						com.ibm.rdm.core.Tracing.endPerformanceTest("XQuery Performance", Debug.PERF_QUERY_TARGET);
					}
					if (Debug.PERFORMANCE)  {
						Performance.getInstance().end("Query");
					}
					if (Debug.TRACE_XQUERY_STACK) {
						debugStack();
					}
				}
			}
			
			// Cancellation is checked between stages; an early return leaves the results without
			// the OK status.
			if (cancelled)
				return results;
			parseResults(results, response);
			if (cancelled)
				return results;

			if (cancelled)
				return results;
			postProcess(results);
			
			if (cancelled)
				return results;
			
			results.setStatus(new Status(IStatus.OK, "com.ibm.rdm.repository.client", "Query Completed"));
		} catch (Exception e) {
			// Any failure, including the RuntimeException that parseResults throws, becomes an
			// ERROR status carrying the exception message instead of propagating.
			results.setStatus(new Status(IStatus.ERROR, "com.ibm.rdm.repository.client", e.getMessage()));
		}
			

		return results;

	}

	private void debugStack() {
		for (String string : Tracing.getDebugStackString(stackTrace)) {
			Tracing.message(string);
		}
	}
	
	private void debugThreadAccess() {
		Tracing.debugThreadAccess(null);
	}

	protected boolean readCachedResults() {
		return false;
	}

	protected String encode(String id) {
		return id.replaceAll("#", "%23");
	}

	public List<QueryParameter> getConditions() {
		return parms;
	}
	
	protected URL getQueryBaseUrl(){
		return queryBaseURL;
	}
	
	void parseResults(ResultSet results, InputStream response) {
		try {
			Node feed = JRSResultsParser.read(response);
			JRSResultsParser.parseFeed(feed, results);
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			// Rethrown so that doRun records an ERROR status rather than an empty OK result.
			throw new RuntimeException(e);
		}
	}
	
	
	void postProcess(ResultSet results) {
		// The order matters: virtual values are captured first, then each condition filters the
		// results, then sorting runs, then grouping works on the sorted list.
		for (QueryProperty prop : properties.values()) {
			prop.captureVirtual(results);
		}
		
		for (QueryParameter parameter : parms) {
			parameter.filterResults(results);
		}

		if (sortBy != null)
			Collections.sort(results.getEntries(), new ResultsComparator(sortBy));

		if (groupBy != null) {
			// Grouping uses the first sort key. For example, setGroupAndSortBy(A, B, C) sorts by
			// A, B and C, then groups by A and passes B and C on. This needs sortBy, which
			// setGroupAndSortBy always sets together with groupBy.
			QueryProperty[] sortByWithoutGroup = new QueryProperty[sortBy.length-1];
			System.arraycopy(sortBy, 1, sortByWithoutGroup, 0, sortByWithoutGroup.length);			
			groupBy.group(results, sortByWithoutGroup);
		}
	}


	public void removeQueryListener(QueryListener listener) {
		listenerList.remove(listener);
		// Removing the last listener cancels any pending or running job, just as cancel() does.
		if (listenerList.isEmpty()) {
			job.abort();
			job.cancel();
		}
	}

	public ResultSet run(final IProgressMonitor monitor) {
		if (Debug.THREAD_ACCESS_QUERY) {
			debugThreadAccess();
		}
		// Reset so that an earlier cancel does not stop this synchronous run, which happens on the
		// calling thread.
		synchronized (lock) {
			cancelled = false;
		}

		return doRun(monitor);
	}


	public void schedule(long wait) {
		// The stack is captured here, on the scheduling thread, so the tracing in doRun can later
		// show who scheduled the query.
		if (Debug.TRACE_QUERY_STACK || Debug.TRACE_XQUERY_STACK) {
			try {
				throw new Exception();
			}
			catch (Exception e) {
				stackTrace = e.getStackTrace();
			}
		}
		synchronized (lock) {
			cancelled = false;
		}
		job.schedule(wait);
	}

	public void schedule() {
		schedule(150);
	}

	public void reschedule(long wait) {
		// Only the Eclipse job is cancelled, not aborted, and schedule then clears cancelled
		// anyway. A run already in progress therefore still finishes and notifies listeners.
		job.cancel();
		schedule(wait);
	}
	
	public void cancel() {
		// abort sets cancelled, so a running doRun stops at its next check and QueryJob reports
		// CANCEL; job.cancel removes a job that has not started yet.
		job.abort();
		job.cancel();
	}		

	public void setConditions(QueryParameter ...parameters) {
		// Appends to the existing conditions rather than replacing them.
		parms.addAll(Arrays.asList(parameters));
	}

	public void setEntryClass(Class<? extends Entry> clazz) {
		entryClass = clazz;
	}
	
	public Class getEntryClass(){
		return entryClass;
	}



	
	public void setGroupAndSortBy(QueryProperty ...sortOrder) {
		// Needs at least one property: the first one is both the group key and the first sort key.
		groupBy = sortOrder[0];
		sortBy = sortOrder;
	}
	
	void setQueryBaseUrl(URL url){
		queryBaseURL = url;
	}
	
	public  void setRepository(Repository repo){
		// A null repository is ignored, and the previous base URL is kept.
		if (repo!=null)
			setQueryBaseUrl(repo.getResourceQueryUrl());
	}

	public void setSortBy(QueryProperty ...sortOrder) {
		sortBy = sortOrder;
		groupBy = null;
	}
	
	public void setReturnResultsUpToPage(int page){
		returnResultsUpToPage = page;
	}
	
	class QueryJob extends Job {
		public QueryJob() {
			super("Query");
		}

		void abort() {
			synchronized (lock) {
				cancelled = true;
			}
		}

		protected IStatus run(IProgressMonitor monitor) {
			ResultSet results = doRun(monitor);
			synchronized (lock) {
				// Checked under the lock so that an abort cannot slip in between this test and the
				// listener notification.
				if (cancelled) {
					results.setStatus(new Status(IStatus.CANCEL, "com.ibm.rdm.repository.client", "Query Canceled"));
					return results.getStatus();
				}
				
				Object[] listeners = listenerList.getListeners();
				for (int i = 0; i < listeners.length; i++) {
					((QueryListener)listeners[i]).queryFinished(results);
				}
			}
			return results.getStatus();
		}
	}
	
	protected void setFetchAllProperties(boolean fetchAll){
		fetchAllProperties = fetchAll;
	}
	
	public void execute(){
		// Runs on the calling thread and notifies listeners without the cancel check that QueryJob
		// makes.
		ResultSet results = run(null);
		synchronized (lock) {
			Object[] listeners = listenerList.getListeners();
			for (int i = 0; i < listeners.length; i++) {
				((QueryListener)listeners[i]).queryFinished(results);
			}
		}
	}
	
	public void setMaximumResultsSize(int maximumResultsSize) {
		this.maximumResultsSize = maximumResultsSize;
	}
}
