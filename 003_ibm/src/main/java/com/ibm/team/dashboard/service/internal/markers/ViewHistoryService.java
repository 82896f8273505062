/*
 * Serves a signed-in user's view history as HTTP: GET returns a page of the newest stored markers
 * as JSON or an Atom feed, POST records or refreshes a marker, and DELETE removes one. Each marker
 * is keyed by user, project, uri and uri2, and every lookup by that key also deletes older
 * duplicates. After a POST creates a new marker, the store is trimmed. Plain markers are capped at
 * a configured count, while configuration markers are capped per component and by component count.
 * Reads, writes and deletes all go through the repository query and item services, and writes run
 * inside a transaction.
 */
package com.ibm.team.dashboard.service.internal.markers;

import com.ibm.team.dashboard.service.internal.Messages;
import com.ibm.team.dashboard.service.markers.Marker;
import com.ibm.team.dashboard.service.markers.MarkersPackage;
import com.ibm.team.dashboard.service.markers.query.BaseMarkerQueryModel.MarkerQueryModel;
import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.web.jsp.JspEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewHistoryService extends TeamRawService implements IViewHistoryService {
	static final Log LOG = LogFactory.getLog(ViewHistoryService.class);
	static final String AtomNs = "http://www.w3.org/2005/Atom";
	static final String SyndicationNs = "http://www.ibm.com/jazz/0.1.0/syndication";
	static final int ATOM_PAGE_UNAVAILABLE = -1;
	/**
	 * These two type values choose, in scrubMarkers, whether a new marker is trimmed per component
	 * or by a plain count.
	 */
	static final String GLOBAL_CONFIGURATION_TYPE = "com.ibm.team.configuration.web.globaltype";
	static final String LOCAL_CONFIGURATION_TYPE = "com.ibm.team.configuration.web.localtype";

	/**
	 * Builds the feed, stores it on the request under the HistoryFeed class name, and forwards to
	 * a JSP, which reads it back from that attribute and renders it.
	 */
	@Override
	public void perform_GET(String uri, final HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// JSON is the default: Atom is used only when the request says it accepts
		// application/atom+xml.
		boolean isJSON = !ServletRequestUtil.isMimeTypeAcceptable(request, "application/atom+xml", null);
		
		HistoryFeed feed = performQuery(request, isJSON);
		
		try {
			// The attribute must be set before the JSP runs, because the page reads the feed from
			// it.
			request.setAttribute(HistoryFeed.class.getName(), feed);

			if(isJSON) {
				JspEngine.service(request, response, "/WEB-INF/dashboard-internal/ViewHistoryJSON.jsp");
			} else {
				JspEngine.service(request, response, "/WEB-INF/dashboard-internal/ViewHistoryAtomFeed.jsp");
			}
		}
		catch(ServletException e){
			// Ignore
		}
		catch (Exception e) {
			// Any non-servlet failure while rendering is written back to the client as a
			// serialized error response.
			ServerHttpUtil.serializeError(request, response, e);
		}
		
	}
	
	/**
	 * Looks up the contributor for a user id and fetches only the email property of that item, so
	 * the full contributor record is not loaded.
	 */
	String userEmail(String user) {
		try {
			IContributorService contributorService = getService(IContributorService.class);
			IRepositoryItemService itemService = getService(IRepositoryItemService.class);
			IContributorHandle userHandle = contributorService.fetchContributorByUserId(user);
			// An unknown user id gives an empty string, not null, so the feed's email cache stores
			// it and skips the lookup next time.
			if(userHandle == null) {
				return ""; //$NON-NLS-1$
			}
			else {
				return ((IContributor) itemService.fetchItem(userHandle, new String[] { IContributor.EMAIL_ADDRESS_PROPERTY })).getEmailAddress();
			}
		}
		catch(TeamRepositoryException e) {
			// Wrapped unchecked because HistoryFeed.getEmail calls this from JSP getters that
			// declare no repository exception.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Filters markers to the current user plus any optional request filters, orders them newest
	 * first, slices out one page, fetches those items in full, and wraps them as feed entries.
	 */
	private HistoryFeed performQuery(HttpServletRequest request, boolean isReturnJson) throws IOException {
		IServerQueryService queryService = getService(IServerQueryService.class);
		MarkerQueryModel queryModel = MarkerQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		
		query.orderByDsc(queryModel.timestamp());
		
		List<IPredicate> filters = new ArrayList<IPredicate>();
		
		// check the exclude URI filter
		String[] excludes = request.getParameterValues("exclude"); //$NON-NLS-1$
		if(excludes != null) {
			// Every uri given through repeated exclude parameters is kept out of the results.
			filters.add(queryModel.uri()._in(excludes)._not());
		}
		
		// check for user argument
		String userParameter = request.getParameter("user"); //$NON-NLS-1$
    	if (userParameter != null) {
			LOG.warn("The \"user\" parameter to view history service is deprecated; view history now always returns the view history of the logged in user.");
		}
		// The user filter always comes from the session, which means the list holds at least one
		// predicate and the combined filter below is never null.
		String user = getTeamServiceContext().getUserid();
		filters.add(queryModel.user()._eq(user));
		
		// check for URI2 argument
		String uri2 = request.getParameter("uri2"); //$NON-NLS-1$
		if(uri2 != null)
			filters.add(queryModel.uri2()._eq(uri2));
		
		// check for application argument
		String application = request.getParameter("application"); //$NON-NLS-1$
		if(application != null)
			filters.add(queryModel.application()._eq(application));
		
		// check for project argument
		String project = request.getParameter("project"); //$NON-NLS-1$
		if(project != null)
			filters.add(queryModel.project()._eq(project));
		
		// check for type argument
		String[] types = request.getParameterValues("type"); //$NON-NLS-1$
		if(types != null)
			filters.add(queryModel.type()._in(types));
		
		// Paging defaults to five entries from index 0, and a non-numeric value falls back to
		// these defaults.
		int size = getParameter(request, "size", 5); //$NON-NLS-1$
		int startIndex = getParameter(request, "startIndex", 0); //$NON-NLS-1$
		
		// Folds the predicates left to right with AND. For example, user, then type, then project
		// becomes ((user AND type) AND project).
		IPredicate filter = null;
		for(IPredicate predicate : filters) {
			if(filter == null) {
				filter = predicate;
			}
			else {
				filter = filter._and(predicate);
			}
		}
		
		// The filter is set before the query runs, and the newest-first order set earlier decides
		// which markers fall on each page.
		query.filter(filter);
		
		HistoryFeed feed = this.new HistoryFeed(this, getTeamServiceContext().getUserid());
		
		try {
			// All matching handles are loaded, and the page is then cut from that array in memory.
			IItemQueryResult queryResult = queryService.uncommittedQueryItems(query, IQueryService.EMPTY_PARAMETERS);
			
			IItemHandle[] queryResultArray = queryResult.toHandleArray();
			
			// For example, with 12 handles, startIndex 10 and size 5, end is min(12, 15) = 12, so
			// only indices 10 and 11 are fetched. A startIndex of 12 or more fetches nothing.
			int end = Math.min(queryResultArray.length, startIndex + size);
			List<IItemHandle> toFetchResults = new ArrayList<IItemHandle>();
			for(int i=startIndex; i<end;i++) {
				toFetchResults.add(queryResultArray[i]);
			}
			
			IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
			IItem[] items = repositoryItemService.fetchItems(toFetchResults.toArray(new IItemHandle[0]), IRepositoryItemService.COMPLETE);
			// The size recorded here is the number of items fetched for this page, not the total
			// number of matching markers.
			feed.setTotalSize(items.length);
			
			for(int i=0;i<items.length;i++) {
				feed.entries.add(new HistoryEntry(feed,(Marker) items[i]));
			}
		} catch(TeamRepositoryException tre) {
			// On a query failure the feed comes back empty, and the error is logged only at debug
			// level.
			LOG.debug("Error performing resource marker item query", tre);
		}
				
		return feed;
	}
	
	/**
	 * Reads an integer request parameter. An absent or non-numeric value such as "abc" returns
	 * defaultVal.
	 */
	static int getParameter(HttpServletRequest request, String name, int defaultVal) {
		String result = request.getParameter(name);
		if(result != null) {
			try {
				return Integer.valueOf(result).intValue();
			}
			catch(NumberFormatException e) {
				return defaultVal;
			}
		}
		return defaultVal;
	}
	
	/**
	 * Maps an absent parameter to an empty string, so callers can call getBytes and equals without
	 * a null check.
	 */
	static String getParameter(HttpServletRequest request, String name) {
		String result = request.getParameter(name);
		return result == null? "" : result; //$NON-NLS-1$
	}
	
	/**
	 * Checks each field in a fixed order and answers 400 at the first failure. Only after every
	 * check passes does it stamp the current time and record the marker.
	 */
	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String iconUri = request.getParameter("iconUri"); //$NON-NLS-1$
		String urival = request.getParameter("uri"); //$NON-NLS-1$
		String urival2 = request.getParameter("uri2"); //$NON-NLS-1$
		String application = getParameter(request, "application"); //$NON-NLS-1$
		String user = getTeamServiceContext().getUserid();
		String type = getParameter(request, "type"); //$NON-NLS-1$
		String label = getParameter(request, "label"); //$NON-NLS-1$
		String project = getParameter(request, "project"); //$NON-NLS-1$
		String data = getParameter(request, "data"); //$NON-NLS-1$
		
		// Data and String parameters cannot exceed byte limit
		if(project.getBytes().length > 250) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Project parameter exceeds byte limit."); //$NON-NLS-1$
			return;
		}
		
		// reject non application/x-www-form-urlencoded POST operations
		String ct = request.getContentType();
		// A content type is required, and it must start with the form-encoded type. Values such as
		// "application/x-www-form-urlencoded; charset=UTF-8" still pass.
		if(! (ct != null && ct.startsWith("application/x-www-form-urlencoded"))) { //$NON-NLS-1$
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Call to POST must have application/x-www-form-urlencoded Content Type"); //$NON-NLS-1$
			return;
		}
		
		// Data and String parameters cannot exceed byte limit
		if(user != null) {
			if(user.getBytes().length > 250) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "User parameter exceeds byte limit."); //$NON-NLS-1$
				return;
			}
		}
		// Byte lengths use the platform default charset, so a multi-byte value can exceed 250
		// bytes with fewer than 250 characters.
		if(application.getBytes().length > 250) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Application parameter exceeds byte limit."); //$NON-NLS-1$
			return;
		}
    	if(type.getBytes().length > 250) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Type parameter exceeds byte limit."); //$NON-NLS-1$
			return;
		}
		// The URL constructor rejects a string with no protocol or an unknown one, so a relative
		// path such as "/foo" fails here.
		if(iconUri != null) {
			// Validate the iconUri is a valid URI
			try {
				new URL(iconUri);
			} catch(MalformedURLException mfe) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The provided iconUri is not a valid URI"); //$NON-NLS-1$
				return;
			}
			if(iconUri.getBytes().length > 1000) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "IconURI parameter exceeds byte limit."); //$NON-NLS-1$
				return;
			}
		}
	    else {
			// A missing icon is stored as an empty string, while a missing uri2 stays null and
			// later means "uri2 is null" in the key lookup.
			iconUri = ""; //$NON-NLS-1$
		}
    	// The uri is required, and the label and data limits are checked only once a uri is
    	// present. A request without a uri fails with "Missing URL parameter" only after the
    	// earlier checks pass.
    	if(urival != null) {
    		// Validate the uri is a valid URI
    		try {
				new URL(urival);
			} catch(MalformedURLException mfe) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The provided URI is not a valid URI"); //$NON-NLS-1$
				return;
			}
    		if(urival.getBytes().length > 1000) {
    			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "URI parameter exceeds byte limit."); //$NON-NLS-1$
				return;
    		}
    		
    		if(urival2 != null) {
        		// Validate the uri2 is a valid URI
        		try {
    				new URL(urival2);
    			} catch(MalformedURLException mfe) {
    				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The provided URI2 is not a valid URI"); //$NON-NLS-1$
    				return;
    			}
        		if(urival2.getBytes().length > 1000) {
        			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "URI2 parameter exceeds byte limit."); //$NON-NLS-1$
    				return;
        		}
    		}
    		// Labels are capped at 250 bytes, and data gets a far larger 32768-byte allowance.
    		if(label.getBytes().length > 250) {
    			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Label parameter exceeds byte limit."); //$NON-NLS-1$
				return;
    		}
    		if(data.getBytes().length > 32768) {
    			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Data parameter exceeds byte limit."); //$NON-NLS-1$
				return;
    		}
    	}
    	else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing URL parameter"); //$NON-NLS-1$
			return;
		}
		
		// The server clock, not the client, sets the timestamp that orders the history and decides
		// which markers are trimmed.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		this.recordMarker(urival, urival2, iconUri, application, user, type, label, project, data, timestamp);
	}
	
	/**
	 * Resolves the repository item type for Marker by the model's class name in the markers
	 * namespace. createItem relies on it to make new markers.
	 */
	private IItemType getMarkerType() {
		return IItemType.IRegistry.INSTANCE.
				getItemType(MarkersPackage.eINSTANCE.getMarker().getName(),
						"com.ibm.team.markers"); //$NON-NLS-1$
	}
	
	/**
	 * Updates the marker with the same user, project, uri and uri2 if one exists, or creates it
	 * otherwise. Trimming runs only when a new marker was made.
	 */
	void recordMarker(final String urival, final String urival2, final String iconUri, final String application, final String user, final String type, final String label, final String project, final String data, final Timestamp timestamp) {
		ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		try {
			// The lookup and the save share one transaction, so the existing-marker check and the
			// write happen together. The runnable reports whether a new item was created.
			Boolean created = (Boolean) transactionService.runInTransaction(false, new ITransactionRunnable<Boolean>() {
				public Boolean run() throws TeamRepositoryException {
					IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
					boolean created = false;
					// Because the lookup also deletes duplicates, at most one marker per key
					// remains after this call.
					Marker marker = queryForExistingMarker(urival, urival2, user, project);
					if(marker == null) {
						created = true;
						IItemType markerType = getMarkerType();
						marker = (Marker) markerType.createItem();
						// The identity fields (uri, user, project, uri2) are set only on creation.
						// On an existing marker they already match the key used to find it.
						marker.setContextId(IContext.PUBLIC);
						marker.setUri(urival);
						marker.setUser(user);
						marker.setProject(project);
		    			marker.setUri2(urival2);
					}
	    			
	    			// Everything else is overwritten on every post. The new timestamp moves a
	    			// revisited resource back to the top of the history.
	    			marker.setApplication(application);
	    			marker.setType(type);
	    			
	    			marker.setIconUri(iconUri);
	    	    	marker.setLabel(label);
	    	    	marker.setData(data);
	    	    	marker.setTimestamp(timestamp);
	    	    	
	    	    	repositoryItemService.saveItem(marker);
	    			return created;
				}
			});
			// Trimming runs after the transaction returns and only on creation, because updating
			// an existing marker does not raise the count.
			if(created) {
				scrubMarkers(user, type, project, urival2);
			}
		} catch (TeamRepositoryException e) {
			// Failures are only traced, so the POST still returns normally to the client.
			LOG.trace("recordMarker failed", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Builds a parameterized query for the marker key. Each newStringArg call takes the next
	 * positional argument, so the arguments list must be filled in the same order: uri, user, then
	 * uri2 and project when they are non-null.
	 */
	private Marker queryForExistingMarker(String uri, String uri2, String user, String project) throws TeamRepositoryException {
		MarkerQueryModel queryModel = MarkerQueryModel.ROOT;
		IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		// Both args are made here, uri first, which is why uri is added to the list before user.
		IPredicate uriPred = queryModel.uri()._eq(itemQuery.newStringArg());
		IPredicate userPred = queryModel.user()._eq(itemQuery.newStringArg());
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(uri);
		arguments.add(user);
		IPredicate uri2Pred;
		// A null uri2 matches markers whose uri2 is null. It uses no argument slot, so nothing is
		// added to the list.
		if(uri2 == null) {
			uri2Pred = queryModel.uri2()._isNull();
		}
		else {
			uri2Pred = queryModel.uri2()._eq(itemQuery.newStringArg());
			arguments.add(uri2);
		}
		IPredicate projectPred;
		if(project == null) {
			projectPred = queryModel.project()._isNull();
		}
		else {
			projectPred = queryModel.project()._eq(itemQuery.newStringArg());
			arguments.add(project);
		}
		// The nesting order of the AND does not change the match, but the argument order above
		// must follow the order in which the args were created.
		itemQuery.filter(projectPred._and(uri2Pred._and(userPred._and(uriPred))));
		// This also deletes any extra markers sharing the key, so index 0 is the newest survivor,
		// or the result is empty.
		List<Marker> markers = queryReturningUniqueOnly(itemQuery, arguments.toArray());
		if (markers.isEmpty())
			return null;
		return markers.get(0);
	}
	
	// If there are duplicates, then this attempts to clean this up by 
	// removing the duplicate markers, keeping the most recent one.
	// This function only returns the unique non-duplicate markers
	// of the query param.
	private List<Marker> queryReturningUniqueOnly(IItemQuery itemQuery,
			Object[] arguments) throws TeamRepositoryException {
		MarkerQueryModel queryModel = MarkerQueryModel.ROOT;	
		// Newest first, so the first marker seen for each key is kept and every later, older
		// equivalent goes on the delete list.
		itemQuery.orderByDsc(queryModel.timestamp());
		List<Marker> results = queryMarkers(itemQuery, arguments);
		List<Marker> dataList = new ArrayList<Marker>();
		List<Marker> deleteList = new ArrayList<Marker>();
		for(Marker marker : results) {
			boolean unique = true;
			for(Marker alreadyInsertedMarker : dataList) {
				// Each marker is compared with every kept one, so the work grows with the square
				// of the result size.
				if(isMarkersEquivalent(marker, alreadyInsertedMarker)) {
					deleteList.add(marker);
					unique = false;
					break;
				}
			}
			if(unique)
				dataList.add(marker);
		}
		// Deletion waits until the scan ends, so the list being compared is not changed during the
		// loop.
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		for(Marker markerToDelete : deleteList) {
			itemService.deleteItem(markerToDelete);
		}
		return dataList;
	}
	
	/**
	 * Reads the query in batches of 2048 handles, fetches each batch in full, and collects working
	 * copies so callers can change or delete them.
	 */
	private List<Marker> queryMarkers(IItemQuery itemQuery, Object[] arguments) throws TeamRepositoryException {
		IServerQueryService queryService = getService(IServerQueryService.class);
		IItemQueryResult queryItems = queryService.queryItems(itemQuery, arguments);
		List<Marker> results = new ArrayList<Marker>();
		try {
			while(queryItems.hasNext()) {
				IItemHandle[] handles = queryItems.nextHandles(2048);
				IItem[] markers = getService(IRepositoryItemService.class).
						fetchItems(handles, IRepositoryItemService.COMPLETE);
				
				// Each item is cast to Marker, so the query must target the marker model.
				for (IItem marker : markers)
					results.add((Marker)marker.getWorkingCopy());
			}
		}
		finally {
			// The result is closed in the finally block even if a fetch throws.
			queryItems.close();
		}
		return results;
	}
	
	// Two markers are equivalent when their user, project, uri and uri2 match.
	// The type, label, iconUri and data do not matter.
	private boolean isMarkersEquivalent(Marker left, Marker right) {
		// Type, label, icon and data are left out, so two markers that differ only in those fields
		// count as duplicates.
		if(isValuesEquivalent(left.getUser(), right.getUser()) &&
		   isValuesEquivalent(left.getProject(), right.getProject()) &&
		   isValuesEquivalent(left.getUri(), right.getUri()) &&
		   isValuesEquivalent(left.getUri2(), right.getUri2()))
			return true;
		return false;
	}
	
	// Checks if two attribute values are the same. 
	private boolean isValuesEquivalent(String left, String right) {
		// The reference check also covers both values being null, which counts as equal. Exactly
		// one null counts as different.
		if(left == right)
			return true;
		if(left == null)
			return false;
		if(right == null)
			return false;
		return left.equals(right);
	}
	
	/**
	 * Selects all markers of one user, type and project, newest first, then trims them either by
	 * configuration rules or by a plain count. The arguments are added as user, type, then project
	 * when it is non-null, matching the order the args were created.
	 */
	void scrubMarkers(String user, String type, String project, String uri2) throws TeamRepositoryException {
		IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(MarkerQueryModel.ROOT);
		MarkerQueryModel queryModel = MarkerQueryModel.ROOT;
		IPredicate userPred = queryModel.user()._eq(itemQuery.newStringArg());
		IPredicate typePred = queryModel.type()._eq(itemQuery.newStringArg());
		List<Object> arguments = new ArrayList<Object>();
		arguments.add(user);
		arguments.add(type);
		IPredicate projectPred;
		if(project == null) {
			projectPred = queryModel.project()._isNull();
		}
		else {
			projectPred = queryModel.project()._eq(itemQuery.newStringArg());
			arguments.add(project);
		}
		itemQuery.filter(projectPred._and(userPred._and(typePred)));
		itemQuery.orderByDsc(queryModel.timestamp());
		
		// A local configuration marker with a component uri2, or any global configuration marker,
		// gets the per-component rules. All other markers are capped by count.
		if((uri2 != null && type.equals(LOCAL_CONFIGURATION_TYPE)) || type.equals(GLOBAL_CONFIGURATION_TYPE))
			this.scrubContextMarkers(itemQuery, arguments.toArray());
		else
			this.scrubMarkersBeyondMaxLength(itemQuery, arguments.toArray());
	}
	
	/**
	 * Keeps the newest limit handles and deletes the rest, working from the end of the
	 * newest-first array.
	 */
	void scrubMarkersBeyondMaxLength(IItemQuery itemQuery, Object[] arguments) throws TeamRepositoryException {
		IServerQueryService queryService = getService(IServerQueryService.class);
		// A configured value of zero or less becomes 1, so the newest marker always survives. For
		// example, with limit 3 and 5 handles, the handles at indices 4 and 3 are deleted.
		int limit = Math.max(1, getIntegerConfigProperty("ResourcesMarkersScrub")); //$NON-NLS-1$
		IItemQueryResult result = queryService.queryItems(itemQuery, arguments);
		IItemHandle[] items = result.toHandleArray();
		int size = items.length;
		
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		// Each pass decrements size before indexing, so the last, oldest handle goes first.
		while(size > limit) {
			itemService.deleteItem(items[--size]);
		}
	}
	
	// Scrubs configuration markers of the query.
	// Each component keeps at most the configured number of configurations,
	// and the number of components is limited by the component limit.
	private void scrubContextMarkers(IItemQuery itemQuery, Object[] arguments) throws TeamRepositoryException {
		// Both limits are forced to be at least 1.
		int COMPONENT_LIMIT = Math.max(1, getIntegerConfigProperty("ComponentMarkersScrub")); //$NON-NLS-1$ 
		int CONFIGURATION_LIMIT = Math.max(1, getIntegerConfigProperty("ConfigurationMarkersScrub")); //$NON-NLS-1$
		List<Marker> allContextMarkers = queryMarkers(itemQuery, arguments);
		List<Marker> deleteList = new ArrayList<Marker>();
		Map<String, List<String>> contextsMap = new HashMap<String, List<String>>();
		
		// creates a map of components to configuration URIs for the current user and project
		for(Marker marker : allContextMarkers) {
			Set<String> componentKeys = contextsMap.keySet();
			
			// if number of components exceeds the component limit, delete the current marker and stop.
			if(componentKeys.size() > COMPONENT_LIMIT) {
				// Once the map holds more components than the limit, this marker is deleted and
				// the scan stops. Markers after it are left untouched.
				deleteList.add(marker);
				break;
			}
			
			String configurationUri = marker.getUri();
			String componentUri = marker.getUri2();
			if(!componentKeys.contains(componentUri)) {
				List<String> configurations = new ArrayList<String>();
				configurations.add(configurationUri);
				contextsMap.put(componentUri, configurations);
			}
			else {
				List<String> configurations = contextsMap.get(componentUri);
				// Because the list is newest first, each component keeps its most recent
				// configurations. For example, with a limit of 2 and three markers for the same
				// component, the third and oldest is deleted.
				if(configurations.size() >= CONFIGURATION_LIMIT) {
					deleteList.add(marker);
				} else
					configurations.add(configurationUri);
			}
		}
		
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		for(Marker markerToDelete : deleteList) {
			itemService.deleteItem(markerToDelete);
		}
	}
	
	/**
	 * Checks the parameters like POST does, then deletes the single marker matching the user,
	 * project, uri and uri2 key. When no marker matches, the request still ends with no error.
	 */
	public void perform_DELETE(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String urival = request.getParameter("uri"); //$NON-NLS-1$
		String urival2 = request.getParameter("uri2"); //$NON-NLS-1$
		String user = getTeamServiceContext().getUserid();
		String project = getParameter(request, "project"); //$NON-NLS-1$
		
		if (project.getBytes().length > 250) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Project parameter exceeds byte limit."); //$NON-NLS-1$
			return;
		}
		// Refuse anything that is not application/x-www-form-urlencoded
		String ct = request.getContentType();
		if (!(ct != null && ct.startsWith("application/x-www-form-urlencoded"))) { //$NON-NLS-1$
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Call to POST must have application/x-www-form-urlencoded Content Type"); //$NON-NLS-1$
			return;
		}

		// Data and String parameters cannot exceed byte limit
		if(user != null) {
			if(user.getBytes().length > 250) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "User parameter exceeds byte limit."); //$NON-NLS-1$
				return;
			}
		}

		// The uri is required, and a missing one is rejected after the project, content-type and
		// user checks.
		if (urival != null) {
			// Validate the uri is a valid URI
			try {
				// check for a given URL parameter
				new URL(urival);
			} catch (MalformedURLException mfe) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The provided URI is not a valid URI"); //$NON-NLS-1$
				return;
			}
			if (urival.getBytes().length > 1000) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "URI parameter exceeds byte limit."); //$NON-NLS-1$
				return;
			}

			if (urival2 != null) {
				// Validate the uri2 is a valid URI
				try {
					new URL(urival2);
				} catch (MalformedURLException mfe) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The provided parameter URI2 is not a valid URI"); //$NON-NLS-1$
					return;
				}
				if (urival2.getBytes().length > 1000) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "URI2 parameter exceeds byte limit."); //$NON-NLS-1$
					return;
				}
			}
			// The lookup itself can delete older duplicates before the newest one is removed, so
			// every marker with this key is gone afterwards.
			try {
				Marker marker = queryForExistingMarker(urival, urival2, user, project);
				// An absent marker is not treated as an error, so deleting the same marker twice
				// succeeds both times.
				if (marker != null) {
					IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
					itemService.deleteItem(marker);
				}
			} catch (TeamRepositoryException e) {
				LOG.trace("Remove marker failed", e); //$NON-NLS-1$
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error, failed to remove the requested marker. Please check the server logs."); //$NON-NLS-1$
				return;
			}
			return;
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing URL parameter"); //$NON-NLS-1$
			return;
		}

	}
	
	/**
	 * Gives the JSPs read-only access to one marker. The email is resolved through the owning feed
	 * so each author is looked up only once per feed.
	 */
	public static class HistoryEntry {
		final Marker marker;
		final HistoryFeed feed;
		
		public HistoryEntry(HistoryFeed feed, Marker marker) {
			this.feed = feed;
			this.marker = marker;
		}
		
		public String getApplication() {
			return marker.getApplication();
		}
		
		public String getAuthor() {
			return marker.getUser();
		}
		
		public String getData() {
			return marker.getData();
		}

		/**
		 * The email is looked up from the marker's user through the feed's cache, not stored on
		 * the entry.
		 */
		public String getEmail() {
			return feed.getEmail(getAuthor());
		}
		
		public String getIcon() {
			return marker.getIconUri();
		}
		
		public String getLabel() {
			return marker.getLabel();
		}

		public String getProject() {
			return marker.getProject();
		}
		
		public String getType() {
			return marker.getType();
		}
		
		public String getURI() {
			return marker.getUri();
		}
		
		public String getURI2() {
			return marker.getUri2();
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("History Marker");
			builder.append("\n\tTitle: " + getLabel());
			builder.append("\n\tURI: " + getURI());
			builder.append("\n\tIcon Uri: " + getIcon());
			builder.append("\n\tType: " + getType());
			builder.append("\n\tApplication: " + getApplication());
			builder.append("\n\tProject: " + getProject());
			builder.append("\n\tURI2: " + getURI2());
			return builder.toString();
		}
	}
	
	/**
	 * Holds one response's entries and per-request data for the JSPs. It is created per GET, and
	 * its email cache lives only for that request.
	 */
	public class HistoryFeed {
		final ViewHistoryService service;
		final String author;
		/**
		 * Caches user id to email for this feed only. Repeated authors across entries cost one
		 * contributor lookup each.
		 */
		final Map<String,String> userToEmail = new HashMap<String,String>();
		public final List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
		public int totalSize;
		
		public HistoryFeed(ViewHistoryService service, String author) {
			this.service = service;
			this.author = author;
		}
		
		public String getAuthor() {
			return author;
		}
		
		/**
		 * A cached empty string for an unknown user is non-null, so it is reused. Only a null from
		 * userEmail leads to a fresh lookup.
		 */
		public String getEmail(String user) {
			String result = userToEmail.get(user);
			if(result == null) {
				userToEmail.put(user, result = service.userEmail(user));
			}
			return result;
		}
		
		public String getTitle() {
			return Messages.getServerString("ViewHistoryService_1"); //$NON-NLS-1$
		}
		
		/**
		 * performQuery sets this to the number of entries fetched for the current page.
		 */
		public void setTotalSize(int size) {
			this.totalSize = size;
		}
	}
	
}
