/*
 * Handles the configure service's GET and POST requests, which set up, replace or rebuild stored
 * configuration on the JFS server whose URL comes from Config. GET either answers an OAuth probe,
 * proxies the JFS indexing status, or serves an HTML form whose buttons POST back with rebuild or
 * replace parameters; the form is served only in debug mode. POST first passes a CSRF check, then
 * the first matching request parameter picks one action, most of them only after a JazzAdmins role
 * check, and a finally block then has the repository access manager recalculate its state. Setup
 * and replace both run configure, which deletes the index storage area, runs NamespaceUtil, posts
 * every resource listed in the setup manifest and then writes the configuration version. The
 * postResource, putResource, deleteResource and headResource helpers send every remote call
 * through the pre-authorized HTTP client service, passing the incoming request along.
 */
package com.ibm.rdm.fronting.server.services.configure.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.config.namespace.NamespaceUtil;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.CSRFCheck;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.repository.IRepositoryAccessManager;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.license.ILicenseCheckService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;
import com.ibm.rdm.fronting.server.services.licensing.internal.LicenseTypes;
import com.ibm.rdm.fronting.server.services.mail.internal.ISendMailService;
import com.ibm.rdm.fronting.server.services.process.IContributorService;
import com.ibm.rdm.fronting.server.services.process.internal.IMemberService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.InternalContextUtil;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.rdm.fronting.server.util.RootFolderUtil;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.IFriendFactory;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class ConfigureServiceInternal extends InternalDomainServiceBase {

	/**
	 * Class-wide logger; each debug message here carries the CRRRS4120I prefix.
	 */
	public static Log logger = LogFactory.getLog(ConfigureServiceInternal.class);

	/**
	 * Every request URI maps to the Configure service, whatever its path.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Configure;
	}

	/**
	 * Configure requests ask for no license check.
	 */
	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}

	/**
	 * Configure responses are not offered for data redirection.
	 */
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}

	/**
	 * GET routing: URIs containing the Configure service name followed by /oauth get an empty 200
	 * after an optional admin check. Other URIs lose their query, then either proxy .../indexing
	 * to JFS or, when debug is enabled, return the configuration form.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext internalContext)
			throws Exception {

		logger.debug("CRRRS4120I   GET: configure");
		
		String requestUri = RequestUtils.getRequestURI(internalContext.getRequest());
		
		// A plain substring test on the unstripped URI, so the oauth segment matches anywhere in
		// it, including inside the query string.
		boolean oAuthCheck = requestUri.contains(RRCConstants.Service.Configure.getName()+"/"+"oauth");
		if(oAuthCheck) {
			// Once OAuth consumer properties exist, only Jazz admins may call this
			if( (Config.getInstance().getOAuthConsumerProperties() != null) &&
					!RepositoryRoleCheck.INSTANCE.hasRole(internalContext, RepositoryRoleCheck.RepositoryRole.JazzAdmins) )
			{
				throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
			}
			// The empty 200 reply only confirms that the caller got past the check above.
			setResponse(internalContext.getResponse(), "", HttpURLConnection.HTTP_OK, "application/text");
				
		}else {
			
			// Drops the query so the endsWith test below sees only the path; e.g.
			// ".../configure/indexing?x=1" becomes ".../configure/indexing".
			if (requestUri.contains("?")){
				requestUri = requestUri.substring(0, requestUri.indexOf("?") );
			}
			
			if (requestUri.endsWith("/indexing")){
				IHttpClientWrapperService httpClient = internalContext.getService(IHttpClientWrapperService.class);
				// The incoming request is handed to the client, and the JFS reply's body, headers
				// and status are copied back onto the caller's response.
				HttpResponse jfsResponse = httpClient.getResource(Config.getInstance().getJFSServerURL()+"/indexing",internalContext.getRequest());
				// Both 200 and 304 pass through; any other status becomes an
				// UnexpectedResponseException.
				if (HttpURLConnection.HTTP_OK != jfsResponse.getStatusLine().getStatusCode() && HttpURLConnection.HTTP_NOT_MODIFIED != jfsResponse.getStatusLine().getStatusCode()){
					throw new UnexpectedResponseException(jfsResponse);
				}
				// A reply, such as a 304, may carry no entity, so the body is copied only when one
				// is present.
				if (jfsResponse.getEntity() != null){
					InputStream content = jfsResponse.getEntity().getContent();
					setResponseEntity(internalContext.getResponse(), content);
				}
				// JFS headers are copied first, then the JFS status line replaces the caller's
				// status.
				HttpClientUtil.setResponseHeaders(internalContext.getResponse(), jfsResponse, requestUri);
				internalContext.getResponse().setStatusLine(jfsResponse.getStatusLine());
			} else {
				// The form is allowed only when the fronting debug.enabled property is "true",
				// ignoring case and surrounding spaces. Missing properties or a missing key count
				// as false and lead to 403.
				boolean debugEnabled = false;
				Properties frontingProperties = Config.getInstance().getFrontingProperties();
                if( frontingProperties != null) {
	                String debugEnabledProp = frontingProperties.getProperty("com.ibm.rdm.fronting.server.debug.enabled");
	                if ((debugEnabledProp != null) && (debugEnabledProp.trim().equalsIgnoreCase("true"))) {
	                	debugEnabled = true;
	                }
                }
                if (! debugEnabled ) {
                	throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
                }
				
				// With debug enabled, this path performs no role check before returning the form.
				sendOptions(internalContext.getRequest(), internalContext.getResponse());
			}
		}
	}

	/**
	 * Runs the POST dispatch and then, whether it returns normally or throws, has the repository
	 * access manager recalculate its state.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext internalContext) throws Exception {
	    try {
	        internalDoPostInternal(internalContext);
        } finally {
            // The recalculation sits in the finally block, so it also runs after a rejected or
            // failed request.
            IRepositoryAccessManager repositoryAccessManager = internalContext.getService(IRepositoryAccessManager.class);
            repositoryAccessManager.recalculateRepositoryState();	            
        }
	}
	
	/**
	 * Dispatches on the first recognised parameter, in this order: assignLicense, jfsUrl, k with
	 * s, and then, for JazzAdmins only, setup, replace=true and rebuild=true. A request matching
	 * none of these gets an empty 400.
	 */
	public void internalDoPostInternal(IInternalHttpServiceExecutionContext internalContext) throws Exception {
		
		logger.debug("CRRRS4120I   POST: configure");

		HttpRequest request = internalContext.getRequest();
		
		// The CSRF check runs before any parameter is read. A failing request is logged with its
		// request line and headers and rejected with 400.
		if (! CSRFCheck.isCsrfSafe(request)) {
			logger.warn(NLS.bind(ServerMessages.CSRF_Vulnerability_Request_Log, new String[] {request.getRequestLine().toString(), CSRFCheck.buildHeaderString(request)}));
			throw RRSException.newBadRequestException(ServerMessages.CSRF_Vulnerability);
		}
		
		// Only the parameter's presence matters; any value, even an empty one, starts the license
		// assignment.
		String assignLicense = RequestUtils.getFirstParameterValue(request,"assignLicense");
		if (assignLicense != null){
			// At most three attempts, 15 seconds apart; e.g. two failures followed by a success
			// take about 30 seconds, while three failures rethrow the third exception after two
			// waits.
			int retries = 3;
			while (retries > 0){
				try {
					checkAssignPreAuthLicense(internalContext, false);
					retries = 0;
				} catch(Exception ex){
					logger.error(ex.getMessage());
					retries--;
					if (retries > 0){
						Thread.sleep(15000);
					} else {
						throw ex;
					}
				}
			}
			setResponse(internalContext.getResponse(), "", HttpURLConnection.HTTP_CREATED, "application/text");
			return;
		}
		
		// A jfsUrl parameter is answered with 201 and an empty body; its value is not used here.
		String jfsUrl = RequestUtils.getFirstParameterValue(request,"jfsUrl");
		if (jfsUrl != null){
			setResponse(internalContext.getResponse(), "", HttpURLConnection.HTTP_CREATED, "application/text");
			return;
		}

		// When k and s are both present the request is likewise answered with 201 and nothing else
		// is done; a request with only one of them falls through to the admin-only actions.
		String consumerKey    = RequestUtils.getFirstParameterValue(request,"k");
		String consumerSecret = RequestUtils.getFirstParameterValue(request,"s");
		if ((consumerKey != null) && (consumerSecret != null)) {
			setResponse(internalContext.getResponse(), "", HttpURLConnection.HTTP_CREATED, "application/text");
			return;
		}

		// Every action below requires the JazzAdmins repository role; the branches above all run
		// before this check.
		if (!RepositoryRoleCheck.INSTANCE.hasRole (internalContext, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		// setup wins over replace and rebuild when several are sent.
		String setup = RequestUtils.getFirstParameterValue(request,"setup");
		if (setup != null){
			this.doSetup(internalContext);
			return;
		}

		// Only the exact lowercase string "true" enables replace; "TRUE" or "1" falls through to
		// rebuild.
		boolean replace = false;
		String replaceString = RequestUtils.getFirstParameterValue(request,"replace");
		if (replaceString != null){
			replace = "true".equals(replaceString);
		}
		if (replace){
			this.doReplace(internalContext);
			return;
		}
			
		boolean rebuild = false;
		String rebuildString = RequestUtils.getFirstParameterValue(request,"rebuild");
		if (rebuildString != null){
			rebuild = "true".equals(rebuildString);
		}
		// With first=true, rebuild does no work but still answers 201.
		if (rebuild){
			boolean firstTime = false;
			String firstTimeString = RequestUtils.getFirstParameterValue(request,"first");
			if (firstTimeString != null){
				firstTime = "true".equals(firstTimeString);
			}
			this.doRebuild(internalContext, firstTime);
			return;
		}

		// Reached when no action parameter is present, or when replace and rebuild carry values
		// other than "true".
		setResponse(internalContext.getResponse(), "", HttpURLConnection.HTTP_BAD_REQUEST, "application/text");		
	}

	/**
	 * Verify that the preauth user has a system license assigned
	 * @param context
	 * @param checkOnly If true it verifies that the preauth user has a system license assigned, if not it's an error.
	 *                  If false the preauth user license will be checked and downgraded if needed and then set to 
	 *                  	system if unlicensed
	 * @throws Exception
	 */
	protected void checkAssignPreAuthLicense(IInternalHttpServiceExecutionContext context, boolean checkOnly) throws Exception {
		// Get current "who am i" JFS end point
		String whoamiUrl = Config.getInstance().getJFSServiceFor(XmlNamespaces.Jfs.getPrefix() + ":currentUser"); 

		// Create temporary preauth user context
		HttpRequest newRequest = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), whoamiUrl);
		// The GET to the current-user endpoint gets a placeholder 200 response. Only the context
		// built from the pair is used further.
		HttpResponse newResponse = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK"));
		// The trailing true is passed to InternalHttpExecutionContext. Every member, license and
		// contributor call below uses newContext rather than the caller's context.
		IInternalHttpServiceExecutionContext newContext = new InternalHttpExecutionContext(Activator.getInstance(), newRequest, newResponse, true);
		
		// Run a JFS "who am i" end point with a preauth user context
		IMemberService memberService = context.getService(IMemberService.class);
		// The user id resolved for newContext is the one whose license is checked and changed.
		String preAuthUser = memberService.getMember(newContext).getUserId();
		
		// Get the system license type
		String preAuthLicense = LicenseTypes.System.getLicenseName();
		
		// A null or empty user id takes the else branch, which logs an error and throws.
		if(preAuthUser != null && preAuthUser.length() > 0) {
			// The user URL is the users service URL plus the UTF-8 URL-encoded id; e.g. id "a b"
			// gives ".../a+b".
			String userUrl = Config.getInstance().getJFSServiceFor(XmlNamespaces.Jfs.getPrefix() + ":users")+"/"+URLEncoder.encode(preAuthUser, CharSet.Utf8.getJavaNioCanonicalForm());

			ILicenseCheckService licenseCheckService = context.getService(ILicenseCheckService.class);
			// If the System license is already assigned, only a warning is logged and nothing
			// changes.
			boolean licensed = licenseCheckService.isLicenseAssigned(newContext, userUrl, preAuthLicense);
	
			if(!licensed) {
				// With checkOnly true a missing license is an error; with false the code goes on
				// to assign it.
				if(checkOnly) {
					String message = NLS.bind(ServerMessages.Configuration_Functional_User_License_Not_Available,new String[]{preAuthLicense, preAuthUser});
					ConfigureRegistrationServiceInternal.logger.error(message);
					throw new Exception(message);
				}
				
				IContributorService contributorService = context.getService(IContributorService.class);
				IContributorService.IContributor contributor = contributorService.getContributor(newContext, userUrl, true);
				// This first lookup only confirms that the user exists as a contributor; a null
				// result aborts with an exception.
				if(contributor == null) {
					String message = NLS.bind(ServerMessages.Configuration_Functional_User_Not_Available,preAuthUser);
					logger.error(message);
					throw new Exception(message);
				}
				
				// Analyst and then Contributor licenses are revoked before System is assigned. The
				// contributor is fetched again before each call instead of reusing the earlier
				// object.
				try {
					try {
						contributor = contributorService.getContributor(newContext, userUrl, true);
						// Any exception from either revoke is swallowed, so the assignment below
						// still runs.
						licenseCheckService.revokeLicense(newContext, contributor, LicenseTypes.Analyst.getLicenseName());
					} catch(Exception e) {
					}
					
					try {
						contributor = contributorService.getContributor(newContext, userUrl, true);
						licenseCheckService.revokeLicense(newContext, contributor, LicenseTypes.Contributor.getLicenseName());
					} catch(Exception e) {
					}
					
					// Only a failure in this lookup or in the assignment reaches the outer catch.
					// There an UnexpectedResponseException becomes a plain Exception, while other
					// exceptions propagate as thrown.
					contributor = contributorService.getContributor(newContext, userUrl, true);
					licenseCheckService.assignLicense(newContext, contributor, preAuthLicense);
							
					String message = NLS.bind(ServerMessages.Configuration_Functional_User_License_Set,new String[]{preAuthLicense, preAuthUser});
					logger.info(message);
				} catch(UnexpectedResponseException e) {
					String message = NLS.bind(ServerMessages.Configuration_Functional_User_License_Not_Available,new String[]{preAuthLicense, preAuthUser});
					ConfigureRegistrationServiceInternal.logger.error(message);
					throw new Exception(message);
				}
				
			}else {
				// Several messages in this method go to ConfigureRegistrationServiceInternal's
				// logger rather than to this class's logger.
				String message = NLS.bind(ServerMessages.Configuration_Functional_User_Already_Licensed,preAuthUser);
				ConfigureRegistrationServiceInternal.logger.warn(message);
			}
		} else {
			String message = NLS.bind(ServerMessages.Configuration_Functional_User_Not_Determined,preAuthUser);
			ConfigureRegistrationServiceInternal.logger.error(message);
			throw new Exception(message);		  	
		}
	}

	/**
	 * Rebuild indexed data, unless this is the first time.
	 */
	private void doRebuild(IInternalHttpServiceExecutionContext internalContext, Boolean firstTime) throws Exception {
		// Only when firstTime is false: NamespaceUtil runs without replacing storage areas, and
		// then all indexes are rebuilt. Either way the caller gets 201 with "Indexed data
		// rebuilt".
		if (!firstTime){
			NamespaceUtil.run(internalContext, false);
			this.rebuildIndexes(internalContext);
		}

		setResponse(internalContext.getResponse(), "Indexed data rebuilt", HttpURLConnection.HTTP_CREATED, "text/html");
	}

	/**
	 * Update host and path names, then replace existing storage areas and resources.
	 */
	private void doReplace(IInternalHttpServiceExecutionContext internalContext) throws Exception {
		HttpRequest request = internalContext.getRequest();
		
        // A null or empty hostName leaves both host and path unchanged, because updateProperties
        // ignores the path when no host is given.
        String hostName = RequestUtils.getFirstParameterValue(internalContext.getRequest(),"hostName");
        String pathName = RequestUtils.getFirstParameterValue(internalContext.getRequest(),"pathName");
		if(pathName != null) {
			this.updateProperties(request, hostName, pathName);
		} else {
			this.updateProperties(request, hostName);
		}
		// Replaces both storage areas and resources; no Manifest is passed, so
		// setup/META-INF/MANIFEST.MF is read from disk.
		this.configure(internalContext, true, true, null);
		
		setResponse(internalContext.getResponse(), "Data replaced", HttpURLConnection.HTTP_CREATED, "text/html");
	}

	/**
	 * Setup data for the first time: process templates, resources and publishing.
	 */
	private void doSetup(IInternalHttpServiceExecutionContext internalContext) throws Exception {
		// The steps run in order, and an exception at any step skips the later ones and the 201
		// reply.
		this.uploadProcessTemplates(internalContext);
		// With false, false, existing storage areas are kept, and resources already present on JFS
		// are not posted again.
		this.configure(internalContext, false, false, null);
		this.initializePublishing(internalContext);
		
		setResponse(internalContext.getResponse(), "", HttpURLConnection.HTTP_CREATED, "text/html");
	}

	/**
	 * Notify publishing service to initialize site
	 */
	public void initializePublishing(IInternalHttpServiceExecutionContext internalContext) throws Exception {

		// GETs the server's own front-side /publish/initialize URL through the pre-authorized
		// client. 200, 201 and 304 count as success; anything else throws
		// UnexpectedResponseException.
		IPreAuthorizedHttpClientWrapperService httpClient = internalContext.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(Config.getInstance().getRDMFrontSideURL() + "/publish/initialize",internalContext.getRequest());
		if (HttpURLConnection.HTTP_OK != jfsResponse.getStatusLine().getStatusCode()
				&& HttpURLConnection.HTTP_CREATED != jfsResponse.getStatusLine()	.getStatusCode()
				&& HttpURLConnection.HTTP_NOT_MODIFIED != jfsResponse.getStatusLine()	.getStatusCode()){
			throw new UnexpectedResponseException(jfsResponse);
		}
		logger.info(ServerMessages.Configuration_Publishing_Initialized);

	}
	
	/**
	 * Three-argument form: no base path is given, so only the host name is updated after the JFS
	 * URL.
	 */
	public boolean updateURLProperties(IInternalHttpServiceExecutionContext internalContext, String jfsUrl, String hostName) {
		return updateURLProperties(internalContext, jfsUrl, hostName, null);
	}

	/**
	 * Update URL-related properties, given the hostname url and basePathName
	 * @param internalContext JFS execution context
	 * @param jfsUrl http(s).../jfs
	 * @param hostName http(s)://localhost
	 * @param basePathName context root
	 */
	public boolean updateURLProperties(IInternalHttpServiceExecutionContext internalContext, String jfsUrl, String hostName, String basePathName) {

		// Works in two phases, each with its own catch: first the JFS URL and the OAuth friend,
		// then host and path. A failure in either phase is logged and returns false, and a
		// first-phase failure skips the host update. Returns true only when both phases finish.
		HttpRequest request = internalContext.getRequest();
		IConfig config = internalContext.getService(IConfig.class);

		try {
			this.setJFSServerURL(config, jfsUrl);
			String message = NLS.bind(ServerMessages.Configuration_JFS_URL_Property_Set, jfsUrl);
			logger.info(message);
			this.updateOAuthProperties(internalContext);
		} catch (Exception e) {
			String message = ServerMessages.Configuration_JFS_URL_Property_Not_Set;
			logger.error(message,e);
			return false;
		}

		try {
			if(basePathName != null) {
				this.updateProperties(request, hostName, basePathName);
			} else {
				this.updateProperties(request, hostName);
			}
		} catch (Exception e) {
			String message = ServerMessages.Configuration_Hostname_Not_Set;
			logger.error(message);
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Set the JFS server url into the fronting properties
	 * @param url
	 * @throws Exception 
	 */
	private void setJFSServerURL(IConfig config, String url) throws Exception {

		// A null or empty url, or a null config, leaves everything unchanged.
		if((url != null) &&
	  	   (url.length() != 0)) {
				  	  
			if(config == null) { return; }   
		
			// The stored server base URL in fronting.properties is compared with the new url.
			Properties props = config.getAppContextConfigProps("fronting.properties");
	
			boolean changed = false;
	
			String oldUrl = props.getProperty("com.ibm.rdm.fronting.server.serverBaseUrl");
			if(!oldUrl.equals(url)) {
		 		props.setProperty("com.ibm.rdm.fronting.server.serverBaseUrl", url);
				changed = true;	
			}
	
			// The file is rewritten only on a change, so storing the same url twice writes it
			// once. Config's singleton then reloads its properties.
			if(changed) {
				File propFile = config.getAppContextConfigFile("fronting.properties");
				String comment = "Base url updated";
				// Properties.store writes every key, preceded by the comment line "Base url
				// updated" and a timestamp line.
				props.store(new FileOutputStream(propFile), comment);
	
				Config.getInstance().refreshProperties();
			}
		}
	}


	/**
	 * Update the OAuth configuration properties for the service, given the consumer key (k) and consumer secret(s) in the request parameters.
	 * @param internalContext JFS execution context
	 */
	public boolean updateOAuthProperties(IInternalHttpServiceExecutionContext internalContext) {
		
		// k and s come from the current request; when both are missing, the saved friend's key and
		// secret are reused below.
		HttpRequest request = internalContext.getRequest();
		IConfig config = internalContext.getService(IConfig.class);

		String consumerKey    = RequestUtils.getFirstParameterValue(request,"k");
		String consumerSecret = RequestUtils.getFirstParameterValue(request,"s");

		// The JFS URL is read before the refresh below, and the rootservices location and the
		// domain list are built from it.
		String jfsUrl = config.getJFSServerURL();

		//Refresh the config properties
		try 
		{ 
			// A refresh failure is only logged; the update continues with the properties already
			// loaded.
			config.refreshProperties();
		} 
		catch (Exception e) {
			String message = ServerMessages.Configuration_Properties_JFS_NoRefresh;
			logger.error(message,e);
		}

		//load the friends config which contains the oauth tokens for this application 
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();

		// Without a FriendsConfig nothing is changed, and the method still returns true.
		if (friendsConfig != null) {
			//Create RRS_JFS friend
			String rootServices = jfsUrl+"/rootservices";

			// An unparsable rootservices URL leaves the location null, and the friend is then
			// created with a null location.
			URI friendRootServicesLocation=null;
			try {
				friendRootServicesLocation = new URI(rootServices);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			String friendTitle = "RRS_JFS";
			// The friend's OAuth domain list holds just the JFS URL.
			List<String> oauthDomainURIs = Arrays.asList(new String[] { jfsUrl });

			//check if friend already exists and remove for clean start
			IFriend friend = friendsConfig.getFriendMatchForTitle(friendTitle);
			// An existing friend titled RRS_JFS is removed so that the new one replaces it instead
			// of sitting beside it.
			if (friend != null){
				// Saved values are reused only when both k and s are missing. A request carrying
				// just one of them takes nothing from the old friend, so the old friend is removed
				// and no new one is added.
				if ((consumerKey == null) && (consumerSecret == null)) {
					// No key and secret passed, keep the existing ones.
					consumerKey    = friend.getOauthConsumerKey();
					consumerSecret = friend.getOauthConsumerSecret();
				}
				friendsConfig.removeFriend(friend);
			}

			// Note: If we fail to provide valid consumer key and secret, and there is not a previously saved set of valid keys, then we
			//       have no credentials to run with and we can't add or update the friend because we must provide either both or neither.
			if (consumerKey != null && consumerSecret != null){
				// A friend is added only when both key and secret are known at this point.
				friend = IFriendFactory.INSTANCE.createFriend(friendTitle,
						oauthDomainURIs, friendRootServicesLocation,
						consumerKey, consumerSecret);
				friendsConfig.addNewFriend(friend);

				//Save the new friends config information
				File f = config.getAppContextConfigFile("friendsconfig.rdf");
				// friendsconfig.rdf must already exist; it is overwritten with the full private
				// document, and then the OAuth consumer properties are reloaded. Without the file
				// only an error is logged, and the in-memory friend list keeps the change.
				if (f.exists()) {
					OutputStream out;
					try {
						out = new FileOutputStream(f);
						friendsConfig.emitPrivateDocument(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					config.loadOAuthConsumerProperties();
					logger.info(ServerMessages.Configuration_FriendsConfigRdf_Set);
				}else {
					logger.error(ServerMessages.Configuration_No_FriendsConfigRdf);
				}
			}
		}
		// Returns true whatever happened above; failures show up only in the log.
		return true;
	}


	/**
	 * Updates the host name only.
	 */
	private void updateProperties(HttpRequest request, String hostName) throws Exception {
		this.updateProperties(request, hostName, null);
	}

	/**
	 * Update properties - host name and base path name.
	 */
	private void updateProperties(HttpRequest request, String hostName, String basePathName) throws Exception {

		// A null or empty host name updates nothing, including the base path.
		if((hostName!=null) && (hostName.length()>0)) {
			try {
				Config.getInstance().setHostName(request, hostName);

				// Config is read back to confirm the new host name; a mismatch is only logged, not
				// thrown.
				if(hostName.equals(Config.getInstance().getHostName())) {
					String message = NLS.bind(ServerMessages.Configuration_Hostname_Set, hostName);
					logger.info(message);
				} else {
					String message = ServerMessages.Configuration_Hostname_Not_Set;
					logger.error(message);
				}
			} catch (Exception e) {
				String message = ServerMessages.Configuration_Hostname_Not_Set;
				// A host name failure is rethrown with its cause, and the base path below is then
				// skipped.
				throw new Exception(message,e);
			}

			// The base path is set only after the host name step, and it is confirmed the same
			// way, by reading it back.
			if((basePathName!=null) && (basePathName.length()>0)) {
				try {
					Config.getInstance().setPathName(request, basePathName);

					if(basePathName.equals(Config.getInstance().getPathName())) {
						String message = NLS.bind(ServerMessages.Configuration_Pathname_Set, basePathName);
						logger.info(message);
					} else {
						String message = ServerMessages.Configuration_Pathname_Not_Set;
						logger.error(message);
					}
				} catch (Exception e) {
					// A base path failure is logged with a stack trace and then rethrown without
					// the cause attached.
					String message = ServerMessages.Configuration_Pathname_Not_Set;
					logger.error(message);
					e.printStackTrace();
					throw new Exception(message);
				}

			}

			
		}
	}

	/**
	 * Upload the process templates to JFS.
	 */
	public void uploadProcessTemplates(IInternalHttpServiceExecutionContext internalContext)
			throws Exception {

		// Reads each .zip in the app context's processtemplates directory into memory and posts it
		// to the process templates service with overwrite=true. The first failed upload stops the
		// loop.
		IConfig config = internalContext.getService(IConfig.class);
		File directory = config.getAppContextConfigFile("processtemplates");
		String[] files = directory.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".zip");
			}
		});
		String url = Config.getInstance().getJFSServiceFor(XmlNamespaces.JfsProcess.getPrefix() + ":processTemplates") + "?overwrite=true";
		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			byte[] bytes = getByteArrayFromFile(new File(directory, filename));
			try {
				//post the process template to JFS and read the response if any.
				IPreAuthorizedHttpClientWrapperService httpClient = internalContext.getService(IPreAuthorizedHttpClientWrapperService.class);
				// Content type and slug are both null for template uploads.
				HttpResponse jfsResponse = httpClient.postResource(url, bytes, bytes.length, null, null, internalContext.getRequest());
				try {
					// A null response is skipped silently and counts as neither success nor
					// failure.
					if(jfsResponse != null) {
						// Only 201 counts as created. 401 throws UnexpectedResponseException, and
						// any other status throws a plain Exception naming the file.
						if (HttpURLConnection.HTTP_CREATED != jfsResponse.getStatusLine().getStatusCode()){
							if (HttpURLConnection.HTTP_UNAUTHORIZED == jfsResponse.getStatusLine().getStatusCode()){
								throw new UnexpectedResponseException(jfsResponse);
							}
							String message = NLS.bind(ServerMessages.Configuration_Template_Not_Created, 
									filename, 
									ServerMessages.JFS500Exception);
							logger.error(message);
							throw new Exception(message);
						} else {
							String message = NLS.bind(ServerMessages.Configuration_Template_Created, filename); 
							logger.info(message);					
						}
					}
				} catch (RRSException rrsException) {
					// An RRSException raised while handling the status is wrapped with the file
					// name and the JFS reason phrase as a license-verification message.
					String message = NLS.bind(ServerMessages.Configuration_Template_Verify_License, filename, 
							jfsResponse.getStatusLine().getReasonPhrase()); 
					throw new Exception(message,rrsException);
				}
				
			} catch (IOException e) {
				//unexpected i/o exception
				String message = ServerMessages.Configuration_Templates_Not_Created; 
				// An I/O failure aborts the remaining uploads with a generic message; templates
				// posted earlier stay on JFS.
				throw new Exception(message,e);
			}
		}

		// Logged only after every file has been posted.
		logger.info(ServerMessages.Configuration_Templates_Created);
	}

	/**
	 * Returns null when the file cannot be opened, after printing the stack trace.
	 */
	private InputStream getInputStreamFromFile(String fileName) {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return inputStream;

	}

	/**
	 * Copies the file one byte at a time. The cast to char keeps each value in 0..255, and write
	 * stores only the low 8 bits, so the bytes come through unchanged. A read error stops the
	 * copy, and the bytes read so far are returned.
	 */
	public byte[] getByteArrayFromFile(File file) {
		InputStream inputStreamFromFile = getInputStreamFromFile(file
				.getAbsolutePath());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c;
		try {
			while ((c = inputStreamFromFile.read()) != -1) {
				bos.write((char)c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// bos is assigned above and never null, so the collected bytes are what gets returned.
		if (bos != null) 
			return bos.toByteArray();
		return new byte[0];

	}

	/**
	 * Set a simple HTTP response with a response message, status code, and content type.
	 * @param response the response that needs to be set.
	 * @param responseMessage the response message that needs to be assigned to response.
	 * @param statusCode The status code that needs to be set on the response object.
	 * @param contentType The content type to set on the response.
	 */
	private void setResponse(HttpResponse response, String responseMessage, int statusCode, String contentType) {
		// The message is encoded as UTF-8 and set as the content of a new entity on the given
		// response.
		InputStream input = null;
		try {
			input = new ByteArrayInputStream(responseMessage.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		// Headers are rewritten only when an ETag header is already present: ETag is dropped,
		// Content-Length becomes the message's char count (0 for ""), and Content-Type becomes the
		// given value. Without an ETag the contentType argument is not applied.
		if (response.containsHeader(HttpHeaders.ETAG)) {
			response.removeHeaders(HttpHeaders.ETAG);
			response.removeHeaders(HttpHeaders.CONTENT_LENGTH);
			Header header = new BasicHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(responseMessage.length()));
			response.addHeader(header);
			
			response.removeHeaders(HttpHeaders.CONTENT_TYPE);
			header = new BasicHeader(HttpHeaders.CONTENT_TYPE, contentType);
			response.addHeader(header);
		}
		// The status code is set in every case.
		response.setStatusCode(statusCode);
	}

	/**
	 * Create the configuration page (debug mode only)
	 */
	private void sendOptions(HttpRequest request, HttpResponse response) throws UnsupportedEncodingException {
		// If the host name lookup fails, the form field is left empty instead of failing the
		// request.
		String hostname = null;
		try {
			hostname = Config.getInstance().getHostName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The page holds the title, the posting script and the form, joined with newlines.
		String html = "<html>"+"\n"+
				"<head>"+"\n"+
				"<title>"+"\n"+ServerMessages.Configuration+"\n"+"</title>"+"\n"+
				"</head>"+"\n"+
				"<body>"+"\n"+
				createScript()+
				createForm(hostname)+
				"</body>"+"\n"+
				"</html>";
		// Content-Length counts UTF-8 bytes, so message text outside ASCII still gets the right
		// length.
		byte[] htmlBytes = html.getBytes("UTF-8");
		InputStream input = new ByteArrayInputStream(htmlBytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		Header header = new BasicHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(htmlBytes.length));
		response.addHeader(header);
		response.setStatusCode(HttpURLConnection.HTTP_OK);
	}

	/**
	 * Create the script that posts the configuration form
	 * @return String - the script
	 */
	private String createScript() {

		// The form posts back to the front-side configure URL.
		String url = Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Configure.getName();

		// The pressed button's label picks rebuild=true or replace=true, and the text field's
		// value is appended as hostName. Both labels come from ServerMessages, so the script
		// compares against the same strings the buttons show.
		return "<SCRIPT language=\"JavaScript\">"+"\n"+
				"function OnSubmitForm()"+"\n"+
				"{"+"\n"+
				" var action;"+"\n"+
				" if(document.pressed == '"+ServerMessages.Configuration_Rebuild+"')"+"\n"+
				" {"+"\n"+
				"  action = \""+url+"?rebuild=true\";"+"\n"+
				" }"+"\n"+
				" else if(document.pressed == '"+ServerMessages.Configuration_Replace+"')"+"\n"+
				" {"+"\n"+
				"   action =\""+url+"?replace=true\";"+"\n"+
				" }"+"\n"+
				" var str = document.configForm.hostname.value;"+"\n"+
				" action = action + \"&hostName=\" + str;"+"\n"+
				" document.configForm.action = action;"+"\n"+
				" document.configForm.submit();"+"\n"+
				" return true;"+"\n"+
				"}" +"\n"+
				"</SCRIPT>"+"\n";
	}

	/**
	 * Create the configuration form
	 * @return String - the form
	 */
	private String createForm(String hostname) {

		// A null host name is shown as an empty field.
		if (hostname == null) hostname = "";

		// Escape the host name for use in an HTML attribute
		hostname = hostname.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");

		// Each submit button stores its label in document.pressed on click, and OnSubmitForm uses
		// that label to build the action URL.
		return "<FORM method=\"POST\" name=\"configForm\" onSubmit=\"return OnSubmitForm();\">"+"\n"+
				"<p>"+ServerMessages.Configuration_Hostname_Message+"</p>"+"\n"+
				ServerMessages.Configuration_HostName+"<INPUT type=\"text\" name=\"hostname\" value=\""+hostname+"\"><BR>"+"\n"+
				"<p>"+ServerMessages.Configuration_Rebuild_Message+"</p>"+"\n"+
				"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\""+ServerMessages.Configuration_Rebuild+"\">"+"\n"+
				"<p>"+ServerMessages.Configuration_Replace_Message+"</p>"+"\n"+
				"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\""+ServerMessages.Configuration_Replace+"\">"+"\n"+
				"</FORM>"+"\n";
	}


	//================================================================================
	//Internal Methods
	//================================================================================

	/**
	 * Configure JFS.
	 */
	public void configure(IInternalHttpServiceExecutionContext context, boolean replaceStorageAreas, boolean replaceResources, Manifest manifest) throws Exception {
		// Before we proceed lets make sure we have good root services cached for all services we may call.
		String rootServicesURL = Config.getInstance().getRDMFrontSideURL() + "/rootservices";
		RootServicesUtil.refresh(rootServicesURL);
	    
		//This could fail - like when we have a clean start.
		try {
			// Deletes the whole index storage area. A 401 reply throws, a ClientProtocolException
			// is ignored, another IOException aborts configure, and any other status code is
			// ignored.
			HttpResponse deleteResponse = deleteResource(context,
					Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Indexes.getNamespace());
			if(deleteResponse != null && deleteResponse.getStatusLine().getStatusCode() == 401) {
				throw new UnexpectedResponseException(deleteResponse);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			String message = ServerMessages.Configuration_Index_Not_Deleted;
			throw new Exception(message,e);
		}

		// Storage areas are created here; with replaceStorageAreas true the existing ones are
		// dropped first.
		NamespaceUtil.run(context, replaceStorageAreas);

		if(replaceStorageAreas)
			logger.info(ServerMessages.Configuration_StorageArea_Dropped);
		logger.info(ServerMessages.Configuration_StorageArea_Created);
		
		// Resources come from the setup directory; a Manifest passed in is used instead of
		// setup/META-INF/MANIFEST.MF.
		createResourcesFromDirectory("setup", context, replaceResources, manifest);
		
		// An I/O error while writing the version aborts configure with a generic message; other
		// exceptions propagate as thrown.
		try {
			this.updateConfigurationVersion(context);
		} catch(IOException e){
			String message = ServerMessages.Configuration_Version_Not_Updated;
			logger.error(message);
			e.printStackTrace();
			throw new Exception(message);
		}
		// Cached mail enablement is reset only after all data has been written.
		this.resetRRSCaches(context);
	}
	

	

	private void resetRRSCaches(IInternalHttpServiceExecutionContext context) {
		//Reset the cached mail enablement
		ISendMailService sendMailService = context.getService(ISendMailService.class);
		sendMailService.resetCachedEnablement();
	}
	
	/**
	 * Create the resources from manifest file.
	 * @param directoryName
	 * @param context
	 * @param replace
	 * @param manifest
	 * @throws Exception
	 */
	public void createResourcesFromDirectory(String directoryName, IInternalHttpServiceExecutionContext context, boolean replace, Manifest manifest) throws Exception {

		// Each manifest section gives a Directory relative to directoryName under the app context
		// config, a Content-Type, and a Location, which is the path under the JFS URL that the
		// resources are posted to.
		if (logger.isDebugEnabled())
			logger.debug("CRRRS4120I   createResourceFromDirectory=" + directoryName + ", replace=" + replace);
		
		IConfig config = context.getService(IConfig.class);
		
		// A manifest supplied by the caller skips the disk read.
		if(manifest == null) {
			try {
				File directory = config.getAppContextConfigFile(directoryName);
				manifest = getManifest(directory.getAbsolutePath());
			} catch (IOException e) {
				String message = ServerMessages.Configuration_Manifest_Not_Found;
				throw new Exception(message,e);
			}
		}

		// Manifest.getEntries returns the manifest's own map, so removing the indexer sections
		// below also changes a Manifest object passed in by the caller.
		Map<String,Attributes> mfEntries = manifest.getEntries();

		//Setup indexers first.
		String[] indexers = new String[] {
				"Index",
				"Text Index"
		};
		// Sections named Index and Text Index are handled first and then removed, so the second
		// loop skips them; an absent section is simply passed over.
		for (String name : indexers) {
			if (logger.isDebugEnabled())
				logger.debug("CRRRS4120I   Processing manifest entry for indexers, name=" + name); 
			
			Attributes attributes = mfEntries.get(name);
			if (attributes != null) {
				String directory = attributes.getValue("Directory");
				String contentType  = attributes.getValue("Content-Type");
				String location = attributes.getValue("Location");
				File dir = config.getAppContextConfigFile(directoryName);
				File subDir = new File(dir, directory);
				String fileDir = subDir.getAbsolutePath();
				if (fileDir != null) {
					createIndex(context, name, fileDir, contentType, location, replace);
					logger.info(NLS.bind(ServerMessages.Configuration_Resources_Created, name));					
				} else {
					String message = NLS.bind(ServerMessages.Configuration_NoDirectory, fileDir); 
					logger.error(message);					
				}
				attributes = mfEntries.remove(name);				
			}
		}

		//Now the rest of the Resources except for the indexers as it's already done.
		for (String name : mfEntries.keySet()) {
			if (logger.isDebugEnabled())
				logger.debug("CRRRS4120I   Processing manifest entry, name=" + name); 
			
			Attributes attributes = mfEntries.get(name);
			String directory = attributes.getValue("Directory");
			String contentType  = attributes.getValue("Content-Type");
			String location = attributes.getValue("Location");
			// Every section's Directory is resolved under the same base; e.g. Directory "icons"
			// with directoryName "setup" gives setup/icons.
			File dir = config.getAppContextConfigFile(directoryName);
			File subDir = new File(dir, directory);
			String fileDir = subDir.getAbsolutePath();
			if (fileDir != null) {
				// A section whose Directory is exactly "projecttemplates" also gets its .archive
				// files posted; every other section gets its XML and GIF resources.
				if ("projecttemplates".equals(directory)){
					createProjectTemplates(context, name, fileDir, contentType, location, replace);
				} else {
					createResources(context, name, fileDir, contentType, location, replace);
				}
				logger.info(NLS.bind(ServerMessages.Configuration_Resources_Created, name));					
			} else {
				String message = NLS.bind(ServerMessages.Configuration_NoDirectory, fileDir); 
				logger.error(message);					
			}
		}
	}

	/**
	 * Store the configuration version '3', updating the resource if it exists and creating it otherwise.
	 */
	private void updateConfigurationVersion(IInternalHttpServiceExecutionContext context) throws Exception {
		// The version resource is named "configure", lives in the project resources storage
		// namespace and holds the text "3".
		String name = "configure";
		String url  = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.ProjectResources.getNamespace();
		String contentType = "text/plain";

		// Check whether the configuration version resource already exists.
		int rc = headResource(context, url+"/"+name);
		// Any status other than 200, including the 500 that headResource returns for a null
		// response, counts as absent and leads to a POST.
		boolean found = HttpURLConnection.HTTP_OK == rc;
		
		// The PUT must answer 200 and the POST 201; either failure is only logged, so configure
		// still completes.
		if(found) {
			//Store the configuration version
			rc = putResource(context, url+"/"+name, String.valueOf("3"), contentType); 
			if (HttpURLConnection.HTTP_OK != rc){
				String message = ServerMessages.Configuration_Version_Not_Updated;
				logger.error(message);
			} 
		} else {
			// The POST goes to the namespace URL with slug "configure".
			rc = postResource(context, url, String.valueOf("3"), contentType, "configure");
			if (HttpURLConnection.HTTP_CREATED != rc){
				String message = ServerMessages.Configuration_Version_Not_Created; 
				logger.error(message);
			} 
		}
	}


	/**
	 * Rebuild the indexes.
	 */
	protected void rebuildIndexes(IInternalHttpServiceExecutionContext context) throws Exception {
		// An empty ReindexRequest RDF document is posted to the JFS indexing endpoint.
		String content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"<jazz:ReindexRequest\n" + 
		"  xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" + 
		"  xmlns:jazz=\"http://galbenia.net/xmlns/foundation/1.0/\"\n" + 
		"  rdf:about=\"\">\n" + 
		"</jazz:ReindexRequest>\n";
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.postResource(Config.getInstance().getJFSServerURL()+"/indexing", content, "application/rdf+xml", null, context.getRequest());
		// Only 202 Accepted counts as success. The response is then finalized, the indexing status
		// is fetched, indexing is awaited and all root folders are rebuilt. Any other status
		// throws with the reason phrase.
		if(jfsResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
			httpClient.finalizeResponse(jfsResponse);
			jfsResponse = httpClient.getResource(Config.getInstance().getJFSServerURL()+"/indexing",context.getRequest());
			
			// Wait on indexing
			waitForIndexing(context);
			
			//Now do the root folders
			RootFolderUtil.INSTANCE.rebuildAllRootFolders(context);
			logger.info(ServerMessages.Configuration_Indices_Rebuilt);
		} else {
			String message = NLS.bind(ServerMessages.Configuration_Error_Rebuilding_Indices, jfsResponse.getStatusLine().getReasonPhrase());
			logger.error(message);
			throw new Exception(message);
		}
	}
	
	/**
	 * Blocks until the index is up to date; any exception is printed and swallowed, and the method
	 * then returns.
	 */
	public static void waitForIndexing(IInternalHttpServiceExecutionContext context) {
		try {
			boolean indexingUpToDate = false;
			IIndexingHelper indexingHelper 				= context.getService(IIndexingHelper.class);
			// A second context is created from the caller's, and only the polling uses it.
			IInternalHttpServiceExecutionContext context2 = InternalContextUtil.createContext(context);
			
			// Poll until the index has caught up with the current JTS system timestamp.
			String jtsSystemTimestamp = indexingHelper.getNativeJtsSystemTimestamp (context);
			// The system timestamp is taken once, and the index is checked against it every 200
			// ms. There is no time limit, so this loop ends only on success or on an exception.
			while (!indexingUpToDate) {
				Thread.sleep(200);
				indexingUpToDate = indexingHelper.isIndexUpToDate(context2, jtsSystemTimestamp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Create the xml resources found in the given directory, then its images.
	 *
	 * @throws Exception 
	 */
	private void createResources(IInternalHttpServiceExecutionContext context, String type, String dir, String contentType, String location, boolean replace) throws Exception {
		// Posts each .xml file in dir to JFS at location, then the .gif images from the same
		// directory.
		if (logger.isDebugEnabled())
			logger.debug("CRRRS4120I   createResources(" + type + ", " + dir + ", " + contentType + ", " + location + ", " + replace + ")"); 
		
		File file = new File(dir);
		// A missing or unreadable directory gives null, and the method returns without posting
		// images either.
		String[] files = file.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});

		// If there's nothing in this directory just return.
		if (files == null) return;

		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			if (logger.isDebugEnabled())
				logger.debug("CRRRS4120I   filename=" + filename); 
			
			String name = filename; //filename includes .xml suffix.
			IConfig config = context.getService(IConfig.class);

			String xml = config.getTextFromFile(new File(dir, filename));
			// Strips the suffix; e.g. "Foo Bar.xml" becomes "Foo Bar", whose URL-encoded form
			// "Foo+Bar" serves both as the HEAD path segment and as the slug.
			int pos = filename.lastIndexOf(".xml");
			
			//Take off the .xml for posting the storage area
			if (pos > -1) {
				filename = filename.substring(0, pos);
			}
			
			String url = null;
			String slug = null;
			int rc = 0;
			boolean found = false;
			
			// Only require the slug when not using OwningContext Url
			ProjectContext projectContext = new ProjectContext(context.getRequest());
			String projectUrl = projectContext.getOwningContextUrl();
			// With an owning context URL there is no existence check: found stays false and slug
			// stays null, so every file is posted without a slug even when replace is false.
			if (projectUrl == null){
				// Check whether the resource already exists.
				try {
					url = Config.getInstance().getJFSServerURL() + "/" + location + "/" + URLEncoder.encode(filename, "UTF-8");
					rc = headResource(context, url);

					slug = URLEncoder.encode(filename, "UTF-8");
					found = HttpURLConnection.HTTP_OK == rc;
				} catch (Exception e){
					String message = NLS.bind(ServerMessages.Configuration_Resource_Not_Deleted, new String[] {type, name, url}); 
					logger.error(message, e);
					throw new Exception(message);
				}
				// With replace set, an existing resource is deleted first; any status other than
				// 200, with a null response counted as 500, throws.
				if(replace && found) {
					// Delete the existing resource before posting it again
					HttpResponse deleteResponse = deleteResource(context, url); 
					rc = deleteResponse == null ? HttpURLConnection.HTTP_INTERNAL_ERROR : deleteResponse.getStatusLine().getStatusCode();
					if (HttpURLConnection.HTTP_OK != rc){
						String message = NLS.bind(ServerMessages.Configuration_Resource_Not_Deleted, new String[] {type, name, url});
						logger.error(message);
						throw new Exception(message);
					}
				}
			}
			// Posts when replacing or when the resource is absent; otherwise the existing resource
			// is left untouched.
			if (replace || (!found)){
				//Now perform the POST, always to JFS.
				url = Config.getInstance().getJFSServerURL()+"/"+location;
	
				// %key markers are replaced with message text only in the copy being posted, after
				// the existence check.
				xml = updateExternalizedReferences(xml);
				
				// Any status other than 201 stops the whole run with an exception.
				rc = postResource(context, url,  xml, contentType, slug);
				if (HttpURLConnection.HTTP_CREATED != rc){
					String message = NLS.bind(ServerMessages.Configuration_Resource_Not_Created, new String[] {type, name, url});
					logger.error(message);
					throw new Exception(message);
				} 
			}
		}
		
		// Images reuse the type, content type, location and replace flag of the XML files.
		createImages(context, type, dir, contentType, location, replace);		
	}

	/**
	 * Find and replace any references to externalized messages in the xml.
	 * Externalized strings are represented by a '%' followed by the string name.
	 * @param xml
	 * @return Modified xml
	 */
	private String updateExternalizedReferences(String xml) {
		// Message text is looked up by reflection on the fields of ConfigureMessages.
		Class clazz = (new ConfigureMessages()).getClass();
		int j;
		// Scans for ">%" and takes the text up to the next "<"; e.g. "<t>%Title</t>" yields
		// "%Title" and key "Title". The next search starts at that "<".
		for (int i = xml.indexOf(">%"); i > 0; i = xml.indexOf(">%", j)) {
			
			// Get the String that needs to be replaced.
			j = xml.indexOf("<", i);
			
			// If "<" is not found in xml. Break out of loop.
			if (j == -1) {
				// With no "<" after the marker the scan stops, and the rest of the xml is left as
				// it is.
				break;
			}
			
			// Extract the string
			String theString = xml.substring(i + 1 , j);
			
			// Extract the string excluding the '%' symbol.
			String key = theString.substring(1);

			try {
				Field f = clazz.getDeclaredField(key);
				if (f != null) {
					// For a static field the receiver argument is ignored, so the value comes from
					// the field itself. String.replace then swaps every occurrence of the marker
					// in the xml, not just this one.
					String externalizedString = f.get(new String()).toString();
					
					// Replace the extracted string in the xml file.
					xml = xml.replace(theString, externalizedString);
				}
			} catch (Exception e) {
				// An unknown key is logged, its marker stays in the xml, and the scan continues.
				logger.error("Couldn't find message for property: " + theString, e);
			}

		}
		
		return xml;
	}

	/**
	 * Posts each .gif in dir following the same delete-then-post rules as createResources. The
	 * filename is used raw, not URL-encoded, in the HEAD URL and as the slug, and the existence
	 * check always runs.
	 */
	private void createImages(IInternalHttpServiceExecutionContext context, String type, String dir, String contentType, String location, boolean replace) throws Exception {

		File file = new File(dir);
		String[] files = file.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".gif");
			}
		});

		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			String name = filename; //filename includes .gif suffix.
			int rc = 0;
			boolean found = false;
			
			// Check whether the image already exists.
			String url = Config.getInstance().getJFSServerURL() + "/" + location + "/" + filename;
			rc = headResource(context, url);
			found = HttpURLConnection.HTTP_OK == rc;
			
			if(replace && found) {
				// Delete the existing image before posting it again
				HttpResponse deleteResponse = deleteResource(context, url); 
				rc = deleteResponse == null ? HttpURLConnection.HTTP_INTERNAL_ERROR : deleteResponse.getStatusLine().getStatusCode();
				if (HttpURLConnection.HTTP_OK != rc){
					String message = NLS.bind(ServerMessages.Configuration_Resource_Not_Deleted, new String[] {type, name, url}); 
					logger.error(message);
					throw new Exception(message);
				}
			}
			if (replace || (!found)){
				// Always post to JFS.
				url = Config.getInstance().getJFSServerURL()+"/"+location;
	
				// Images are posted with the section's content type, as read by
				// getByteArrayFromFile.
				byte[] content = getByteArrayFromFile(new File(dir, filename));
				rc = postResource(context, url,  content, contentType, /* slug */filename);
				if (HttpURLConnection.HTTP_CREATED != rc){
					String message = NLS.bind(ServerMessages.Configuration_Resource_Not_Created, new String[] {type, name, url}); 
					logger.error(message);
					throw new Exception(message);
				}
			}
		}
	}
	
	/**
	 * Create the indexes.
	 */
	private void createIndex(IInternalHttpServiceExecutionContext context, String type, String dir, String contentType, String location, boolean replace) throws Exception {

		// Posts the text of each .xml file to the index storage area without a slug, with no
		// existence check and no delete.
		File file = new File(dir);
		String[] files = file.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});

		// If there's nothing in this directory just return.
		if (files == null) return;

		// Storage URL for the indexes.
		String url = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Indexes.getNamespace();

		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			String name = filename; //filename includes .xml suffix.
			IConfig config = context.getService(IConfig.class);
			String xml = config.getTextFromFile(new File(dir, filename));

			int rc = postResource(context, url,  xml, contentType, /* slug */null);
			// A non-201 reply is only logged, and the next index is still posted.
			if (HttpURLConnection.HTTP_CREATED != rc){
				String message = NLS.bind(ServerMessages.Configuration_Resource_Not_Created, new String[] {type, name, url});
				logger.error(message);
			} 
		}
	}

	/**
	 * Create the project template resources and archives.
	 *
	 * @throws Exception 
	 */
	private void createProjectTemplates(IInternalHttpServiceExecutionContext context, String type, String dir, String contentType, String location, boolean replace) throws Exception {
		// XML and image resources are created first, then the archives.
		createResources(context, type, dir, contentType, location, replace);
		
		File file = new File(dir);
		String[] archives = file.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".archive");
			}
		});

		// If there's nothing in this directory just return.
		if (archives == null) return;

		for (int i = 0; i < archives.length; i++) {
			String filename = archives[i];
			String name = filename; //filename includes .archive suffix.
			
			int rc = 0;
			boolean found = false;

			// Check whether the archive already exists.
			String url = Config.getInstance().getJFSServerURL() + "/" + location + "/" + filename;
			// The existence check uses the raw archive filename.
			rc = headResource(context, url);

			found = HttpURLConnection.HTTP_OK == rc;
			if(replace && found) {
				// Delete the existing archive before posting it again
				HttpResponse deleteResponse = deleteResource(context, url); 
				rc = deleteResponse == null ? HttpURLConnection.HTTP_INTERNAL_ERROR : deleteResponse.getStatusLine().getStatusCode();
				if (HttpURLConnection.HTTP_OK != rc){
					String message = NLS.bind(ServerMessages.Configuration_Resource_Not_Deleted, new String[] {type, name, url});
					logger.error(message);
					throw new Exception(message);
				}
			}
			if (replace || (!found)){
				//Now perform the POST, always to JFS.
				url = Config.getInstance().getJFSServerURL()+"/"+location;

				byte[] archive = getByteArrayFromFile(new File(dir, filename));

				// Archives are always posted with the Jar MIME type, whatever content type the
				// section declares.
				rc = postResource(context, url, archive, HttpContentTypes.Jar.getMimeType(), /* slug */filename);
				if (HttpURLConnection.HTTP_CREATED != rc){
					String message = NLS.bind(ServerMessages.Configuration_Resource_Not_Created, new String[] {type, name, url});
					logger.error(message);
					throw new Exception(message);
				} 
			}
		}
	}

	/**
	 * Posts a text body and returns the status code.
	 */
	private int postResource(IInternalHttpServiceExecutionContext context, String url, String xml, String contentType, String slug) throws Exception {
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.postResource(url, xml, contentType, slug, context.getRequest());
		// Reads the response body fully before returning the status; this line expects the
		// response to have an entity.
		StreamUtil.toBytes(jfsResponse.getEntity().getContent());
		return jfsResponse.getStatusLine().getStatusCode();
	}

	/**
	 * Posts a byte body with its length and returns the status code without reading the body.
	 */
	private int postResource(IInternalHttpServiceExecutionContext context, String url, byte[] content, String contentType, String slug) throws Exception {
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.postResource(url, content, content.length, contentType, slug, context.getRequest());
		return jfsResponse.getStatusLine().getStatusCode();
	}

	
	/**
	 * PUTs a text body and returns the status code.
	 */
	private int putResource(IInternalHttpServiceExecutionContext context, String url, String xml, String contentType) throws Exception {
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.putResource(url, xml, contentType, "*", context.getRequest());
		return jfsResponse.getStatusLine().getStatusCode();
	}

	/**
	 * Returns the whole response, which may be null; callers map null to 500 themselves.
	 */
	private HttpResponse deleteResource(IInternalHttpServiceExecutionContext context, String url) throws Exception {
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		return httpClient.deleteResource(url, "*", context.getRequest());		
	}
	
	private int headResource(IInternalHttpServiceExecutionContext context, String url) throws Exception {
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.headResource(url,  context.getRequest());
		// A null response maps to 500, which callers treat as "not found".
		if(jfsResponse != null) {
			return jfsResponse.getStatusLine().getStatusCode();
		} else {
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}
	
	private Manifest getManifest(String dir) throws FileNotFoundException, IOException {
		// The manifest path is fixed under the directory; e.g. ".../setup" gives
		// ".../setup/META-INF/MANIFEST.MF". A missing file raises FileNotFoundException.
		String manifestPath = dir + "/META-INF/MANIFEST.MF";
		if (logger.isDebugEnabled())
			logger.debug("CRRRS4120I   manifestPath=" + manifestPath);
		return new Manifest(new FileInputStream(manifestPath));
	}
}
