/*
 * Enforces and manages user licenses by calling REST services on the JFS server named in Config.
 * handleRequest resolves the current user and looks in a local cache of users who recently passed;
 * only on a miss does it ask the server's license checker about the ModifyComment operation. A
 * failing answer becomes a 403 unless the user is functional or the request targets the project
 * resources configure path, and a passing check caches the user for 24 hours. isLicenseAssigned
 * reads the user's assigned licenses from the server, while assignLicense and revokeLicense post a
 * JSON add or remove list for a contributor. Server replies are read through the two XPath binding
 * interfaces.
 */
package com.ibm.rdm.fronting.server.license;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.process.Operation;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.IContributorService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;
import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

public class LicenseCheckService implements ILicenseCheckService {

	private static Log logger = LogFactory.getLog(ILicenseCheckService.class);
	
	/**
	 * Must be an RRSActivator, because getCache casts it to reach the cache service.
	 */
	IInternalServiceProvider serviceProvider;
	/**
	 * Created lazily by getCache, and read only through getCache.
	 */
	ICache cache;
	/**
	 * Lifetime of a cache entry in milliseconds: 86,400,000 ms is 24 hours, added to the current
	 * time when a user is cached.
	 */
	long expiration = 86400000;

	
	/**
	 * The user id is appended directly to this URL; getLicenseAssignedResponse passes only the
	 * last path segment of the user string.
	 */
	private static final String JFS_LICENSE_URL = "/service/com.ibm.team.repository.service.internal.ILicenseAdminRestService/assignedLicenses?userId="; //$NON-NLS-1$
	private static final String JFS_CHECK_LICENSE_URL = "/service/com.ibm.team.repository.service.internal.ILicenseCheckerRestService/checkLicense?operationId="; //$NON-NLS-1$
	private static final String JFS_CONTRIBUTOR_URL = "/service/com.ibm.team.repository.service.internal.IAdminRestService/contributor"; //$NON-NLS-1$
	
	
	public LicenseCheckService(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	
	public void handleRequest(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		// A missing user is treated as a client error (400), raised before any call to the license
		// server.
		String user = context.getService(IProjectAreaService.class).getCurrentUser(context);
		if (user == null) 
			throw RRSException.newBadRequestException(ServerMessages.LicenseCheckService_Current_user_could_not_be_retrieved_);
		
		//Check the cache first to see if we have validated license
		if(!isUserInCache(user)){
			// doCheckLicense throws on failure, so the user is cached only after the check passes;
			// a cache hit skips the server call entirely.
			doCheckLicense(context,Operation.OperationInfo.ModifyComment.getId());               
			addUserToCache(user);
		}
		
	}
	

	public boolean isLicenseAssigned(
			IInternalHttpServiceExecutionContext context, String user, String preAuthLicense)
			throws Exception {
		// A null binding (empty body, unparsable XML) and an empty value list both count as not
		// assigned.
		ResponseBinding response = getLicenseAssignedResponse(context, user);
		List<ResponseBinding.ReturnValue> returnValues = response == null ? null : response.returnValues();
		if (response == null || returnValues == null || returnValues.isEmpty()) {
			return false;
		}
		for (ResponseBinding.ReturnValue value: returnValues) {
			// preAuthLicense is the receiver of equals, so a null license throws
			// NullPointerException here; null ids in the reply simply do not match.
			if (preAuthLicense.equals(value.getId())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Reports failure only by throwing; every path that returns gives false.
	 */
	private boolean doCheckLicense(
			IInternalHttpServiceExecutionContext context, String operation) throws Exception {
		CheckLicenseResponseBinding response = getCheckLicenseResponse(context, operation);
		String value = null;
		if (response != null) {
			value = response.getResponseValueCode();
		}
		// All three conditions must hold to reject the request: the code is not "OK" (a missing or
		// unparsable reply included), the user is not functional, and the path without query or
		// fragment does not contain the project resources service name followed by "/configure".
		if (!"OK".equals(value) && 
			!context.getService(IProjectAreaService.class).isFunctionalUser(context) &&
			!requestPath(context.getRequest().getRequestLine().getUri()).contains(RRCConstants.Service.ProjectResources.getName() + "/configure")) {
			
			String message = null;
			if (response != null) {
				message = response.getResponseValueMessage();
			}
			// Uses the server's message when there is one, and the generic invalid-license text
			// when it is null or empty.
			if (message == null || message.length() == 0) {
				message = ServerMessages.User_Has_Invalid_License;
			}
			logger.info(message);
			throw RRSException.newMethodForbiddenException(message); 
		}
		
		return false;
	}
	
	/**
	 * Cuts the URI at whichever of '?' and '#' comes first. For example "a/configure?x=1#y" gives
	 * "a/configure" and "a#b?c" gives "a", so a "/configure" that appears only in the query cannot
	 * exempt the request.
	 */
	private static String requestPath(String uri) {
		int end = uri.length();
		int query = uri.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = uri.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return uri.substring(0, end);
	}
	
	public void assignLicense(IInternalHttpServiceExecutionContext context,
			IContributorService.IContributor contributor, String license) throws Exception {
		// The license id goes inside the JSON {"add":["<id>"],"remove":[]}, and the whole JSON is
		// URL-encoded as UTF-8 into the query; functional contributors also get repoOnly=true.
		String licenseUrl = Config.getInstance().getJFSServerURL() +
		JFS_CONTRIBUTOR_URL + //$NON-NLS-1$
		"?itemId=" + //$NON-NLS-1$
		contributor.getItemId() +
		(contributor.isFunctional() ? "&repoOnly=true" : "") + //$NON-NLS-1$ //$NON-NLS-2$
		"&stateId=" + //$NON-NLS-1$
		contributor.getStateId() +
		"&jsonLicenses=" + //$NON-NLS-1$
		URLEncoder.encode("{\"add\":[\"" + //$NON-NLS-1$
				license +
				"\"],\"remove\":[]}",CharSet.Utf8.getJavaNioCanonicalForm()); //$NON-NLS-1$
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Accept", "text/json");
		// The POST has an empty body; any status other than 200 is raised as an
		// UnexpectedResponseException carrying the server's status code.
		HttpResponse jfsResponse = httpClient.postResource(licenseUrl, "", "" , null, context.getRequest(), headers); //$NON-NLS-1$
		if (jfsResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
			throw new UnexpectedResponseException(jfsResponse);
		}
		
	}
	
public void revokeLicense(IInternalHttpServiceExecutionContext context,
			IContributorService.IContributor contributor, String license) throws Exception {
		// Builds the same request as assignLicense, except that the license goes into the remove
		// list and the add list is empty.
		String licenseUrl = Config.getInstance().getJFSServerURL() +
		JFS_CONTRIBUTOR_URL + //$NON-NLS-1$
		"?itemId=" + //$NON-NLS-1$
		contributor.getItemId() +
		(contributor.isFunctional() ? "&repoOnly=true" : "") + //$NON-NLS-1$ //$NON-NLS-2$
		"&stateId=" + //$NON-NLS-1$
		contributor.getStateId() +
		"&jsonLicenses=" + //$NON-NLS-1$
		URLEncoder.encode("{\"add\":[],\"remove\":[\"" + //$NON-NLS-1$
				license +
				"\"]}",CharSet.Utf8.getJavaNioCanonicalForm()); //$NON-NLS-1$

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		 Map<String,String> headers = new HashMap<String,String>();
		 headers.put("Accept", "text/json");
		HttpResponse jfsResponse = httpClient.postResource(licenseUrl, "","",null,context.getRequest(),headers); //$NON-NLS-1$
		if (jfsResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
			throw new UnexpectedResponseException(jfsResponse);
		}
		
	}
	
	/**
	 * Maps the assigned-licenses reply: each values element under the SOAP body becomes one
	 * ReturnValue, whose id is read from keys/id.
	 */
	@Namespaces(@Namespace(prefix="soapenv", uri="http://schemas.xmlsoap.org/soap/envelope/")) //$NON-NLS-1$
	public interface ResponseBinding
	{   
	    @XPathLocation(path="/soapenv:Envelope/soapenv:Body/response/returnValue/values") //$NON-NLS-1$
	    List<ReturnValue> returnValues();
	    
	    public interface ReturnValue {
	    	@XPathLocation(path="keys/id") //$NON-NLS-1$
	    	String getId();
	    }
	    
	}
	
	/**
	 * Maps the check-license reply; doCheckLicense treats a code of "OK" as a pass and anything
	 * else as a failure.
	 */
	@Namespaces(@Namespace(prefix="soapenv", uri="http://schemas.xmlsoap.org/soap/envelope/")) //$NON-NLS-1$
	public interface CheckLicenseResponseBinding
	{   
	    @XPathLocation(path="/soapenv:Envelope/soapenv:Body/response/returnValue/value/code") //$NON-NLS-1$
	    String getResponseValueCode();
	    
	    @XPathLocation(path="/soapenv:Envelope/soapenv:Body/response/returnValue/value/message") //$NON-NLS-1$
	    String getResponseValueMessage();

	}
	
	private ResponseBinding getLicenseAssignedResponse(IInternalHttpServiceExecutionContext context, String user) throws Exception {
		String licenseUrl = Config.getInstance().getJFSServerURL() +
			JFS_LICENSE_URL + //$NON-NLS-1$
			user.substring(user.lastIndexOf("/") + 1); //$NON-NLS-1$
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		HttpResponse jfsResponse = httpClient.getResource(licenseUrl,  context.getRequest()); 
		// Only 401 is raised here; other error statuses go on to parsing, which may return null
		// and make isLicenseAssigned report false.
		if ( HttpServletResponse.SC_UNAUTHORIZED == jfsResponse.getStatusLine().getStatusCode() )
			throw new UnexpectedResponseException(jfsResponse);
		try {
			InputStream inputStream = jfsResponse.getEntity().getContent();
			if(inputStream == null) {
				return null;
			}
			BindingFactory bindingFactory = new BindingFactory();
			ResponseBinding response = (ResponseBinding) bindingFactory.createBinding(ResponseBinding.class, inputStream);
			inputStream.close();
			return response;
		} catch (SAXException e) {
			logger.debug("CRRRS041222E Exception occurred while parsing the license response", e); //$NON-NLS-1$
			return null;
		} finally  {
			//Make sure to release the connection
			httpClient.finalizeResponse(jfsResponse);
		}

	}
	
	private CheckLicenseResponseBinding getCheckLicenseResponse(IInternalHttpServiceExecutionContext context, String operation) throws Exception {
		String licenseUrl = Config.getInstance().getJFSServerURL() +
			JFS_CHECK_LICENSE_URL + //$NON-NLS-1$
			operation;

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(licenseUrl, context.getRequest());
		// As in the assigned-licenses lookup, a 401 is thrown; a missing body or a parse failure
		// gives null, which doCheckLicense treats as a failed check.
		if ( HttpServletResponse.SC_UNAUTHORIZED == jfsResponse.getStatusLine().getStatusCode() )
			throw new UnexpectedResponseException(jfsResponse);
		try {
			InputStream inputStream = jfsResponse.getEntity().getContent();
			if(inputStream == null) {
				return null;
			}
			BindingFactory bindingFactory = new BindingFactory();
			CheckLicenseResponseBinding response = (CheckLicenseResponseBinding) bindingFactory.createBinding(CheckLicenseResponseBinding.class, inputStream);
			return response;
		} catch (SAXException e) {
			logger.debug("CRRRS041222E Exception occurred while parsing the license response", e); //$NON-NLS-1$
			return null;
		}
	}
	
	/**
	 * Checks the user's permission for the ModifyComment operation in the first project area
	 * listed; an empty list skips the check.
	 */
	private void doCheckLicenseAcquired(IInternalHttpServiceExecutionContext context, String user, List<JFSProjectAreaResource> projectAreasForCurrentUser) throws Exception {
		//create a Project Context from the first project area of the user
		if (!projectAreasForCurrentUser.isEmpty()) {
			String projectUrl = projectAreasForCurrentUser.get(0).getUrl();
			ProjectContext projectContext = new ProjectContext(projectUrl);
			// The operation URL joins the front-side base URL, the Operations service name and the
			// operation id with '/'.
			String operationUrl = Config.getInstance().getRDMFrontSideURL() + "/" + //$NON-NLS-1$
			RRCConstants.Service.Operations.getName() + "/" + //$NON-NLS-1$ //$NON-NLS-1$
			Operation.OperationInfo.ModifyComment.getId();
			context.getService(IProjectAreaService.class).checkPermissions(context, operationUrl, projectContext, true);
		}
		
	}



    private ICache getCache()
    {
        if (cache == null)
        {
        	// The field is set before the nested getCache() call, so that call returns the new
        	// cache instead of recursing; the LOCAL_ONLY affinity is applied once, when the cache
        	// is first obtained.
        	cache = ((RRSActivator) serviceProvider).getCacheService();
        	getCache().setCacheAffinity(LicenseCacheType.INSTANCE.getTypeKey(), ICache.CacheAffinity.LOCAL_ONLY);
        }
        return this.cache;
    }
    
	
	private void addUserToCache(String user) {
		String currentEntry = null;
		try {
			// A timeout here is printed and leaves currentEntry null, so the user is written with
			// setWithExpiration instead of being updated.
			currentEntry = (String) getCache().get(LicenseCacheType.INSTANCE.getTypeKey(),user);
		} catch (TimeoutException e1) {
			e1.printStackTrace();
		}
		
		if (currentEntry != null) {
			// An existing entry gets its expiration moved to now plus 24 hours; both branches
			// store the user string as its own value.
			try {
				//Update the entry with a new expiration time
				getCache().updateWithExpiration(LicenseCacheType.INSTANCE.getTypeKey(), user,user, new Date(System.currentTimeMillis() + expiration));
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		} else {
			// add to cache with new expiration time
			try {
				getCache().setWithExpiration(LicenseCacheType.INSTANCE.getTypeKey(), user, user, new Date(System.currentTimeMillis() + expiration));
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		}

	}
	
	private boolean isUserInCache(String user) {
		String entry = null; 
		try {
			// A timeout is logged and treated as a miss, so handleRequest falls back to checking
			// the license with the server.
			entry = (String) getCache().get(LicenseCacheType.INSTANCE.getTypeKey(), user);
		} catch (TimeoutException e) {
			logger.debug("CRRRS4122E  Exception occurred while getting the cache entry for user: " + user);  //$NON-NLS-1$
			e.printStackTrace();
		}
		if(entry == null)
			logger.debug("CRRRS4120I   License cache miss: " + user); //$NON-NLS-1$
		else
			logger.debug("CRRRS4120I   License cache hit: " + user); //$NON-NLS-1$
		
		if(entry != null)
			return true;
	
		return false;

	}
	
	/**
	 * Drops the user's cached pass so the next handleRequest repeats the server check; timeouts
	 * are printed and ignored.
	 */
	public void removeUserFromCache(String user) {
		
		try {
			getCache().remove(LicenseCacheType.INSTANCE.getTypeKey(), user);
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		
	}




	
	
}
