/*
 * Runs fixed SPARQL queries through a JfsClient and turns the result feeds into builder objects,
 * URL lists or an id-to-enabled map. Each public method fills a query template's placeholder with
 * the JPI form of a front-side URL obtained through the client's mapping service, forwards the
 * incoming If-Modified-Since header when a request is present, and posts the query. A status other
 * than 200 raises an exception carrying the response body; otherwise the body is read as UTF-8,
 * parsed by QueryResultModel, and each entry's bindings are matched by variable name. Resource
 * JPIs are turned back into URLs on the way out, and once a response exists it is handed to
 * finalizeResponse in a finally block.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.model.BaseResourceGroupBuilder;
import com.ibm.rational.datacollection.common.model.IQueryResult;
import com.ibm.rational.datacollection.common.model.QueryResultModel;
import com.ibm.rational.datacollection.common.model.ResourceGroupBuilder;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 
 * This class holds various static sparql queries that can be run on the front or back end repositories
 * 
 *
 */
public class QueryHelper {
	
	/**
	 * Placeholder swapped out with String.replace, which replaces every occurrence, for the JPI
	 * form of one storage-area URL.
	 */
	private static final String STORAGE_AREA_VAR = "${storage-area}"; //$NON-NLS-1$
	
	/**
	 * Each occurrence in the mapping query gets the same front-side base JPI, and area names such
	 * as baseResourceGroup are appended to it directly, so any separator between base and name has
	 * to come from the base value itself.
	 */
	private static final String FRONT_SIDE_BASE_VAR = "${front-side-base}"; //$NON-NLS-1$
	
	/**
	 * Both patterns are required, so a resource in the storage area that has no dc:title produces
	 * no row.
	 */
	private static final String SPARQL_GET_BASE_RESOURCE_GROUP_COLLECTION =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" + //$NON-NLS-1$
		"SELECT ?resource ?title\n" + //$NON-NLS-1$
		"WHERE {\n" + //$NON-NLS-1$
		" ?resource dc:title ?title.\n" + //$NON-NLS-1$
		" ?resource dc:isPartOf <" + STORAGE_AREA_VAR + ">\n" + //$NON-NLS-1$ //$NON-NLS-2$
		"}"; //$NON-NLS-1$
	
	/**
	 * Title, base, enabled, baseURL and etag are all required, so a resource missing any of them
	 * is dropped; loadType and modifiedSince are optional, so their bindings can be absent and the
	 * matching setters are then never called. Rows come grouped by base resource group.
	 */
	private static final String SPARQL_GET_RESOURCE_GROUP_COLLECTION =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" + //$NON-NLS-1$
		"PREFIX dcs: <http://galbenia.net/ns/dcs#>\n" + //$NON-NLS-1$
		"PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n" + //$NON-NLS-1$
		"SELECT ?resource ?title ?base ?enabled ?etag ?baseURL ?loadType ?modifiedSince\n" + //$NON-NLS-1$
		"WHERE {\n" + //$NON-NLS-1$
		" ?resource dc:title ?title.\n" + //$NON-NLS-1$
		" ?resource dcs:baseResourceGroup ?base.\n" + //$NON-NLS-1$
		" ?resource dcs:enabled ?enabled.\n" + //$NON-NLS-1$
		" ?resource dcs:baseURL ?baseURL.\n" + //$NON-NLS-1$
		" ?resource jazz:etag ?etag.\n" + //$NON-NLS-1$
		" optional {?resource dcs:loadType ?loadType.}\n" + //$NON-NLS-1$
		" optional {?resource dcs:modifiedSince ?modifiedSince.}\n" + //$NON-NLS-1$
		" ?resource dc:isPartOf <" + STORAGE_AREA_VAR + ">\n" + //$NON-NLS-1$ //$NON-NLS-2$
		"} ORDER BY ASC(?base)"; //$NON-NLS-1$
	
	/**
	 * Matches resources in any of eleven front-side storage areas through one OR chain; listing
	 * another area means adding another clause with the same placeholder.
	 */
	private static final String SPARQL_GET_ALL_MAPPING_RESOURCE_COLLECTION =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" + //$NON-NLS-1$
		"SELECT ?resource ?storagearea\n" + //$NON-NLS-1$
		"WHERE {\n" + //$NON-NLS-1$
		" ?resource dc:isPartOf ?storagearea.\n" + //$NON-NLS-1$
		" FILTER ( " + //$NON-NLS-1$
			"?storagearea=<" + FRONT_SIDE_BASE_VAR + "baseResourceGroup>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "DBInfo>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "mapGroup>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "ODSTableMap>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "resourceGroup>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "tableInfo>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "resourceInfo>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "dimensionTableMap>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "pureSQL>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "factTableMap>" + //$NON-NLS-1$ //$NON-NLS-2$
			" || ?storagearea=<" + FRONT_SIDE_BASE_VAR + "historyTableMap>" + //$NON-NLS-1$ //$NON-NLS-2$
		")\n" + //$NON-NLS-1$
		"}"; //$NON-NLS-1$
	
	
	/**
	 * The enabled pattern is OPTIONAL so map groups without that property still return a row;
	 * queryMapGroupEnabledMap then treats them as "false".
	 */
	private static final String SPARQL_GET_MAP_GROUP_ENABLED_MAP =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" + //$NON-NLS-1$
		"PREFIX dcs: <http://galbenia.net/ns/dcs#>\n" + //$NON-NLS-1$
		"SELECT ?resource ?enabled\n" + //$NON-NLS-1$
		"WHERE {\n" + //$NON-NLS-1$
		" ?resource dc:isPartOf <" + STORAGE_AREA_VAR + ">.\n" + //$NON-NLS-1$ //$NON-NLS-2$
		" OPTIONAL { ?resource dcs:enabled ?enabled }\n" + //$NON-NLS-1$
		"}"; //$NON-NLS-1$
	
	/**
	 * Rows come newest first by dc:created, and a resource without dc:created yields no row.
	 */
	private static final String SPARQL_GET_TASK_COLLECTION =
		"PREFIX dc: <http://purl.org/dc/terms/>\n" + //$NON-NLS-1$
		"SELECT ?resource ?created\n" + //$NON-NLS-1$
		"WHERE {\n" + //$NON-NLS-1$
		" ?resource dc:isPartOf <" + STORAGE_AREA_VAR + ">.\n" + //$NON-NLS-1$ //$NON-NLS-2$
		" ?resource dc:created ?created\n" + //$NON-NLS-1$
		"} ORDER BY DESC(?created)"; //$NON-NLS-1$
	
	
	/**
	 * Returns the URL and title of each base resource group, or an immutable empty list when the
	 * feed is missing or empty. Every failure inside the try, including the non-200
	 * ServiceException and a GeneralException from parsing, is caught below and wrapped in a new
	 * ServiceException.
	 */
	public static List<BaseResourceGroupBuilder> queryBaseResourceGroupCollection(JfsClient jfsClient) throws GeneralException {
		HttpResponse response = null;
		// Fetched once and used in both directions: URL to JPI for the query, JPI to URL for the
		// results.
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
		
		try
		{
			// A null front-side URL makes urlToJpi return null, and String.replace then throws
			// NullPointerException, which the catch below wraps.
			String query = SPARQL_GET_BASE_RESOURCE_GROUP_COLLECTION.replace(STORAGE_AREA_VAR, urlToJpi(mappingService, jfsClient.getBaseResourceGroupFrontSideURL()));
			
			// Stays null when no request is attached to the client, so the query is then sent
			// without a conditional time.
			String ifModifiedSince = null;
			if (jfsClient.getRequest() != null) {
				ifModifiedSince = jfsClient.getRequest().getHeader("If-Modified-Since");
			}
			
			response = jfsClient.runSparqlQuery(query, ifModifiedSince, HttpConstants.HttpMethod.POST);
			
			// The body is read into the exception message, so the server's error text reaches the
			// caller.
			if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				throw new ServiceException(EntityUtils.toString(response.getEntity(), "UTF-8"));
			}
			
			List<BaseResourceGroupBuilder> entries;
			
            HttpEntity entity = response.getEntity();
            
		    String respStr = EntityUtils.toString(entity, "UTF-8");
	    
		    QueryResultModel qrm = new QueryResultModel();
		    
		    // initialize reports a parse failure as a return value rather than throwing, so it is
		    // checked and thrown here explicitly.
		    Exception ex = qrm.initialize(respStr);
	    
		    if (ex != null) {
		    	if (ex instanceof GeneralException) {
		    		throw (GeneralException)ex;
		    	}
		    	
		    	throw new TeamRepositoryException(ex);
		    }
	    
		    IQueryResult.IFeed feed = qrm.getFeed();
	    
		    if (feed != null) {
		    	List<IQueryResult.IResultEntry> es = feed.getEntries();
		    	
		    	// A feed with no entries falls through to Collections.emptyList, which is
		    	// immutable; callers must not add to the result.
		    	if (es.size() > 0) {
		    		entries = new ArrayList<BaseResourceGroupBuilder>();
		    		
		    		for (IQueryResult.IResultEntry entry : es) {
		    			BaseResourceGroupBuilder baseResourceGroup = new BaseResourceGroupBuilder();
		    			
		    			List<IQueryResult.IBinding> bindings = entry.getBindings();
		    			
		    			// Only resource and title bindings are used; if a name appears twice in
		    			// one entry, the later binding wins.
		    			for (IQueryResult.IBinding binding : bindings) {
		    				String name = binding.getName();
		    				
		    				if (name == null)
		    					continue;
		    				
		    				if (name.equals("resource")) {
		    					// The resource binding holds a JPI, converted back to a URL before
		    					// it is stored.
		    					baseResourceGroup.setUri(jpiToUrl(mappingService, binding.getUri()));
		    				} else if (name.equals("title")) {
		    					baseResourceGroup.setTitle(binding.getLexicalValue());
		    				}
		    			}
		    			
		    			entries.add(baseResourceGroup);
		    		}
		    		
		    		return entries;
		    	}
		    }

		    return Collections.emptyList();
		}
		catch (Exception ex) {
			throw new ServiceException(ex);
		}
		finally {		
			// Errors from finalizeResponse are ignored, so they neither replace the returned list
			// nor an exception already on its way out.
			try {
				if (response != null)
					jfsClient.finalizeResponse(response);
			} catch (Exception ex) {
			}
		}		
	}
	
	/**
	 * Same flow as the base-group query but fills eight fields per row. In the catch a
	 * GeneralException passes through unchanged and anything else is wrapped in
	 * TeamRepositoryException; returns an immutable empty list when there are no rows.
	 */
	public static List<ResourceGroupBuilder> queryResourceGroupCollection(JfsClient jfsClient)  throws TeamRepositoryException, GeneralException {
		HttpResponse response = null;
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
		
		try
		{
			String query = SPARQL_GET_RESOURCE_GROUP_COLLECTION.replace(STORAGE_AREA_VAR, urlToJpi(mappingService, jfsClient.getResourceGroupFrontSideURL()));
			
			String ifModifiedSince = null;
			if (jfsClient.getRequest() != null) {
				ifModifiedSince = jfsClient.getRequest().getHeader("If-Modified-Since");
			}
			
			response = jfsClient.runSparqlQuery(query, ifModifiedSince, HttpConstants.HttpMethod.POST);
			
			if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				// Thrown inside the try, so it reaches the catch below before leaving the method.
				throw new TeamRepositoryException(EntityUtils.toString(response.getEntity(), "UTF-8"));
			}
			
			List<ResourceGroupBuilder> entries;
			
            HttpEntity entity = response.getEntity();
            
		    String respStr = EntityUtils.toString(entity, "UTF-8");
	    
		    QueryResultModel qrm = new QueryResultModel();
		    
		    Exception ex = qrm.initialize(respStr);
	    
		    if (ex != null) {
		    	if (ex instanceof GeneralException) {
		    		throw (GeneralException)ex;
		    	}
		    	
		    	throw new TeamRepositoryException(ex);
		    }
	    
		    IQueryResult.IFeed feed = qrm.getFeed();
	    
		    if (feed != null) {
		    	List<IQueryResult.IResultEntry> es = feed.getEntries();
		    	
		    	if (es.size() > 0) {
		    		entries = new ArrayList<ResourceGroupBuilder>();
		    		
		    		for (IQueryResult.IResultEntry entry : es) {
		    			ResourceGroupBuilder resourceGroup = new ResourceGroupBuilder();
		    			
		    			List<IQueryResult.IBinding> bindings = entry.getBindings();
		    			
		    			// Each binding name maps to one setter; unknown names are skipped, and
		    			// optional variables left unbound keep the builder's default for that
		    			// field.
		    			for (IQueryResult.IBinding binding : bindings) {
		    				String name = binding.getName();
		    				
		    				if (name == null)
		    					continue;
		    				
		    				if (name.equals("resource")) {
		    					resourceGroup.setUri(jpiToUrl(mappingService, binding.getUri()));
		    				} else if (name.equals("title")) {
		    					resourceGroup.setTitle(binding.getLexicalValue());
		    				} else if (name.equals("base")) {
		    					// base is a URI node, converted from JPI like the resource itself.
		    					resourceGroup.setBaseResourceGroupUri(jpiToUrl(mappingService, binding.getUri()));
		    				} else if (name.equals("enabled")) {
		    					resourceGroup.setEnabled(binding.getLexicalValue());
		    				} else if (name.equals("etag")) {
		    					resourceGroup.setEtag(binding.getLexicalValue());
		    				} else if (name.equals("baseURL")) {
		    					// baseURL is read as a literal value rather than a URI node, yet
		    					// it is still passed through jpiToUrl.
		    					resourceGroup.setBaseURL(jpiToUrl(mappingService, binding.getLexicalValue()));
		    				} else if (name.equals("loadType")) {
		    					resourceGroup.setLoadType(binding.getLexicalValue());
		    				} else if (name.equals("modifiedSince")) {
		    					resourceGroup.setModifiedSince(binding.getLexicalValue());
		    				}
		    			}
		    			
		    			entries.add(resourceGroup);
		    		}
		    		
		    		return entries;
		    	}
		    }

		    return Collections.emptyList();
		}
		catch (Exception ex) {
			// GeneralException instances from parsing or lower calls are rethrown as they are;
			// everything else is wrapped.
			if (ex instanceof GeneralException) {
				throw (GeneralException)ex;
			}
			
			throw new TeamRepositoryException(ex);
		}
		finally {		
			try {
				if (response != null)
					jfsClient.finalizeResponse(response);
			} catch (Exception ex) {
			}
		}		
	}
	
	/**
	 * Pulls If-Modified-Since from the attached request, or null without one, and delegates to the
	 * two-argument form.
	 */
	public static List<String> queryAllMappingResourceCollection(JfsClient jfsClient) throws GeneralException {
		String ifModifiedSince = null;
		if (jfsClient.getRequest() != null) {
			ifModifiedSince = jfsClient.getRequest().getHeader("If-Modified-Since");
		}
		
		return queryAllMappingResourceCollection(jfsClient, ifModifiedSince);
	}
	
	/**
	 * Returns the URL of every resource found in the listed front-side storage areas, one element
	 * per result row carrying a resource binding. A resource that is part of two listed areas
	 * matches twice and so appears twice.
	 */
	public static List<String> queryAllMappingResourceCollection(JfsClient jfsClient, String ifModifiedSince) throws GeneralException {
		HttpResponse response = null;
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
		
		try
		{
			// Uses the converter's front-side base URL instead of a group-specific URL, since the
			// query names every storage area relative to that base.
			String query = SPARQL_GET_ALL_MAPPING_RESOURCE_COLLECTION.replace(FRONT_SIDE_BASE_VAR, urlToJpi(mappingService, jfsClient.getURIConverter().getFrontSideBaseURL()));
			
			response = jfsClient.runSparqlQuery(query, ifModifiedSince, HttpConstants.HttpMethod.POST);
			
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpServletResponse.SC_OK) {
				// The message key gets two arguments: the status code as a string and the response
				// body, e.g. "500" and the server's error text.
				throw new ServiceException("QueryHelper_ERROR_SPARQL_RESPONSE_NOT_OK", new Object[]{code + "", EntityUtils.toString(response.getEntity(), "UTF-8")});
			}
			
			List<String> entries;
			
            HttpEntity entity = response.getEntity();
            
		    String respStr = EntityUtils.toString(entity, "UTF-8");
	    
		    QueryResultModel qrm = new QueryResultModel();
		    
		    Exception ex = qrm.initialize(respStr);
	    
		    if (ex != null) {
		    	if (ex instanceof GeneralException) {
		    		throw (GeneralException)ex;
		    	}
		    	
		    	// Unlike the other queries, a non-General parse failure is wrapped in
		    	// ServiceException here.
		    	throw new ServiceException(ex);
		    }
	    
		    IQueryResult.IFeed feed = qrm.getFeed();
	    
		    if (feed != null) {
		    	List<IQueryResult.IResultEntry> es = feed.getEntries();
		    	
		    	if (es.size() > 0) {
		    		entries = new ArrayList<String>();
		    		
		    		for (IQueryResult.IResultEntry entry : es) {		    			
		    			List<IQueryResult.IBinding> bindings = entry.getBindings();
		    			
		    			for (IQueryResult.IBinding binding : bindings) {
		    				String name = binding.getName();
		    				
		    				if (name == null)
		    					continue;
		    				
		    				if (name.equals("resource")) {
		    					entries.add(jpiToUrl(mappingService, binding.getUri()));
		    				}
		    			}
		    		}
		    		
		    		return entries;
		    	}
		    }

		    return Collections.emptyList();
		}
		catch (Exception ex) {
			// Everything, including the ServiceException thrown above, is wrapped once more in a
			// new ServiceException.
			throw new ServiceException(ex);
		}
		finally {		
			try {
				if (response != null)
					jfsClient.finalizeResponse(response);
			} catch (Exception ex) {
				// This variant rethrows cleanup failures, and an exception thrown from finally
				// replaces both the return value and any exception already propagating.
				throw new ServiceException(ex);
			}
		}		
	}
	

	/**
	 * Builds a map from each map group's last URL path segment to its enabled literal. Unlike the
	 * list queries, the result is always a new mutable HashMap, empty when there are no rows.
	 */
	public static Map<String, String> queryMapGroupEnabledMap(JfsClient jfsClient) throws TeamRepositoryException, GeneralException {
		HttpResponse response = null;
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
		
		try
		{
			String query = SPARQL_GET_MAP_GROUP_ENABLED_MAP.replace(STORAGE_AREA_VAR, urlToJpi(mappingService, jfsClient.getMapGroupFrontSideURL()));
			
			String ifModifiedSince = null;
			if (jfsClient.getRequest() != null) {
				ifModifiedSince = jfsClient.getRequest().getHeader("If-Modified-Since");
			}
			
			response = jfsClient.runSparqlQuery(query, ifModifiedSince, HttpConstants.HttpMethod.POST);
			
			if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				throw new TeamRepositoryException(EntityUtils.toString(response.getEntity(), "UTF-8"));
			}
			
			Map<String, String> map = new HashMap<String, String>();
			
            HttpEntity entity = response.getEntity();
            
		    String respStr = EntityUtils.toString(entity, "UTF-8");
	    
		    QueryResultModel qrm = new QueryResultModel();
		    
		    Exception ex = qrm.initialize(respStr);
	    
		    if (ex != null) {
		    	if (ex instanceof GeneralException) {
		    		throw (GeneralException)ex;
		    	}
		    	
		    	throw new TeamRepositoryException(ex);
		    }
	    
		    IQueryResult.IFeed feed = qrm.getFeed();
	    
		    if (feed != null) {
		    	List<IQueryResult.IResultEntry> es = feed.getEntries();
		    	
		    	if (es.size() > 0) {
		    		for (IQueryResult.IResultEntry entry : es) {
		    			List<IQueryResult.IBinding> bindings = entry.getBindings();
		    			
		    			// Reset for each entry so values from one row never carry into the next.
		    			String uri = null;
		    			String enabled = null;
		    			for (IQueryResult.IBinding binding : bindings) {
		    				String name = binding.getName();
		    				
		    				if (name == null) {
		    					continue;
		    				}
		    				
		    				if (name.equals("resource")) { //$NON-NLS-1$
		    					uri = jpiToUrl(mappingService, binding.getUri());
		    				}
		    				else if (name.equals("enabled")) { //$NON-NLS-1$
		    					enabled = binding.getLexicalValue();
		    				}
		    			}
		    			
		    			// Entries without a resource binding are skipped entirely.
		    			if (uri != null) {
		    				// Takes the text after the last slash, e.g. ".../mapGroup/g42" gives
		    				// "g42"; a URL without any slash gives lastIndexOf -1, so substring(0)
		    				// keeps the whole URL.
		    				String id = uri.substring(uri.lastIndexOf("/") + 1);
		    				if (enabled == null) {
		    					// The enabled pattern is OPTIONAL, so an unbound value becomes the
		    					// literal string "false".
		    					enabled = "false";
		    				}
		    				
		    				// Two URLs ending in the same segment share a key, and the later row
		    				// overwrites the earlier one.
		    				map.put(id, enabled);
		    			}

		    		}
		    	}
		    }

		    return map;
		}
		catch (Exception ex) {
			if (ex instanceof GeneralException)
				throw (GeneralException)ex;
			
			throw new TeamRepositoryException(ex);
		}
		finally {		
			try {
				if (response != null)
					jfsClient.finalizeResponse(response);
			} catch (Exception ex) {
			}
		}		
	}
	
	/**
	 * Returns task URLs whose created date lies within the given bounds, filtered in Java after
	 * the query rather than in SPARQL. A null bound means no limit on that side, and both bounds
	 * are inclusive.
	 */
	public static List<String> queryTaskCollection(JfsClient jfsClient, Date beforeTime, Date afterTime) throws TeamRepositoryException, GeneralException {
		HttpResponse response = null;
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
		
		try
		{
			String query = SPARQL_GET_TASK_COLLECTION.replace(STORAGE_AREA_VAR, urlToJpi(mappingService, jfsClient.getTaskFrontSideURL()));
			
			String ifModifiedSince = null;
			if (jfsClient.getRequest() != null) {
				ifModifiedSince = jfsClient.getRequest().getHeader("If-Modified-Since");
			}
			
			// Passes -1 for both numeric arguments, where the count overload passes its count as
			// the second one.
			response = jfsClient.runSparqlQuery(query, -1, ifModifiedSince, HttpConstants.HttpMethod.POST, -1);
			
			if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				throw new TeamRepositoryException(EntityUtils.toString(response.getEntity(), "UTF-8"));
			}
			
            HttpEntity entity = response.getEntity();
            
		    String respStr = EntityUtils.toString(entity, "UTF-8");
	    
		    QueryResultModel qrm = new QueryResultModel();
		    
		    Exception ex = qrm.initialize(respStr);
	    
		    if (ex != null) {
		    	if (ex instanceof GeneralException) {
		    		throw (GeneralException)ex;
		    	}
		    	
		    	throw new TeamRepositoryException(ex);
		    }
	    
		    IQueryResult.IFeed feed = qrm.getFeed();
	    
		    if (feed != null) {
		    	List<IQueryResult.IResultEntry> es = feed.getEntries();
		    	
		    	if (es.size() > 0) {
		    		List<String> uris = new ArrayList<String>();
		    		
		    		for (IQueryResult.IResultEntry entry : es) {
		    			List<IQueryResult.IBinding> bindings = entry.getBindings();
		    			
		    			String uri = null;
		    			// Starts true so an entry is kept unless a date check rejects it; bounds
		    			// are checked only for an entry whose created binding is present.
		    			boolean inRange = true;
		    			
		    			for (IQueryResult.IBinding binding : bindings) {
		    				String name = binding.getName();
		    				
		    				if (name == null) {
		    					continue;
		    				}
		    				
		    				if (name.equals("resource")) { //$NON-NLS-1$
		    					uri = jpiToUrl(mappingService, binding.getUri());
		    				}
		    				else if (name.equals("created")) { //$NON-NLS-1$
		    					String created = binding.getLexicalValue();
		    					
		    					Date date = com.ibm.rational.datacollection.model.utils.DateUtil.parseDate(new StringBuilder(created));
		    					
		    					// With beforeTime 10:00, a task created 10:05 is after it and
		    					// dropped, while one created exactly 10:00 is kept because
		    					// Date.after is strict.
		    					if (beforeTime != null) {
		    						if (date.after(beforeTime)) {
		    							inRange = false;
		    						}
		    					}
		    					// Symmetric lower bound: created 09:55 with afterTime 10:00 is
		    					// dropped, created 10:00 is kept.
		    					if (afterTime != null) {
		    						if (date.before(afterTime)) {
		    							inRange = false;
		    						}
		    					}
		    				}
		    			}
		    			
		    			// Requires both a resource binding and passing every date check.
		    			if (inRange == true && uri != null) {
		    				uris.add(uri);
		    			}

		    		}
		    		
		    		return uris;
		    	}
		    }

		    return Collections.emptyList();
		}
		catch (Exception ex) {
			if (ex instanceof GeneralException)
				throw (GeneralException)ex;
			
			throw new TeamRepositoryException(ex);
		}
		finally {		
			try {
				if (response != null)
					jfsClient.finalizeResponse(response);
			} catch (Exception ex) {
			}
		}		
	}
	
	/**
	 * Returns task URLs with the given count passed through to runSparqlQuery, with no date
	 * filtering in this method. A missing If-Modified-Since header is replaced by the current time
	 * before the query is sent.
	 */
	public static List<String> queryTaskCollection(JfsClient jfsClient, int count) throws TeamRepositoryException, GeneralException {
		HttpResponse response = null;
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
		
		try
		{
			String query = SPARQL_GET_TASK_COLLECTION.replace(STORAGE_AREA_VAR, urlToJpi(mappingService, jfsClient.getTaskFrontSideURL()));
			
			String ifModifiedSince = null;
			if (jfsClient.getRequest() != null) {
				ifModifiedSince = jfsClient.getRequest().getHeader("If-Modified-Since");
			}
			
			if (ifModifiedSince == null) {
				// without an If-Modified-Since header, use the current time
				ifModifiedSince = DateUtil.formatTimeRFC822(new Date());
			}
			
			
			// The count goes in the second argument; the other overload puts -1 there.
			response = jfsClient.runSparqlQuery(query, count, ifModifiedSince, HttpConstants.HttpMethod.POST, -1);
			
			if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				throw new TeamRepositoryException(EntityUtils.toString(response.getEntity(), "UTF-8"));
			}
			
            HttpEntity entity = response.getEntity();
            
		    String respStr = EntityUtils.toString(entity, "UTF-8");
	    
		    QueryResultModel qrm = new QueryResultModel();
		    
		    Exception ex = qrm.initialize(respStr);
	    
		    if (ex != null) {
		    	if (ex instanceof GeneralException) {
		    		throw (GeneralException)ex;
		    	}
		    	
		    	throw new TeamRepositoryException(ex);
		    }
	    
		    IQueryResult.IFeed feed = qrm.getFeed();
	    
		    if (feed != null) {
		    	List<IQueryResult.IResultEntry> es = feed.getEntries();
		    	
		    	if (es.size() > 0) {
		    		List<String> uris = new ArrayList<String>();
		    		
		    		for (IQueryResult.IResultEntry entry : es) {
		    			List<IQueryResult.IBinding> bindings = entry.getBindings();
		    			
		    			for (IQueryResult.IBinding binding : bindings) {
		    				String name = binding.getName();
		    				
		    				if (name == null) {
		    					continue;
		    				}
		    				
		    				if (name.equals("resource")) { //$NON-NLS-1$
		    					uris.add(jpiToUrl(mappingService, binding.getUri()));
		    					// Stops at the first resource binding, so any later bindings in
		    					// the entry, such as created, are never read.
		    					break;
		    				}	    				
		    			}

		    		}
		    		
		    		return uris;
		    	}
		    }

		    return Collections.emptyList();
		}
		catch (Exception ex) {
			if (ex instanceof GeneralException)
				throw (GeneralException)ex;
			
			throw new TeamRepositoryException(ex);
		}
		finally {		
			try {
				if (response != null)
					jfsClient.finalizeResponse(response);
			} catch (Exception ex) {
			}
		}		
	}
	
	
	
	/**
	 * Passes null through unchanged; otherwise the mapping service converts the URL, and its
	 * TeamRepositoryException propagates to the caller.
	 */
	private static String urlToJpi(IJPIMappingService mappingService, String url) throws TeamRepositoryException {
		if (url == null) {
			return null;
		}

		return mappingService.urlToJpi(url);
	}
	
	/**
	 * Inverse of urlToJpi with the same null pass-through; results that have no binding for a
	 * variable reach here as null and stay null.
	 */
	private static String jpiToUrl(IJPIMappingService mappingService, String jpi) throws TeamRepositoryException {
		if (jpi == null) {
			return null;
		}

		return mappingService.jpiToUrl(jpi);
	}

}
