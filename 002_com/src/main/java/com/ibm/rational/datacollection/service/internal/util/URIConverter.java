package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.internal.IDataCollectionService;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class URIConverter {

	protected static final Log logger = LogFactory.getLog(URIConverter.class);
	
	private Map<String, String> storageToFrontSidePrefixMap = new HashMap<String, String>();
	private String publicServerRoot;
	private String storageServerRoot;
	private String storageServiceRoot;
	private String storagePrefixBase;
	private String localFrontSideRoot;
	private String frontSidePrefixBase;
	private String teamRepoURLForStorage;
	private String frontSideBaseUrl;
	private IJPIMappingService mappingService;
	private String publicBaseURL;
	
	/**
	 * Any construction failure is wrapped in a ServiceException and logged before being rethrown.
	 */
	public static final URIConverter getInstance(HttpServletRequest request, IDataCollectionService context) throws GeneralException {
		try {
			return new URIConverter(request, context);
		} catch (Exception e) {
			ServiceException ge = new ServiceException(e);
			logger.error(ge.getMessage());
			throw ge;
		}
	}
	
	public static final URIConverter getInstance(IDataCollectionService context, boolean local, Locale locale) throws GeneralException {
		try {
			// The team repository URL, not the request, supplies the scheme, host and port for the
			// local front-side root.
			RootServicesUtil rsu = JfsClient.getRootServicesUtil(context, local, locale);
			URL publicUriRoot = new URL(JfsClient.getTeamRepositoryURL(context));
			return new URIConverter(publicUriRoot.getProtocol(), publicUriRoot.getHost(), publicUriRoot.getPort(), rsu, context);
		} catch (Exception e) {
			ServiceException ge = new ServiceException(e);
			context.getLog().error(ge.getMessage());
			throw ge;
		}
	}

	private URIConverter(HttpServletRequest request, IDataCollectionService context) throws MalformedURLException, URISyntaxException, TeamRepositoryException, GeneralException 
	{
		// The request's scheme, server name and port become the local front-side root. Root
		// services are looked up with local set to true.
		this(request.getScheme(), request.getServerName(), request.getServerPort(), JfsClient.getRootServicesUtil(context, true, request.getLocale()), context);
	}
	
	
	private URIConverter(String scheme, String host, int port, RootServicesUtil rootSvcUtil, IDataCollectionService context) throws MalformedURLException, URISyntaxException, TeamRepositoryException
	{
		// The mapping service is needed to map between urls and jpis
		mappingService = (IJPIMappingService)context.getService(IJPIMappingService.class);
		
		// These are the public-facing root and service root for the DCP app
		// It might be different from the internal-facing one when there is a proxy
		// that masks the public URL
		String storageServiceUrl = rootSvcUtil.getStorageService();
		String[] segments = storageServiceUrl.split("/");
		publicServerRoot = segments[0] + "//" + segments[2];
		String contextPath = "/" + segments[3];
		frontSidePrefixBase = contextPath + "/" + "datacollection/resource/";
		// The public front-side base URL is built from the storage service's public server root
		// plus the context path, not from the incoming request.
		frontSideBaseUrl = publicServerRoot + frontSidePrefixBase; 
				
		// The front side root is the base for incoming HTTP requests to the DCP application
		// Example: http://mybox:9080/DataCollectionWeb
		localFrontSideRoot = JfsClient.getUrlRoot(scheme, host, port);

		// While the direct request is coming against "front side" URLs 
		// (e.g., http://mydcpbox:9080/DataCollectionWeb/datacollection/resource/resourceGroup/mySvnRg )
		// the underlying data access libraries require "storage" URLs
		// (e.g, http://myrepobox:9443/jazz/storage/RepositorySolution/resourceGroup/mySvnRg)
		// Here we get the root of the storage URL in order to be able to do that conversion
		storageServiceUrl = storageServiceUrl + "/";
		storageServiceRoot = mappingService.urlToJpi(storageServiceUrl);
		// The same split rule applies to the JPI. It needs a scheme and an authority at indexes 0
		// and 2.
		segments = storageServiceRoot.split("/");
		storageServerRoot = segments[0] + "//" + segments[2];
		
		
		String repoUrl = JfsClient.getTeamRepositoryURL(context);
		// The trailing "/" makes this a base that relative paths can be appended to directly.
		publicBaseURL = repoUrl + "/";
		teamRepoURLForStorage = mappingService.urlToJpi(repoUrl);
		// Get the various areas in the storage URL as identified by a specific path prefix
		storagePrefixBase = new URI(storageServiceRoot).getPath();
				
		// Each call pairs a storage area with the front-side name used in resource URLs. Both
		// directions of conversion use only these pairs.
		addToMaps("com.ibm.rational.datacollection.resourceGroup", "resourceGroup");
		addToMaps("com.ibm.rational.datacollection.baseResourceGroup", "baseResourceGroup");
		addToMaps("com.ibm.rational.datacollection.DBInfo", "DBInfo");
		addToMaps("com.ibm.rational.datacollection.mapGroup", "mapGroup");
		addToMaps("com.ibm.rational.datacollection.ODSTableMap", "ODSTableMap");
		addToMaps("com.ibm.rational.datacollection.tableInfo", "tableInfo");
		addToMaps("com.ibm.rational.datacollection.task", "task");
		addToMaps("com.ibm.rational.datacollection.schedule", "schedule");
		addToMaps("com.ibm.rational.datacollection.resourceInfo", "resourceInfo");
		addToMaps("com.ibm.rational.datacollection.dimensionTableMap", "dimensionTableMap");
		addToMaps("com.ibm.rational.datacollection.pureSQL", "pureSQL");
		addToMaps("com.ibm.rational.datacollection.factTableMap", "factTableMap");
		addToMaps("com.ibm.rational.datacollection.historyTableMap", "historyTableMap");
	}

	public IJPIMappingService getMappingService()
	{
		return mappingService;
	}

	
	private void addToMaps(String storageAreaName, String frontSideName) 
	{
		String storagePrefix = storagePrefixBase + storageAreaName;
		String frontSidePrefix = frontSidePrefixBase + frontSideName;
		storageToFrontSidePrefixMap.put(storagePrefix, frontSidePrefix);
	}
	
	/**
	 * Returns the URI referred to be the URL.  If that URI cannot be identified to refer
	 * to a concept in this service, then the JPI for the URL is returned.
	 */
	public String toStorageURI(String frontSideURI) throws ServiceException 
	{
		// Map up from the front side to the storage side
		String localFrontBase = localFrontSideRoot + "/";
		String publicFrontBase = publicServerRoot + "/";
		
		String frontRoot = null;
		// The local root is tried before the public root. When both match, the local root decides
		// how much is cut off.
		if ( frontSideURI.startsWith(localFrontBase) ) {
			frontRoot = localFrontBase;
		} else if ( frontSideURI.startsWith(publicFrontBase) ) {
			frontRoot = publicFrontBase;
		}
		
		if ( frontRoot != null ) {
			String path = frontSideURI.substring(frontRoot.length()-1);
			if ( path.length() > 0 ) {
				// HashMap order is unspecified, and the first matching prefix wins. No registered
				// prefix may be a prefix of another, because startsWith checks no segment
				// boundary.
				for(Map.Entry<String, String> entry : storageToFrontSidePrefixMap.entrySet()) {
					if ( path.startsWith(entry.getValue()) ) {
						// The remainder after the front-side prefix, such as "/mySvnRg", is
						// appended unchanged to the storage prefix for the same area.
						return this.storageServerRoot + entry.getKey() + path.substring(entry.getValue().length());
					}
				}
			}
		}
		
		// return the JPI for the frontside URL
		return toJpi(frontSideURI);
	}
	
	
	private String toJpi(String uri) throws ServiceException
	{
		try {
			return mappingService.urlToJpi(uri);
		} catch (TeamRepositoryException e) {
			throw new ServiceException("URIConverter_ERROR_URI_TO_JPI", e, new Object[] { uri });
		}
	}

	
	private String toUrl(String uri) throws ServiceException
	{
		try {
			return mappingService.jpiToUrl(uri);
		} catch (TeamRepositoryException e) {
			throw new ServiceException("URIConverter_ERROR_URI_TO_PUBLIC_URL", e, new Object[] { uri });
		}
	}

	/**
	 * Returns the URI for the storage area directly referenced by the resource URL.
	 * The URI returned may or may not content concept information.
	 * If the frontside URL is not for the storage area, no change is made.
	 */
	public String toStorageURIWithoutPathFix(String frontSideURI) 
	{		
		// Map up from the front side to the storage side
		String frontRoot = localFrontSideRoot + "/";
		if ( frontSideURI.startsWith(frontRoot) ) {
			// Only the local root is recognised here, not the public one. The path keeps its
			// leading "/", as in toStorageURI.
			return this.storageServerRoot + frontSideURI.substring(frontRoot.length()-1);
		} else {
			return frontSideURI;
		}
	}
	
	/**
	 * Maps a storage side URI to a HTTP front side URL typically accessible
	 * for this web application.  Returns a URL as strings.
	 * If the storage side URI does not contain the proper path, then it is mapped
	 * to its public URL.
	 */
	public String toFrontSideURI(String storageURI) throws ServiceException {
		
		String originalUrl = storageURI;
		
		// A URI counts as storage-side only if it starts with the storage root in its JPI form.
		// Other URIs are first mapped to a JPI and checked again.
		boolean isJPI = storageURI.startsWith(storageServiceRoot);
		if (!isJPI) {
			try {
				String jpi = getMappingService().urlToJpi(storageURI);
				if (jpi.startsWith(storageServiceRoot)) {
					isJPI = true;
					storageURI = jpi;
				}
			} catch(TeamRepositoryException e) {
				// A mapping failure is only logged. The URI is then treated as not storage-side
				// and goes to the public URL mapping below.
				logger.error("Error mapping to JPI for " + storageURI, e);
			}
		}
		
		if (isJPI) {
			URI uri;
			try {
				uri = new URI(storageURI);

				String path = uri.getPath();
				if ( path != null ) {
					for(Map.Entry<String, String> entry : storageToFrontSidePrefixMap.entrySet()) {
						if ( path.startsWith(entry.getKey()) ) {
							return this.publicServerRoot + entry.getValue() + path.substring(entry.getKey().length());
						}
					}
				}
			} catch (URISyntaxException e) {
				// Return original url
				return originalUrl;
			}
		}
		// Return the public URL for the original url
		return toUrl(originalUrl);
	}
	
	

	/**
	 * Maps a storage side URI to the resource direct URL for this web application.
	 * Returns a URL as strings.
	 * If the storage side URI does not contain the proper path, then no change is made.
	 */
	public String toFrontSideURIWithoutPathFix(String storageURI) {
		
		String root = storageServerRoot + "/";
		if ( storageURI.startsWith(root) ) {
			// This reverses toStorageURIWithoutPathFix. The storage server root is swapped for the
			// local front-side root, and the path is kept.
			return localFrontSideRoot + storageURI.substring(root.length()-1);
		} else {
			return storageURI;
		}
	}
		
	public String getFrontSideBasePath() {
		return frontSidePrefixBase;
	}
	
	public String getFrontSideRoot() {
		return localFrontSideRoot;
	}

	public String getFrontSideBaseURL() {
		return frontSideBaseUrl;
	}
	
	public String getStorageBaseURL() {
		return storageServiceRoot;
	}
	
	public String getTeamRepositoryURLForStorage() {
		return teamRepoURLForStorage;
	}
	
	public String getPublicBaseURL()
	{
		return publicBaseURL;
	}


	public static String getIdFromUri(String uri) {
		
		// Without a query, the id runs to the end of the string.
		int end = uri.indexOf('?');
		if ( end < 0 ) {
			end = uri.length();
		}
		return uri.substring(uri.lastIndexOf('/', end-1)+1, end);
	}
	

	public static JSONObject convertResourceGroupLinksToJpi(JSONObject resourceGroupJson, JfsClient jfsClient) throws IOException,
			TeamRepositoryException {
		String baseResourceURL = getBaseResourceURL(resourceGroupJson);
		// Links are converted only when present. A group without the property passes through
		// unchanged.
		if (baseResourceURL != null) {
			setBaseResourceURL(resourceGroupJson, jfsClient.getURIConverter().getMappingService().urlToJpi(baseResourceURL));
		}
		
		String baseURL = getBaseURL(resourceGroupJson);
		if (baseURL != null) {
			setBaseURL(resourceGroupJson, jfsClient.getURIConverter().getMappingService().urlToJpi(baseURL));
		}
		return resourceGroupJson;
	}

	public static JSONObject convertResouceGroupLinksFromJpi(JSONObject resourceGroupJson, JfsClient jfsClient) throws IOException,
			TeamRepositoryException {
		String baseResourceURL = getBaseResourceURL(resourceGroupJson);
		if (baseResourceURL != null) {
			setBaseResourceURL(resourceGroupJson, jfsClient.getURIConverter().getMappingService().jpiToUrl(baseResourceURL));
		}
		String baseURL = getBaseURL(resourceGroupJson);
		if (baseURL != null) {
			setBaseURL(resourceGroupJson, jfsClient.getURIConverter().getMappingService().jpiToUrl(baseURL));
		}
		return resourceGroupJson;
	}
	
	public static ResourceGroup convertResourceGroupLinsFromJpi(ResourceGroup rg, JfsClient jfsClient) throws TeamRepositoryException {
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
		String url = mappingService.jpiToUrl(rg.getURL());
		rg.setURL(url);
		return rg;
	}
	
	private static String getBaseResourceURL(JSONObject jsonObj) {
		for (String key : jsonObj.keySet()) {
			Object value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				JSONObject internalObj = (JSONObject) value;
				Object obj = internalObj.get("http://galbenia.net/ns/dcs#baseResourceGroup");
				if (obj instanceof JSONArray) {
					// Only the first array element is read. It must be a JSONObject whose "value"
					// is a String, or the casts fail.
					return (String) ((JSONObject) ((JSONArray) obj).get(0)).get("value");
				}
			}
		}
		return null;
	}
	
	private static void setBaseResourceURL(JSONObject jsonObj, String newValue) throws IOException {
		// Unlike the getter, which stops at the first match, every top-level entry holding the
		// property is rewritten.
		for (String key : jsonObj.keySet()) {
			Object value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				JSONObject internalObj = (JSONObject) value;
				Object obj = internalObj.get("http://galbenia.net/ns/dcs#baseResourceGroup");
				if (obj instanceof JSONArray) {
					((JSONObject) ((JSONArray) obj).get(0)).put("value", newValue);
				}
			}
		}
	}
	
	private static String getBaseURL(JSONObject jsonObj) {
		for (String key : jsonObj.keySet()) {
			Object value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				JSONObject internalObj = (JSONObject) value;
				Object obj = internalObj.get("http://galbenia.net/ns/dcs#baseURL");
				if (obj instanceof JSONArray) {
					return (String) ((JSONObject) ((JSONArray) obj).get(0)).get("value");
				}
			}
		}
		return null;
	}

	private static void setBaseURL(JSONObject jsonObj, String newValue) throws IOException {
		for (String key : jsonObj.keySet()) {
			Object value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				JSONObject internalObj = (JSONObject) value;
				Object obj = internalObj.get("http://galbenia.net/ns/dcs#baseURL");
				if (obj instanceof JSONArray) {
					((JSONObject) ((JSONArray) obj).get(0)).put("value", newValue);
				}
			}
		}
	}
	
}
