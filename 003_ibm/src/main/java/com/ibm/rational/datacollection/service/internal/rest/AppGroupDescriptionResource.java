package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.internal.IDataCollectionService;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This end point can be used to discover all the applications registered to JTS.
 * The input of this end point is an empty property list or has a JTS root id. In case of empty parameter list, 
 * the discovery helper of the application group is used. 
 * In case JTS root is specified, the discovery service under that root is used, if that root is a friend's.
 *  
 */
@SuppressWarnings("deprecation")
public class AppGroupDescriptionResource extends AbstractResource {

	/**
	 * Property for services in app group
	 */    
    public static final String ROOT_SERVICES_URL_PROPERTY = "rootServicesUrl";

    /**
     * Property to data collection service of an application
     */
    public static final String BASE_URL_PROPERTY = "baseURL";

    /**
     * Property to identify application 
     */
    public static final String IDENTIFIER_PROPERTY = "identifier";

    /**
     * Property to version of an application 
     */
    public static final String VERSION_PROPERTY = "version";

    /**
     * Property to description of an application 
     */
    public static final String DESCRIPTION_PROPERTY = "description";

    /**
     * Property to title of an application 
     */
    public static final String TITLE_PROPERTY = "title";

    /**
     * Property to instance name of an application 
     */
    public static final String INSTANCE_NAME_PROPERTY = "instanceName";

	/** use common packages logger */
	protected static final Log logger =
		LogFactory.getLog(AppGroupDescriptionResource.class);
    
    /**
     * Property to identify JTS root 
     */
    protected static final String JTS_ROOT = "jtsRoot";

    
    /**
     * Property to identify discovery of discovery repository
     */
    protected static final String DISCOVERY = "discovery";

    
    /**
     * Writes the discovered applications as a JSON array to the response
     */
	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response,
			IDataCollectionService context) throws TeamRepositoryException, GeneralException {
		
		try {
			Properties prop = getRequestProperties(request, "UTF-8");

			IDiscoveryHelper discoveryHelper = null;
			
			if (prop.isEmpty()) {
				
				discoveryHelper = Discovery.getHelperForAppGroup();
			
			} else {

				//get jtsroot
				String jtsRoot = prop.getProperty(JTS_ROOT);
				
				if (jtsRoot == null){
					throw new ServiceException("AppGroupDescriptionResource_ERROR_PARAMATERS_INCOMPLETE");	
				}
				
				//build discovery URI 
				if (!jtsRoot.endsWith("/")) {
					jtsRoot += "/";
				}
				
				// only the discovery service of a friend is read
				FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
				if (friendsConfig == null || friendsConfig.getFriendMatchForOauthDomain(jtsRoot + DISCOVERY) == null) {
					throw new ServiceException("AppGroupDescriptionResource_ERROR_JTS_ROOT_NOT_FRIEND");
				}
				
				discoveryHelper = Discovery.getHelper(jtsRoot+DISCOVERY);

			}

			JSONArray jsonArray = getDiscoveredApplications(discoveryHelper);
			
			response.setStatus(HttpServletResponse.SC_OK);
			writeJsonResponse(response, jsonArray);
	
			return;

		} catch (Exception e) {
			if (e instanceof ServiceException) {
				throw (ServiceException) e;
			} 
			else if (e instanceof TeamRepositoryException) {
				throw (TeamRepositoryException) e;
			}
			
			throw new ServiceException(e);
		}
	}

	/**
	 * The <code>IDiscoveryHelper.getServices()</code> returns an array of IServiceResource.
	 * This method gets all applications JTS is aware of and returns them in JSONArray format 
	 * @param discoveryHelper
	 * @return the discovered applications
	 * @throws CommonException
	 */
	public static JSONArray getDiscoveredApplications(IDiscoveryHelper discoveryHelper)
			throws GeneralException {
		
		JSONArray jsonArray = new JSONArray();
		IServiceResource[] applicationResources;
		
		try {

			// force the helper to pick up new resources
			discoveryHelper.resetCache();
			// Always ask for all applications
			applicationResources = discoveryHelper.getServices(
							"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Application", null);

		} catch (IOException e1) {
			throw new CommonException(e1);
		}
		
		for (IServiceResource application : applicationResources) { 
			if (application == null) {
				continue;
			}
			
			//get service properties 
			try {
				
				IServiceResourceProperty contentRootProp =
						application.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/contextRoot");
				
				IServiceResourceProperty rootservicesUriProp = 
						application.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/rootServices");
				
				IServiceResourceProperty aboutServiceUriProp = 
						application.getProperty("http://open-services.net/ns/core#publisher");

				if (contentRootProp == null
						|| rootservicesUriProp == null
						|| aboutServiceUriProp == null) {
					continue;
				}
				JSONObject jsonObj = new JSONObject();

				String contextRoot = contentRootProp.getLiteral();
				
				String aboutServiceUri = aboutServiceUriProp.getResourceURI();
				
				//get about service details from the publisher URI
				AboutServicesUtil aboutServicesUtil  = null;
				
				aboutServicesUtil = AboutServicesUtil.instance(aboutServiceUri);
				
				if (aboutServicesUtil == null){
					continue;
				}
				
				String instanceName = aboutServicesUtil.getInstanceName();

				String title = aboutServicesUtil.getTitle();

				String description = aboutServicesUtil.getDescription();

				String version = aboutServicesUtil.getVersion();

				String identifier = aboutServicesUtil.getIdentifier();

				jsonObj.put(INSTANCE_NAME_PROPERTY, instanceName);
				jsonObj.put(TITLE_PROPERTY, title);
				jsonObj.put(DESCRIPTION_PROPERTY, description);
				jsonObj.put(VERSION_PROPERTY, version);
				jsonObj.put(IDENTIFIER_PROPERTY,identifier);
				jsonObj.put(BASE_URL_PROPERTY, contextRoot);
				jsonObj.put(ROOT_SERVICES_URL_PROPERTY, rootservicesUriProp.getResourceURI());
				
				jsonArray.add(jsonObj);
				
			} catch (Exception e) {
				logger.error(e);
			}

		} //end of for loop
		return jsonArray;
	}
}
