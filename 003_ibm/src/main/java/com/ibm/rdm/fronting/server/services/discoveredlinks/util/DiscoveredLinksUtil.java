package com.ibm.rdm.fronting.server.services.discoveredlinks.util;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCLink;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.common.xml.XMLParser;
import com.ibm.rdm.fronting.server.common.xml.jfs.Link;
import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceProvider;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.links.internal.LinkServiceUtil;
import com.ibm.rdm.fronting.server.core.tasks.TaskManager;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.discoveredlinks.internal.AssociatedServer;
import com.ibm.rdm.fronting.server.services.discoveredlinks.internal.DiscoveredLinksHandler;
import com.ibm.rdm.fronting.server.services.discoveredlinks.internal.DiscoveredLinksRestService;
import com.ibm.rdm.fronting.server.services.discoveredlinks.internal.ProjectAreaLink;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Utility for use by Discovered Links Resource.
 */

public class DiscoveredLinksUtil {

	private static final Log logger = LogFactory.getLog(DiscoveredLinksUtil.class);


	
	// Timeout for discovered links queries
	public static final int TIME_OUT = 30;

	public static final String PARAM_RESOURCES = "resources";
	
	public static final String PARAM_CHANGE_SETS = "changesets";
	
	public static final String CM_TRACKS_CHANGE_SET_NAME = "tracksChangeSet";
	
	// Limit the size of the request string, maximum 2K
	public static final int ALLOWED_REQUEST_LENGTH = 2048; 
	
	// Restricted OSLC link types
	public static final List<String> restrictedOSLCLinkTypes;
	
	// OSLC link types used for design management
	public static final List<String> OSLCLinkTypesForDesignManagement;
	
	// A list of all discovered link types
	public static final List<String> allDiscoveredLinks;
	
	static{
		restrictedOSLCLinkTypes = Collections.unmodifiableList(Arrays.asList(new String[]{OSLCLinkType.ValidatedBy.getWellKnownURI(),
				OSLCLinkType.ImplementedBy.getWellKnownURI(), 
				OSLCLinkType.AffectedBy.getWellKnownURI(), 
				OSLCLinkType.TrackedBy.getWellKnownURI()}));
		OSLCLinkTypesForDesignManagement = Collections.unmodifiableList(Arrays.asList(new String[]{OSLCLinkType.Satisfy.getWellKnownURI(),
				OSLCLinkType.Derives.getWellKnownURI(), 
				OSLCLinkType.Trace.getWellKnownURI(),
				OSLCLinkType.Refines.getWellKnownURI()}));
		allDiscoveredLinks = Collections.unmodifiableList(Arrays.asList(new String[]{OSLCLinkType.Satisfy.getWellKnownURI(),
				OSLCLinkType.Derives.getWellKnownURI(), 
				OSLCLinkType.Trace.getWellKnownURI(),
				OSLCLinkType.Refines.getWellKnownURI(),
				OSLCLinkType.References.getWellKnownURI(),
				OSLCLinkType.ValidatedBy.getWellKnownURI(),
				OSLCLinkType.ImplementedBy.getWellKnownURI(), 
				OSLCLinkType.AffectedBy.getWellKnownURI(), 
				OSLCLinkType.TrackedBy.getWellKnownURI()
		}));
	}
  

	/**
	 * Queries the associated server with the given resource URIs.
	 * 
	 * @param context
	 *            - The Server operation context.
	 * @param resourceUrlsArray
	 *            - Resource URIs array.
	 * @param aServer
	 *            - Associated Server.
	 * @return list of resources
	 */
	public static List<DescribeResult> queryForLinkTargets(RestParams context,
			String[] resourceUrlsArray, AssociatedServer aServer) {

		if (!aServer.isConnected()) {
			return Collections.emptyList();
		}
		
		// First extract the OSLC configuration URI if it exist
		String gc = context.getGlobalConfigurationUri();
		// The literal default global configuration marker is treated as no configuration, so no
		// configuration context goes into the query or the request.
		if (gc != null && gc.equalsIgnoreCase("http://DEFAULT.GC"))
			gc = null;
		
		String sparqlQuery = null;
		
		// Get the requested link type name from the aServer object
		OSLCLinkType oslcLinkType = aServer.getLink().getLinkType().getOSLCLinkType();
		// For design management, use different namespace and linktype
		if (OSLCLinkTypesForDesignManagement.contains(oslcLinkType.getWellKnownURI())) {
			sparqlQuery = constructDerivedLinksQuery(resourceUrlsArray, aServer, gc);
		}
		else
			sparqlQuery = constructGenericLinksQuery(resourceUrlsArray, aServer.getLink().getLinkType().getLinkNamespace(), aServer.getLinkQueryName(), gc);

		List<DescribeResult> queryResults = new ArrayList<DescribeResult>();
		// An empty query string means no resource URLs were given. In that case no request is sent
		// and an empty, mutable list comes back.
		if (!sparqlQuery.isEmpty()) {
			
			StringBuffer queryStr = new StringBuffer();

			String queryUrl = aServer.getQueryServiceUrl();

			if (queryUrl != null) {

				if (queryUrl.contains("?"))
					queryUrl = queryUrl + "&";
				else
					queryUrl = queryUrl + "?";

			} else {
				// queryUrl is null here, so string concatenation produces the text "null?".
				queryUrl = queryUrl+ "?";
			}

			queryStr.append(queryUrl).append(sparqlQuery);
		    
			String query = queryStr.toString();
			
			RestParams params =  new RestParams();
			params.setOSLCVersion("2.0");
			params.setGlobalConfigurationUri(gc);
			params.setAccept(context.getAccept());
			// The 30 second TIME_OUT is converted to milliseconds, 30000, for both socket and
			// connection timeouts.
			params.setSocketTimeout((int) TimeUnit.SECONDS.toMillis(TIME_OUT));
			params.setConnectionTimeout((int) TimeUnit.SECONDS.toMillis(TIME_OUT));
			if (context.shouldSkipAuth())
				params.setSkipAuth(true);
			
			IServiceResponse queryResponse = executeQuery(query, params);
			
			DescribeQueryResultsParser qp = new DescribeQueryResultsParser(queryResponse.getAdapter(InputStream.class), true);
			queryResults = qp.parse();
			
			logDerivedLinkQueryResults(resourceUrlsArray, aServer, query,
					queryResults);
		} 

		return queryResults;
	}

    
    /**
	 * Queries the remote server RM with the given resource URIs.
	 * For requirement to requirement traces.
	 * 
	 * @param context
	 *            - The Server operation context.
	 * @param resourceUrlsArray
	 *            - Resource URIs array.
	 * @param aServer
	 *            - Associated Server.
	 * @return list of resources
	 */
	public static List<DescribeResult> queryForRM2RMLinkTargets(RestParams context, String[] resourceUrlsArray,
			AssociatedServer aServer) {

		if (!aServer.isConnected()) {
			return Collections.emptyList();
		}
		
		// Everything from the first '?' on is removed, so the query parameters of the configured
		// service URL are dropped and only the fixed oslc parameters built below are sent.
		String queryUrl =  aServer.getQueryServiceUrl();

		if (queryUrl != null && queryUrl.contains("?"))
			queryUrl = queryUrl.substring(0,queryUrl.indexOf("?"));
		
		String projectUrl =  aServer.getQueryServiceUrl();
		final String projectUrlFlag = "projectURL=";		
		
		// Everything after the last "projectURL=" is taken as the project URL, so any parameter
		// following it in the service URL is carried along and re-appended at the end of the
		// query.
		if (projectUrl != null && projectUrl.contains(projectUrlFlag))
			projectUrl = projectUrl.substring(projectUrl.lastIndexOf(projectUrlFlag)+ projectUrlFlag.length(), projectUrl.length());
		else
			projectUrl = null;
		
		String sparqlQuery = null;
		StringBuffer resourceClause = new StringBuffer();

		try {
			
			String encodedLT = URLEncoder.encode("<",CharSet.Utf8.getJavaCanonicalForm()); 
			String encodedGT = URLEncoder.encode(">", CharSet.Utf8.getJavaCanonicalForm()); 
			String encodedSpace = URLEncoder.encode(" ", CharSet.Utf8.getJavaCanonicalForm());

			String encodedOpenSquare = URLEncoder.encode("[",CharSet.Utf8.getJavaCanonicalForm());
			String encodedCloseSquare = URLEncoder.encode("]",CharSet.Utf8.getJavaCanonicalForm());
			String encodedComma = URLEncoder.encode(",", CharSet.Utf8.getJavaCanonicalForm());
			resourceClause
					.append(queryUrl)
					.append("?oslc.prefix=")
					.append("dcterms=")
					.append(encodedLT)
					.append("http://purl.org/dc/terms/")
					.append(encodedGT).append("&oslc.select=dcterms:title").append(encodedComma)
					.append("dcterms:identifier").append(encodedComma).append("dcterms:references&")
					.append("oslc.where=dcterms:references").append(encodedSpace).append("in")
					.append(encodedSpace).append(encodedOpenSquare).append(encodedLT);

			// An empty resource array leaves an "in [<" clause with no closing '>' before the ']'.
			for (int i = 0; i < resourceUrlsArray.length; i++) {
				resourceClause.append(resourceUrlsArray[i]);
				
				// Add separator if not the last element
				if (i + 1 < resourceUrlsArray.length)
					resourceClause.append(encodedGT).append(encodedComma).append(encodedLT);
				else
					resourceClause.append(encodedGT);
			      }
			//the next line is to close the where clause
			resourceClause.append(encodedCloseSquare);
	
		} catch (UnsupportedEncodingException e) {
			// should not happen, UTF-8 is a standard
			Throwables.propagate(e);
		}
		
		//append the project url to the end of query
		if(projectUrl != null)
			resourceClause.append("&projectURL=").append(projectUrl);
		
		sparqlQuery = resourceClause.toString();
		List<DescribeResult> queryResults = new ArrayList<DescribeResult>();
		
		if (!sparqlQuery.isEmpty()) {
			String query = sparqlQuery;
			
			// DiscoveredLinksRestParams turns off URL encoding, because this query already
			// contains percent-encoded delimiters and unencoded resource URLs that must reach the
			// server exactly as built.
			RestParams params =  new DiscoveredLinksRestParams();
			params.setOSLCVersion("2.0");
			
			String gc = context.getGlobalConfigurationUri();			
			// Here a non-default configuration is forwarded as a request header rather than as a
			// query parameter, unlike queryForLinkTargets.
			if(gc != null && !gc.equalsIgnoreCase("http://DEFAULT.GC"))
				params.setGlobalConfigurationUri(context.getGlobalConfigurationUri());
			params.setAccept(context.getAccept());
			params.setSocketTimeout((int) TimeUnit.SECONDS.toMillis(TIME_OUT));
			params.setConnectionTimeout((int) TimeUnit.SECONDS.toMillis(TIME_OUT));
			if (context.shouldSkipAuth())
				params.setSkipAuth(true);
			
			IServiceResponse queryResponse = executeQuery(query, params);
		    
			DescribeQueryResultsParser qp;
			try {
				qp = new DescribeQueryResultsParser(queryResponse.getAdapter(InputStream.class), true);
				queryResults = qp.parse();
			} catch (Exception e) {
				Throwables.propagate(e);
			}
			
		}
		return queryResults;
	}


    /**
     * Constructs a simple query with where and select clause. 
     * 
     * @param resourcesURLs
     *            - The resource URLs to query for
     * @param     namespace - the link type namespace
     * @param linkQueryName
     *            - the link name used in the where clause
     * @param  configuration
     *            - the OSLC configuration URI     
     * @return - String representation of query string url.
     */
	private static String constructGenericLinksQuery(String[] resourcesURLs, String namespace, String linkQueryName, String configuration) {
		
		StringBuffer resourceClause = new StringBuffer();
		
		// With no resources an empty string is returned, which queryForLinkTargets takes as a
		// signal to skip the request.
		if(resourcesURLs.length > 0)
		{
			try {
				String encodedLT = URLEncoder.encode("<", "UTF-8");
				String encodedGT = URLEncoder.encode(">", "UTF-8");

				String encodedHash = URLEncoder.encode("#", "UTF-8");
				String encodedSpace = URLEncoder.encode(" ", "UTF-8");
				String encodedComa = URLEncoder.encode(",", "UTF-8");

				String encodedInitialBracket = URLEncoder.encode("[", "UTF-8");
				String encodedFinalBracket = URLEncoder.encode("]", "UTF-8");

				resourceClause.append("oslc.prefix=").append("prefix01=")
						.append(encodedLT).append(namespace)
						.append(encodedHash).append(encodedGT)
						.append("&oslc.where=").append("prefix01:")
						.append(linkQueryName)
						.append(encodedSpace).append("in")
						.append(encodedSpace).append(encodedInitialBracket)
						.append(encodedLT);

				for (int i = 0; i < resourcesURLs.length; i++) {
					resourceClause.append(resourcesURLs[i]);
					
					// Add separator if not the last element
					if (i + 1 < resourcesURLs.length)
						resourceClause.append(encodedGT).append(encodedComa).append(encodedLT);
					else
						resourceClause.append(encodedGT);
				}
				resourceClause.append(encodedFinalBracket);
				resourceClause.append("&oslc.select=*");
				if(configuration != null)
				{
					resourceClause.append("&oslc_config.context=").append(configuration);
				}
			} catch (UnsupportedEncodingException e) {
				// should not happen, UTF-8 is a standard
				Throwables.propagate(e);
			}
		}
		
		return resourceClause.toString();
	}
	
	/**
     * Constructs a simple query with where and select clause. 
     * 
     * @param resourcesURLs
     *            - The resource URLs to query for
     * @param aServer
     *            - The associated server, supplies the link name
     * @param  configuration
     *            - the OSLC configuration URI     
     * @return - String representation of query string url.
     */
    private static String constructDerivedLinksQuery(String[] resourcesURLs, AssociatedServer aServer, String configuration) {
	
		StringBuffer resourceClause = new StringBuffer();
		
		// "derives" is used whenever the server supplies no link query name.
		String linkName = "derives";
		
		if (aServer.getLinkQueryName() != null)
				linkName = aServer.getLinkQueryName();
		if(resourcesURLs.length > 0){
		
			try 
			{
				String encodedLT = URLEncoder.encode("<", CharSet.Utf8.getJavaCanonicalForm());
				String encodedGT = URLEncoder.encode(">", CharSet.Utf8.getJavaCanonicalForm());
				String encodedHash = URLEncoder.encode("#", CharSet.Utf8.getJavaCanonicalForm());
				String encodedSpace = URLEncoder.encode(" ", CharSet.Utf8.getJavaCanonicalForm());
				String encodedOpenSquare = URLEncoder.encode("[",CharSet.Utf8.getJavaCanonicalForm());
				String encodedCloseSquare = URLEncoder.encode("]",CharSet.Utf8.getJavaCanonicalForm());

				String encodedComma = URLEncoder.encode(",", CharSet.Utf8.getJavaCanonicalForm());
		
		
					// A single resource uses a wildcard where clause that matches any property
					// pointing at it. This is why extractLinkInfo accepts any design-management or
					// references entry when only one target URL was sent.
					if(resourcesURLs.length==1)
						resourceClause.append("oslc.where=*=").append(encodedLT).append(resourcesURLs[0]).append(encodedGT);
					else{
					resourceClause.append("oslc.prefix=")
						.append("dmlt=")
						.append(encodedLT)
						.append("http://galbenia.net/ns/dm/linktypes")
						.append(encodedHash)
						.append(encodedGT)
						.append("&oslc.where=")
						.append("dmlt:")
						.append(linkName)
						.append(encodedSpace)
						.append("in")
						.append(encodedSpace)
						.append(encodedOpenSquare)
						.append(encodedLT);
		
					for(int i=0; i<resourcesURLs.length; i++)
						{
						resourceClause.append(resourcesURLs[i]);
		
						// Add separator if not the last element
						if(i+1 < resourcesURLs.length)
							resourceClause.append(encodedGT).append(encodedComma).append(encodedLT);
						else
							resourceClause.append(encodedGT);
						}
					resourceClause.append(encodedCloseSquare);
					}
					resourceClause.append("&oslc.select=*");
					
					if(configuration != null)
					{
						resourceClause.append("&oslc_config.context=").append(configuration);
					}
			} catch (UnsupportedEncodingException e)
			{
				// should not happen, UTF-8 is a standard
				Throwables.propagate(e);
			}
		}
		
		return resourceClause.toString();
    }
    
    /**
     * Group the resources into partitions each partition has a limit of 2 k bytes. 
     * 
     * @param resourcesURLs
     *            - The resource URLs to partition.      
     * @return - List of partitions.
     */

    private static List<List<String>> partitionResources(String[] resourcesURLs){

    	
        List<List<String>> resourcesList = new ArrayList<List<String>>();
        List<String> resourceList = new ArrayList<String>();
        
		try {
			
			String encodedLT = URLEncoder.encode("<", CharSet.Utf8.getJavaCanonicalForm());
			String encodedGT = URLEncoder.encode(">", CharSet.Utf8.getJavaCanonicalForm());
		
			String encodedComma = URLEncoder.encode(",", CharSet.Utf8.getJavaCanonicalForm());
		
			StringBuffer resBuffer = new StringBuffer();
			int i = 0;
	     
			for (final String resourceUrl: resourcesURLs)
			{
				// Every element except the last is appended followed by a comma. A partition
				// closes once the buffer plus a comma would reach 2048 characters, and the URL that pushed it
				// over stays in the closed partition. The final element always closes the
				// current partition, so an empty input array yields no partitions and
				// therefore a latch count of zero.
				resBuffer.append(encodedLT).append(resourceUrl).append(encodedGT);
				resourceList.add(resourceUrl);
				// The length check comes after the append, so a partition can run past
				// 2048 characters by up to one encoded URL.
				if(i+1 < resourcesURLs.length && resBuffer.length() + encodedComma.length() <ALLOWED_REQUEST_LENGTH)
				{
					resBuffer.append(encodedComma);
				}
				else
				{
					resourcesList.add(resourceList);
					resBuffer = new StringBuffer();
					resourceList = new ArrayList<String>();
				}
				i++;    
			}
		} 
		catch (UnsupportedEncodingException e) {
			// should not happen, UTF-8 is a standard
			Throwables.propagate(e);
   		}
		
     	return resourcesList;
    }

	/**
	 * Executes the query.
	 * 
	 * @param queryStr
	 *            - Query String
	 * @param params
	 *            - The request parameters
	 * @return - the service response.
	 */
	public static IServiceResponse executeQuery(final String queryStr, final RestParams params) {

		// Wall-clock time around the blocking call decides whether the slow-query warning is
		// logged. The threshold is 10 seconds.
		long beginExec =  Calendar.getInstance().getTimeInMillis();
		IServiceResponse response = IRestClient.GET.create(params.setURI(queryStr)).execute();
		long endExec = Calendar.getInstance().getTimeInMillis();
		
		try{
		// Logging failures are swallowed so a slow query never turns into an error.
		if(endExec - beginExec >= 10000)
			logger.warn("CRRRS4111W  Query took more than 10 seconds and the sparql is:"+ queryStr);
		} catch(Exception e){//dont fail on logging
		}

		return response;
	}

	/**
	 * Print the Query results to the Logger.
	 * 
	 * @param resourceUrlsArray
	 *            - The resource URLs
	 * @param aServer
	 *            - The server queried
	 * @param query
	 *            - The run query
	 * @param queryResults
	 *            - The query results
	 */
	private static void logDerivedLinkQueryResults(String[] resourceUrlsArray,
			AssociatedServer aServer, String query,
			List<DescribeResult> queryResults) {
		//logger only when debug is set
		if (!logger.isDebugEnabled())
			return;
		
		logger.debug(String.format(
				"Run link discovery query with link type (%s) against server (%s) for resource uris %s",
				aServer.getLinkQueryName(), aServer.getQueryServiceUrl(), Arrays.toString(resourceUrlsArray)));
		
		// Log the run query
		logger.debug(String.format("  Query: %s", query));
		
		// Process the query results describing them
        int i = 1;
        for (DescribeResult result : queryResults) {
        	
        	// Just log a description of the found item
        	DescribeEntry titleEntry = result.getFirstDescribeEntry("title"); 
        	// Only results with both a title and a derives entry are logged, and the counter
        	// advances only for those.
        	DescribeEntry derivesEntry = result.getFirstDescribeEntry("derives"); 
        	if (titleEntry != null && derivesEntry != null) {
        		logger.debug(String.format(
        				"  Link[%d]: (%s) with (%s)",
        				i++,
        				titleEntry.getValue(),
        				derivesEntry.getValue()));
        	}
        }
	}

	/**
	 * Gets the Associated Server Information data for all the project
	 * association with source project.
	 * 
	 * @param params
	 *            - The Server operation context.
	 * @param projectContextUrl
	 *            - The current project context
	 * @param calmUnauthorizedExceptions
	 *            - A collection of UnauthorizedExceptions that might occur
	 *            during the getting the associated servers.
	 * @param otherExceptions
	 *            - A collection of non-UnauthorizedException that might occur
	 *            durring the getting the associated servers.
	 * @param multiRequest
	 *            - A boolean for mult-select requests.
	 * @param serverListViaOSLC - list to get servers which support OSLC discovered links
	 * @param serverListViaLDX - list to get servers which support LDX discovered links
	 * @return - list of associated Servers with the status
	 */
	public static List<List<AssociatedServer>> getAssociatedServersList(RestParams params, String projectContextUrl, 
			List<UnauthorizedException> calmUnauthorizedExceptions,	 
			List<Throwable> otherExceptions, boolean multiRequest, List<AssociatedServer> serverListViaLDX, List<AssociatedServer> serverListViaOSLC ) {
		
		List<List<AssociatedServer>> allServers = new ArrayList<List<AssociatedServer>>();
		// This rebuilds the project association list from the repository on every call.
		List<ProjectAreaLink> projectAreaLinkList = getProjectAssociationsforDiscoveringLinks(projectContextUrl);

		
		RestParams tempParams = (RestParams)params.copy(new RestParams());
		tempParams.setProjectContext(projectContextUrl);
		IDefaultConfigurationService defaultConfigurationService = (IDefaultConfigurationService)Activator.getInstance().getService(IDefaultConfigurationService.class);
		
		String defaultConfigurationUri = defaultConfigurationService.getDefaultProjectConfiguration(tempParams);
		String currentConfigurationUri = params.getConfigurationUri();
		
		for (ProjectAreaLink projAreaLink : projectAreaLinkList) {

			List<String> queryURLs = Lists.newArrayList();
			boolean connected = false;
			try {
				List<String> queryUrls = projAreaLink.getQueryService(params);
				queryURLs.addAll(queryUrls);
				connected = true;
			} catch (UnauthorizedException e) {
				logger.debug(
						"Not authorized from remote. "
								+ projAreaLink.getLink().toDebugString(), e);
				calmUnauthorizedExceptions.add(e);
				// A null query URL is still added on failure so that the association yields one
				// disconnected AssociatedServer entry, which is what getAssociatedServersStatus
				// reports.
				queryURLs.add(null);
			} catch (ForbiddenException fe) {
				logger.warn(
						"The current user does not have access to the project area. "
								+ fe.getMessage());
				// Still add an entry so that the association is reported
				queryURLs.add(null);
			} catch (Exception ue) {
				logger.warn("Exception from remote. "
						+ projAreaLink.getLink().toDebugString(), ue);
				otherExceptions.add(ue);
				queryURLs.add(null);
			}
			
			// The filter runs after the query service lookup, so exceptions are collected even for
			// links that are then hidden.
			if(!isLinkAptToShow(projectContextUrl,
					projAreaLink.getRemoteCmEnable(), defaultConfigurationUri,
					currentConfigurationUri)){
				continue;
			}
			
			for (String queryURL : queryURLs) {
				
				if(projAreaLink.isLinkDiscoveryViaLdx()){
					serverListViaLDX.add(new AssociatedServer( connected, projectContextUrl, queryURL, projAreaLink.getLink(), projAreaLink.getLink().getLinkType().getStringValue()));
					// For LDX only the first query URL produces an entry. The break also skips all
					// OSLC handling for this link.
					break;
				}
				
				
				if(projAreaLink.isLinkDiscoveryViaOSLC() && !projAreaLink.isLinkDiscoveryViaLdx()){
					String linkType = null;
		
					if (projAreaLink.getLink().getLinkType() == LinksDocument.LinkType.ELABORATED_BY)
					{ 
						linkType = OSLCLinkType.Derives.getValue();
						serverListViaOSLC.add(new AssociatedServer( connected, projectContextUrl, queryURL, projAreaLink.getLink(), linkType));
					}
					else if (projAreaLink.getLink().getLinkType() == LinksDocument.LinkType.RELATED_TO)
					{
						// exclude folders
						if (queryURL != null && 
								queryURL.contains(RRCConstants.Service.Folders.getFrontingName()))
							continue;
						linkType = OSLCLinkType.References.getValue();
						serverListViaOSLC.add(new AssociatedServer( connected, projectContextUrl, queryURL, projAreaLink.getLink(), linkType));
						 
					}
					else if (projAreaLink.getLink().getLinkType() == LinksDocument.LinkType.TRACKED_BY)
					{
						// A tracked-by link only has its type set here; no server is added to
						// either list.
						linkType = CM_TRACKS_CHANGE_SET_NAME;
					}
					else if (projAreaLink.getLink().getLinkType() == LinksDocument.LinkType.VALIDATED_BY)
					{
						linkType = OSLCLinkType.ValidatedBy.getValue();
						serverListViaOSLC.add(new AssociatedServer( connected, projectContextUrl, queryURL, projAreaLink.getLink(), linkType));
					}
								
					// Multi-select requests add extra servers for each design-management link type
					// that resolves to a link type URL in this context. These share the query URL
					// of the derives entry.
					if(multiRequest && projAreaLink.getLink().getLinkType() == LinksDocument.LinkType.ELABORATED_BY)
					{
						if (LinkServiceUtil.getLinkTypeUrl(params, OSLCLinkType.Satisfy.getWellKnownURI()) != null)
						{
							serverListViaOSLC.add(new AssociatedServer( connected, projectContextUrl, queryURL, projAreaLink.getLink(), OSLCLinkType.Satisfy.getValue()));
						}
						if (LinkServiceUtil.getLinkTypeUrl(params, OSLCLinkType.Trace.getWellKnownURI()) != null)
						{
							serverListViaOSLC.add(new AssociatedServer( connected, projectContextUrl, queryURL, projAreaLink.getLink(), OSLCLinkType.Trace.getValue()));
						}
						if (LinkServiceUtil.getLinkTypeUrl(params, OSLCLinkType.Refines.getWellKnownURI()) != null)
						{
							serverListViaOSLC.add(new AssociatedServer( connected, projectContextUrl, queryURL, projAreaLink.getLink(), OSLCLinkType.Refines.getValue()));
						}
					}
				}
			}
		}
		// The LDX list is always at index 0 and the OSLC list at index 1. These are the caller's
		// own lists, filled in place.
		allServers.add(serverListViaLDX);
		allServers.add(serverListViaOSLC);
	return allServers;	
	}
	

	
	
	/**
	 * Gets the Associated Server Information data for all the project
	 * association with source project.
	 * 
	 * @param params
	 *            - The Server operation context.
	 * @param projectContextUrl
	 *            - The current project context
	 * @param calmUnauthorizedExceptions
	 *            - A collection of UnauthorizedExceptions that might occur
	 *            during the getting the associated servers.
	 * @param otherExceptions
	 *            - A collection of non-UnauthorizedException that might occur
	 *            durring the getting the associated servers.
	 * @param multiRequest
	 *            - A boolean for mult-select requests.
	 * @return - list of associated Servers with the status
	 */
	public static List<AssociatedServer> getAssociatedServers(RestParams params, String projectContextUrl, List<UnauthorizedException> calmUnauthorizedExceptions,	 
			List<Throwable> otherExceptions, boolean multiRequest) {
		
		List<AssociatedServer> allServers = new ArrayList<AssociatedServer>();
		List<ProjectAreaLink> links = getProjectAssociationsforDiscoveringLinks(projectContextUrl);
		
		// A copy is scoped to the source project so the default configuration lookup does not
		// change the caller's params.
		RestParams tempParams = (RestParams)params.copy(new RestParams());
		tempParams.setProjectContext(projectContextUrl);
		IDefaultConfigurationService defaultConfigurationService = (IDefaultConfigurationService)Activator.getInstance().getService(IDefaultConfigurationService.class);
		
		String defaultConfigurationUri = defaultConfigurationService.getDefaultProjectConfiguration(tempParams);
		String currentConfigurationUri = params.getConfigurationUri();
		
		for (ProjectAreaLink pal : links) {

			List<String> queryURLs = Lists.newArrayList();

			boolean connected = false;
			try {
				
				List<String> queryUrls = pal.getQueryService(params);
				queryURLs.addAll(queryUrls);
				connected = true;
			} catch (UnauthorizedException e) {
				logger.debug(
						"Not authorized from remote. "
								+ pal.getLink().toDebugString(), e);
				calmUnauthorizedExceptions.add(e);
				queryURLs.add(null);
			} catch (ForbiddenException fe) {
				logger.warn(
						"The current user does not have access to the project area. "
								+ fe.getMessage());
				// Still add an entry so that the association is reported
				queryURLs.add(null);
			} catch (Exception ue) {
				logger.warn("Exception from remote. "
						+ pal.getLink().toDebugString(), ue);
				otherExceptions.add(ue);
				queryURLs.add(null);
			}

			if(!isLinkAptToShow(projectContextUrl,pal.getRemoteCmEnable(), defaultConfigurationUri,currentConfigurationUri)){
				continue;
			}
			
			for (String queryURL : queryURLs) {

				String linkType = null;
				
				if (pal.getLink().getLinkType() == LinksDocument.LinkType.ELABORATED_BY) {
					linkType = OSLCLinkType.Derives.getValue();
					allServers.add(new AssociatedServer( connected, projectContextUrl, queryURL, pal.getLink(), linkType));
				}
				else if (pal.getLink().getLinkType() == LinksDocument.LinkType.RELATED_TO){
					linkType = OSLCLinkType.References.getValue();
					allServers.add(new AssociatedServer( connected, projectContextUrl, queryURL, pal.getLink(), linkType));
				}
				else if (pal.getLink().getLinkType() == LinksDocument.LinkType.VALIDATED_BY)
				{
					linkType = OSLCLinkType.ValidatedBy.getValue();
					allServers.add(new AssociatedServer( connected, projectContextUrl, queryURL, pal.getLink(), linkType));
				}
				if(multiRequest && pal.getLink().getLinkType() == LinksDocument.LinkType.ELABORATED_BY){
					if (LinkServiceUtil.getLinkTypeUrl(params, OSLCLinkType.Satisfy.getWellKnownURI()) != null){
						allServers.add(new AssociatedServer( connected, projectContextUrl, queryURL, pal.getLink(), OSLCLinkType.Satisfy.getValue()));
					}
					if (LinkServiceUtil.getLinkTypeUrl(params, OSLCLinkType.Trace.getWellKnownURI()) != null){
						allServers.add(new AssociatedServer( connected, projectContextUrl, queryURL, pal.getLink(), OSLCLinkType.Trace.getValue()));
					}
					if (LinkServiceUtil.getLinkTypeUrl(params, OSLCLinkType.Refines.getWellKnownURI()) != null){
						allServers.add(new AssociatedServer( connected, projectContextUrl, queryURL, pal.getLink(), OSLCLinkType.Refines.getValue()));
					}
				}
			}
		}
		return allServers;
	}
	
	/**
	 * Method to get Rest response containing a collection of Server Name and there connection Status in
	 * RDF model
	 * 
	 * @param params - Rest parms required 
	 * @return List of associated Servers with the status
	 */
	
	public static IServiceResponse getAssociatedServersStatus(RestParams params){
		
		// Splitter never returns an empty list, so this check never fires, even for an empty
		// string. A null project context fails inside the split. Only the first listed context is
		// used.
		List<String> owningContextUrls = Splitter.on(',').splitToList(params.getProjectContext());
		if(owningContextUrls.isEmpty())
			throw new RRSException(RRSNLS.getNLS(ServerMessages.class).CALMQueryServiceInternal_23);
	
		Model rrmModel = OSLCLink.initialiseRRMModel();
		
		// For Associated Servers and there projects 
		List<AssociatedServer> associatedServers = getAssociatedServers(params,owningContextUrls.get(0), Lists.<UnauthorizedException>newArrayList(), Lists.<Throwable>newArrayList(), false);
		Resource associatedStatusResource;
		String associatedProjectArea;
		String associatedServerName;
		String serverStatus;
		Link link;
		for (AssociatedServer associatedServer : associatedServers){
			
			// Only disconnected associations are written to the model; connected ones add nothing.
			if (!associatedServer.isConnected()){
				
				link = associatedServer.getLink();		
				associatedProjectArea = link.getServiceProvider().getTitle();
				associatedServerName = link.getServiceProvider().getServices().toString();
				associatedStatusResource = rrmModel.createResource(OSLCLink.associatedStatusClass);		
				associatedStatusResource.addProperty(OSLCLink.associatedProject, associatedProjectArea);
				associatedStatusResource.addProperty(OSLCLink.associatedServer, associatedServerName);
				
				serverStatus = Boolean.FALSE.toString();
				
				associatedStatusResource.addProperty(OSLCLink.isProjectConnected, serverStatus);
			
			}
		}
		
		RMRestResponse response = new RMRestResponse();
		response.setModel(rrmModel);
		response.setContentType( HttpContentTypes.RdfXml.getMimeType());
		response.setStatusCode(200);
				
		return response;
	}
	private static List<ProjectAreaLink> getProjectAssociationsforDiscoveringLinks(
			String projectContextUrl) {
		List<ProjectAreaLink> pals = Lists.newArrayList();
		IProjectAreaService service = (IProjectAreaService) ServiceManager
				.getService(DiscoveredLinksUtil.class,
						IProjectAreaService.class);
		
		// If the input context is a component project area uri, then process its jts equivalent.
		if(ComponentProjectUris.isComponentProjectUri(projectContextUrl)){
			projectContextUrl = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectContextUrl);
		}
		IJAFProjectArea area = service.getProjectArea(projectContextUrl);
		IProjectLinkHandle[] projectLinks = area.getAdapter(
				IProjectArea.class).getProjectLinks();
		for (final IProjectLinkHandle projectLink : projectLinks) {

			try {
				IProjectLink plink = (IProjectLink) ((IRepositoryItemService) ServiceManager
						.getService(DiscoveredLinksUtil.class,
								IRepositoryItemService.class))
						.fetchItem(
								projectLink,
								IRepositoryItemService.COMPLETE);

				String linkUrl = area.getUrl()
						+ "/links/"
						+ plink.getItemId().getUuidValue();
				String linkType = plink.getLinkType();
				String servicesUri = plink.getTargetServicesUrl();
				String details = plink.getTargetUrl();
				String title = plink.getLabel();
				LinksDocument.LinkType lt = LinksDocument.LinkType.forStringValue(linkType);
				ServiceProvider provider = new ServiceProvider(title, new URI(details), new URI(servicesUri));

					Link link = new Link(new URI(projectContextUrl),
							new URI(linkUrl), lt, provider);
					ProjectAreaLink pal = new ProjectAreaLink(link);
					pals.add(pal);
			} catch (Exception e) {
				// Any failure for a single link aborts the whole list.
				throw Throwables.propagate(e);
			}
		}

		return pals;
	}
	private static List<ProjectAreaLink> getProjectAssociationLinksForLinkType(
			Collection<String> linkTypes, String projectContextUrl) {
		List<ProjectAreaLink> pals = Lists.newArrayList();
		IProjectAreaService service = (IProjectAreaService) ServiceManager
				.getService(DiscoveredLinksRestService.class,
						IProjectAreaService.class);
		IJAFProjectArea area = service.getProjectArea(projectContextUrl);
		IProjectLinkHandle[] projectLinks = area.getAdapter(
				IProjectArea.class).getProjectLinks();
		for (final IProjectLinkHandle projectLink : projectLinks) {

			try {
				IProjectLink plink = (IProjectLink) ((IRepositoryItemService) ServiceManager
						.getService(DiscoveredLinksRestService.class,
								IRepositoryItemService.class))
						.fetchItem(
								projectLink,
								IRepositoryItemService.COMPLETE);

				String linkUrl = area.getUrl()
						+ "/links/"
						+ plink.getItemId().getUuidValue();
				String linkType = plink.getLinkType();
				String servicesUri = plink.getTargetServicesUrl();
				String details = plink.getTargetUrl();
				String title = plink.getLabel();
				LinksDocument.LinkType lt = LinksDocument.LinkType.forStringValue(linkType);
				// Links whose OSLC type is in the requested set are kept. Tracked-by links are
				// also kept when tracksChangeSet is requested, and implemented-by links when
				// affected-by is requested.
				if(linkTypes.contains(lt.getOSLCLinkType().getWellKnownURI()))
				{
		
					ServiceProvider provider = new ServiceProvider(title, new URI(details), new URI(servicesUri));

					Link link = new Link(new URI(projectContextUrl),
							new URI(linkUrl), lt, provider);
					ProjectAreaLink pal = new ProjectAreaLink(link);
					pals.add(pal);
				}
				//tracksChangeSet
				else if( (linkTypes.contains("http://open-services.net/ns/cm#tracksChangeSet") && lt == LinksDocument.LinkType.TRACKED_BY) ||
								  lt == LinksDocument.LinkType.IMPLEMENTED_BY && linkTypes.contains(OSLCLinkType.AffectedBy.getWellKnownURI()))
				{
					ServiceProvider provider = new ServiceProvider(title, new URI(details), new URI(servicesUri));

					Link link = new Link(new URI(projectContextUrl),
							new URI(linkUrl), lt, provider);
					ProjectAreaLink pal = new ProjectAreaLink(link);
					pals.add(pal);
				}
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}

		return pals;
	}
	/**
	 * Returns TRUE if the target URI is for an associated project of given  wellKnownLinkTypeURI for the given projectContextUrl
	 */
	public static boolean isUriForAnAssociatedProject(String wellKnownLinkType, String projectContextUrl, String targetUri) {
	
		boolean isUriForAssociated = false;
		
		List<String> linkTypeList = new ArrayList<String>();
		
		// Design-management types are all looked up as derives associations.
		if (OSLCLinkTypesForDesignManagement.contains(wellKnownLinkType))
			wellKnownLinkType = OSLCLinkType.Derives.getWellKnownURI();
	
		linkTypeList.add(wellKnownLinkType);
		List<ProjectAreaLink> projectList = getProjectAssociationLinksForLinkType(linkTypeList, projectContextUrl);
		for(ProjectAreaLink pLink : projectList)
		{
			URIUtil.ParsedURI serviceProviderUri = URIUtil.parse(pLink.getLink().getServiceProvider().getServices().toString());
			String serverContextUri = serviceProviderUri.toServer() + serviceProviderUri.toContextRoot();
			// The match is a plain substring test against the associated server plus its context
			// root, not a parse of the target.
			if(targetUri.contains(serverContextUri ))
				isUriForAssociated = true;
		}
		return isUriForAssociated;
	}
	
	public static List<String> getOSLCServiceProviderURLAssociatedProjects(String wellKnownLinkType, String projectContextUrl)
	{
		List<String> servicesproviderList = new ArrayList<String>();
		List<String> linkTypeList = new ArrayList<String>();
		linkTypeList.add(wellKnownLinkType);
		List<ProjectAreaLink> projectList = getProjectAssociationLinksForLinkType(linkTypeList, projectContextUrl);
		for(ProjectAreaLink pLink : projectList)
		{
			String serviceProviderUri = pLink.getLink().getServiceProvider().getServices().toString();
			if(serviceProviderUri != null)
				servicesproviderList.add(serviceProviderUri);
		}
		return servicesproviderList;
		
	}
	
	/**
	 * Method to get Link Types that will not be discovered currently in case of Opt-in.
	 * @param projectContextUrl - project context URI
	 * @return - List of restricted link types,
	 *           Empty list is current project is not Opt-in
	 *           If the current project is CM enabled, list is current set of predefined list
	 */
	public static List<String> getUnsupportedLinkTypesIfOpt_In(String projectContextUrl) {
		
		List<String> pals = Lists.newArrayList();
		
		if(projectContextUrl == null)
			throw new RRSException(RRSNLS.getNLS(ServerMessages.class).CALMQueryServiceInternal_23);
		
		// Non CM enabled project, empty list returned
		if (!ProjectAreaService.isCMEnabled(projectContextUrl))
			return pals;
		
		pals.addAll(restrictedOSLCLinkTypes);
		return pals;
	}
	
	/**
	 * Method to get the associated projects that are global configuration aware.
	 * Checks the services document of each associated project and, if it is configuration aware, takes its target url.
	 * @param projectUrl - project context URI
	 * @return Set of opt-in project urls
	 */
	public static Set<String> getAssociatedOptInProjects (String projectUrl) throws Exception{
		
		Set<String> projectUrls= new HashSet<String>();
		IProjectAreaService service = (IProjectAreaService) ServiceManager
				.getService(DiscoveredLinksRestService.class,
						IProjectAreaService.class);
		IJAFProjectArea area = service.getProjectArea(projectUrl);
		IProjectLinkHandle[] projectLinks = area.getAdapter(
				IProjectArea.class).getProjectLinks();
		for (final IProjectLinkHandle projectLink : projectLinks) {			
				IProjectLink plink = (IProjectLink) ((IRepositoryItemService) ServiceManager
						.getService(DiscoveredLinksRestService.class,
								IRepositoryItemService.class))
						.fetchItem(
								projectLink,
								IRepositoryItemService.COMPLETE);
				// Each target URL is checked once, and only those whose services document declares
				// globalConfigurationAware as true are collected.
				if(!(projectUrls.contains(plink.getTargetUrl()))){	
					String servicesUrl = plink.getTargetServicesUrl();
					
					//fetch the services document
					IServiceResponse response = IRestClient.GET.create(new RestParams().setURI(servicesUrl).setPreauthorizedUser().setAccept(HttpContentTypes.RdfXml.getMimeType())).execute();
					XMLParser parser = new XMLParser(response.getAdapter(InputStream.class));
					Element configAware = parser.getElementByName(XmlNamespaces.JfsProcess10.getURL(), "globalConfigurationAware");
					if(configAware != null){
						String configurationAware = configAware.getTextContent().trim();
						if (Boolean.TRUE.equals(new Boolean(configurationAware))){
							projectUrls.add(plink.getTargetUrl());
						}
					}
				}	
		}
		
		return projectUrls;
	}
	private static boolean isLinkAptToShow(String projectContextUrl,
			String remoteCmEnable, String defaultConfigurationUri,
			String currentConfigurationUri) {
		boolean isLinkApt = true;
		if(ProjectAreaService.isCMEnabled(projectContextUrl)){
			// In a CM-enabled project, a link with no remote CM flag is shown only when the
			// current configuration equals the project default. This requires the default
			// configuration URI to be non-null.
			if(remoteCmEnable==null && !defaultConfigurationUri.equals(currentConfigurationUri)){
				isLinkApt= false;
			}
		}
		return isLinkApt;
	}
	public static final class DiscoveredLinksRestParams extends RestParams{
		
		private static final long serialVersionUID = 8153563946723673552L;

		// Override super behavior
		@Override
		public boolean shouldEncodeUrl() {
			return false;
		}
	}
	
	public static boolean urlEquals(String actual, String expected) {
		
		// Null or empty inputs never match, even when both sides are equal.
		if (actual == null || expected == null || actual.isEmpty() || expected.isEmpty())
			return false;
		
		boolean retVal = actual.equals(expected);
		
		if (!retVal) {
			
			// Compare the standardized forms
			String actualUri = UriUtil.getStandarizedUri(actual);
			String expectedUri = UriUtil.getStandarizedUri(expected);
			
			// If either side cannot be standardized, the URLs are treated as not equal.
			if (actualUri == null || expectedUri == null)
				return false;
			
			retVal = actualUri.equals(expectedUri);
		}
		
		return retVal;
	}
	
	/**
	 * Gets the discovered OSLC links.
	 * 
	 * @param params
	 *            - The Server operation context.
	 * 
	 * @param serverListViaOSLC
	 *            - The associated servers to discover links
	 * 
	 * @param projectUri
	 *            - The source project uri
	 * 
	 * @param resourceUrlsArray
	 *            - The uris of resources for querying
	 * 
	 * @param otherExceptions
	 *            - A collection of non-UnauthorizedException that occured
	 *            durring the link discovery.
	 * 
	 * @param allUnAuthorizedExceptions
	 *            - A collection of UnauthorizedExceptions that occured during
	 *            the link discovery.
	 * @param timeout
	 *            - Overwritten locally with whether the link discovery timed out.
	 * @return - the discovered links.
	 */
	public static List<ClientLink> getLinksViaOSLCDiscovery(RestParams params, 
			List<AssociatedServer> serverListViaOSLC, String projectUri, String []resourceUrlsArray,
			List<Throwable> otherExceptions, List<UnauthorizedException> allUnAuthorizedExceptions, boolean timeout) {
		
	
		List<ClientLink> OSLCLinksToReturn = new ArrayList<ClientLink>();
		
		if (serverListViaOSLC == null || serverListViaOSLC.isEmpty())
			return OSLCLinksToReturn;
		
		Map<String,  List<DescribeResult>> resultsMap = Collections.synchronizedMap(Maps.<String,  List<DescribeResult>> newHashMap());
		
		// A list of futures that will complete to list of results (each query can produce multiple results)
		List<ListenableFuture<List<DescribeResult>>> results = Lists.newArrayList();
		List<AssociatedServer> filteredOSLCList = new ArrayList <AssociatedServer>();
		
		// Filter Out restricted link types when the source project is not opt-in
		if(!ProjectAreaService.isCMEnabled(projectUri)){
			for (AssociatedServer server : serverListViaOSLC) {				
				OSLCLinkType oslcLinkType = server.getLink().getLinkType().getOSLCLinkType();							
						if (OSLCLinkType.References.getWellKnownURI().equals(oslcLinkType.getWellKnownURI())
								|| OSLCLinkTypesForDesignManagement.contains(oslcLinkType.getWellKnownURI()))
							{
								filteredOSLCList.add(server);
							}
				}
			}
		else
			filteredOSLCList = serverListViaOSLC;
				 

		// Partition resources into a list.
		List<List<String>> partitions = partitionResources(resourceUrlsArray);
		logger.debug("Number of partitions " + partitions.size());
		
		Iterable<AssociatedServer> elaboratedOrRelated =  DiscoveredLinksHandler.getAssociatedServers(filteredOSLCList, projectUri);
		// The latch waits for one callback per server and partition
		final CountDownLatch latch = new CountDownLatch(Iterables.size(elaboratedOrRelated) * partitions.size());

		 for (AssociatedServer aServer : elaboratedOrRelated) {
			// Tracked-by servers need a link query name. A null name throws here before any query
			// is submitted.
			if (aServer.getLink().getLinkType() == LinksDocument.LinkType.ELABORATED_BY || 
					(aServer.getLink().getLinkType() == LinksDocument.LinkType.TRACKED_BY && aServer.getLinkQueryName().equalsIgnoreCase(CM_TRACKS_CHANGE_SET_NAME)) || 
					aServer.getLink().getLinkType() == LinksDocument.LinkType.VALIDATED_BY) {
				
				for (List<String> partition : partitions) {
					ListenableFuture<List<DescribeResult>> result = queryForLinkTargetsFuture(
							params, partition.toArray(new String[partition
									.size()]), aServer);
					results.add(result);

					DiscoveredLinksHandler handler = new DiscoveredLinksHandler(
							latch, resultsMap, otherExceptions,
							allUnAuthorizedExceptions);
					// Each callback gets its own handler, but all handlers share the latch, the
					// results map and the exception lists, which is why the map is synchronized.
					Futures.addCallback(result, handler.new Callback(
							handler, aServer));
				}
			} else if (aServer.getLink().getLinkType() == LinksDocument.LinkType.RELATED_TO) {
				
				for (List<String> partition : partitions) {
					ListenableFuture<List<DescribeResult>> result = queryForRM2RMLinkTargetsFuture(
							params, partition.toArray(new String[partition
									.size()]), aServer);
					results.add(result);
					
					DiscoveredLinksHandler handler = new DiscoveredLinksHandler(
							latch, resultsMap, otherExceptions,
							allUnAuthorizedExceptions);
					Futures.addCallback(result, handler.new Callback(
							handler, aServer));
				}
			} else {
				throw new RuntimeException(
						"Assertion failed: See filter criteria in predicate above");
			}

		}

		// The timeout parameter is a local copy, so assigning it here is never seen by the caller;
		// the outcome only drives the cancel loop below. The master wait is 60 seconds, twice the
		// 30 second per-request socket and connection timeout set on each query.
		timeout = !Uninterruptibles.awaitUninterruptibly(
				latch, 60, TimeUnit.SECONDS);
		if (timeout) {
			logger.error("Master timeout (60s) was reached");
			// The futures are cancelled only after the wait expires. Results already stored in
			// resultsMap are still serialized, so a timeout returns partial links rather than
			// none.
			for (ListenableFuture<List<DescribeResult>> future : results) {
				future.cancel(true);
			}
		}
		OSLCLinksToReturn= serializeResults(params, resultsMap,
				projectUri, resourceUrlsArray);

		logger.debug("OSLCLinksToReturn " + OSLCLinksToReturn.size());
		return OSLCLinksToReturn;
	}
	
		/**
		 * Submits a callable for the partition to run against the passed in server. 
		 */
		private static ListenableFuture<List<DescribeResult>> queryForLinkTargetsFuture(
				final RestParams context, final String[] resourceUrlsArray,
				final  AssociatedServer aServer){
			
			return TaskManager.getTaskManager().getDefaultExecutor().submit(new Callable<List<DescribeResult>>(){
				@Override
				public List<DescribeResult> call() throws Exception {
					List<DescribeResult> result = Lists.newArrayList();
					// The finally block logs even on failure; in that case it logs the empty
					// placeholder list and the exception still fails the future.
					try{ result = queryForLinkTargets(context, resourceUrlsArray, aServer);}
					finally{debugResults(resourceUrlsArray, aServer, result);}
					return result;
				}
			});
		
		}
		
		/**
		 * Submits a callable for the partition to run against the passed in server. 
		 */
		private static ListenableFuture<List<DescribeResult>> queryForRM2RMLinkTargetsFuture(
				final RestParams context, final String[] resourceUrlsArray,
				final  AssociatedServer aServer){
			
			return TaskManager.getTaskManager().getDefaultExecutor().submit(new Callable<List<DescribeResult>>(){
				@Override
				public List<DescribeResult> call() throws Exception {
					List<DescribeResult> result = Lists.newArrayList();
					try{ result = queryForRM2RMLinkTargets(context, resourceUrlsArray, aServer);}
					finally{debugResults(resourceUrlsArray, aServer, result);}
					return result;
				}
			});
		
		}
		
		private static void debugResults(String[] resourceUrlsArray, AssociatedServer aServer, List<DescribeResult> result) {
			if (logger.isDebugEnabled()){
				String serverDetails = "";
				if(aServer != null && aServer.getLink() != null){
					serverDetails += aServer.getLink().getLinkType();
					if(aServer.getLink().getServiceProvider() != null && aServer.getLink().getServiceProvider().getServices() != null)
						serverDetails+= " "+aServer.getLink().getServiceProvider().getServices().toString();
				}
				logger.debug(String.format("For resources: %s on server (%s) got %s results", Joiner.on(',').join(resourceUrlsArray), serverDetails, result.size()));
				logger.debug("Results: "+ Joiner.on("\n").join(result));
			}
		}		
		
		private static List<ClientLink> serializeResults(RestParams context,
				Map<String, List<DescribeResult>> resultsMap, String projectContextUri,
				String matchingTargetURLs[]) {
			
			List<ClientLink> clientList = Lists.newArrayList();
			if(resultsMap == null || resultsMap.isEmpty())
				return clientList;
 
			Iterator<String> it = resultsMap.keySet().iterator();
			while(it.hasNext()) {
				String matchingLinkName = it.next();
				
				List<DescribeResult> results = resultsMap.get(matchingLinkName);

				// Link name - just the value before the last '@' in a link name (if present)
				if (matchingLinkName != null && matchingLinkName.contains("@"))
					matchingLinkName = matchingLinkName.substring(0, matchingLinkName.lastIndexOf("@"));

				for (DescribeResult result : results) {
					List<ClientLink> clientLinksFound = extractLinkInfo(context, result, projectContextUri, matchingTargetURLs, matchingLinkName);
					for (ClientLink clientLink : clientLinksFound) {
						clientList.add(clientLink);
					}
				}
			}
				
			return clientList;
		}

		private static List<ClientLink> extractLinkInfo(RestParams context,
					DescribeResult linkInfo, String projectContextUri, String[] matchingTargetURLs, String matchingLinkName) {

			List<ClientLink> linkList = new ArrayList<ClientLink>();

			// If the title is not found, return immediately.
			if (linkInfo.getFirstDescribeEntry("title") == null)
				return linkList;
			// identifier gets picked from the link rdf
			String identifier = "";
			// title gets picked from the link rdf
			String title = "";
			// label is built from the identifier and title
			String label = "";

			Date createdDate = null;
			Boolean approved = null;
			
			for (DescribeEntry entry : linkInfo.getDescribeEntryList()) {
				
				if ("title".equals(entry.getName()))
				{
					title = entry.getValue();
				}
				else if ("identifier".equals(entry.getName())){
					identifier = entry.getValue();
				}
				else if ("created".equals(entry.getName())){
					createdDate = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss'Z'", entry.getValue());
				}
				else if ("approved".equals(entry.getName())){
					approved = Boolean.valueOf(entry.getValue());
				}
			
			}
			
			//concatenate id and title if id!= null and append id before title
			if(identifier.length() != 0 && !title.startsWith(identifier+":"))
			{ 
				label = title;
				try{ Integer.parseInt(identifier);
				//if id is numeric append ":" between id and title
				label = identifier + ":"+title;
				
			}
				catch(NumberFormatException e) {
				//string is not numeric, just assign title as label. 	 
					label = title;
					
				}
				
				
			}
			else{
				label = title;
			}

			for (DescribeEntry entry : linkInfo.getDescribeEntryList()) {
				//first check whether the entry is the matching link name. 
				boolean linkMatch = false;
				// With several targets only the requested link name matches. With one target, the
				// wildcard query can return any discovered type, so each of those types matches.
				if(matchingTargetURLs.length>1)
					linkMatch = matchingLinkName.equals(entry.getName());
				else 
				/*with a single target, accept any of the discovered link types*/{	
					linkMatch = OSLCLinkType.Satisfy.getValue().equals(entry.getName()) || OSLCLinkType.Trace.getValue().equals(entry.getName())
							|| OSLCLinkType.Refines.getValue().equals(entry.getName())
							|| OSLCLinkType.Derives.getValue().equals(entry.getName()) || OSLCLinkType.References.getValue().equals(entry.getName());
				}
				if(!linkMatch){
					linkMatch = matchingLinkName.equals(entry.getName());
				}
				if (linkMatch) {
					for (String matchingTargetURL : matchingTargetURLs) {
						// One ClientLink is created per target URL, but it is only added when the
						// entry's value equals that target.
						ClientLink clientLink = new ClientLink();
						clientLink.setAbout("");
						String sourceUri =  linkInfo.getAboutResourceURL();
						clientLink.setResourceContext(projectContextUri);
						String targetUri = entry.getValue();
						if (urlEquals(matchingTargetURL, targetUri)) {
							if (OSLCLinkType.Derives.getValue().equals(entry.getName()) 
									|| OSLCLinkType.Satisfy.getValue().equals(entry.getName()) 
									|| OSLCLinkType.Trace.getValue().equals(
											entry.getName()) || OSLCLinkType.Refines.getValue().equals(entry.getName())){
								clientLink.addTargetUrl(targetUri);
								if (clientLink.getSourceURLs().isEmpty()) {
									clientLink.addSourceUrl(sourceUri);
								}
								
								
							} else {
							    if(clientLink.getSourceURLs().isEmpty()){
							    	//Add the source only once
							    	clientLink.addSourceUrl(sourceUri);
							    }
								clientLink.addTargetUrl(targetUri);
							}
							String ns = entry.getNamespace();
							String dmType = ns + entry.getName();
							
							// The link type URL is resolved from the entry namespace plus its
							// name. When it cannot be resolved and the type is not
							// tracksChangeSet, the remaining targets for this entry are skipped.
							final String linkTypeUrl = LinkServiceUtil.getLinkTypeUrl(context, dmType);
							if (linkTypeUrl != null) {
								clientLink.setLinkTypeUrl(linkTypeUrl);
								clientLink.setLabel(label);
								clientLink.setCreated(createdDate);
								linkList.add(clientLink);
								
							} else if (dmType.equalsIgnoreCase("http://open-services.net/ns/cm#tracksChangeSet")){
								clientLink.setLinkTypeUrl(dmType);
								clientLink.setLabel(label);
								clientLink.setCreated(createdDate);
								if (approved != null)
								{
									// The approved attribute is set only on tracksChangeSet links,
									// and only when the result carried an approved entry.
									clientLink.putAttributeValue("http://open-services.net/ns/cm#approved", approved.toString());
								}
								linkList.add(clientLink);
							} else {
								break;
							}				
						}
						}		
				}
				}
			
			return linkList;
			}
}
