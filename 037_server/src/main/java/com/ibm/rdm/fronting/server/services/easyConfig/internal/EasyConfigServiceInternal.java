/*
 * Runs first-time setup of a newly installed server from an HTML form. A GET does one of three
 * things: it checks access on the OAuth configure path, relays the JFS "/indexing" resource, or
 * serves the form. A POST reads the form into instance fields and logs into JFS as ADMIN through a
 * form login. Only when no OAuth consumer properties exist yet, it then sets the JFS public root,
 * creates the named admin, generates an OAuth consumer, registers the RRS as a JFS friend, stores
 * the key and secret, logs in again as the new admin to remove ADMIN's admin role, and uploads
 * process templates. Whether or not that setup ran, it then assigns the license and runs a
 * configure replace in-process, and it can build a sample project. The steps share the URL, admin
 * and OAuth key/secret fields, so each must run after the step that fills the field it reads.
 */
package com.ibm.rdm.fronting.server.services.easyConfig.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.util.AuthenticationUtil;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplateApplicant;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;
import com.ibm.rdm.fronting.server.services.easyConfig.internal.httpclient.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.fronting.server.services.licensing.internal.LicenseTypes;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.ProjectAreaService;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.rdm.client.secure.SSLProtocolSocketFactory;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;

/**
 * Run first time configuration of a newly installed server.
 */
public class EasyConfigServiceInternal extends InternalDomainServiceBase {

	/**
	 * Request parameter names, shared by getFormParameters (which reads them) and by
	 * createForm/createScript (which write them as input names); changing one side without the
	 * other breaks the form. The RRS URL travels under the name "hostname".
	 */
	private static final String PARM_RRSURL = "hostname"; //$NON-NLS-1$
	private static final String PARM_JFSURL = "jfsUrl"; //$NON-NLS-1$
	private static final String PARM_USERID = "userid"; //$NON-NLS-1$
	private static final String PARM_CREATEUSERS = "createUsers"; //$NON-NLS-1$
	private static final String PARM_CREATEPROJECT  = "createProject"; //$NON-NLS-1$
	
	/**
	 * Defaults for the form's prefilled URLs. The RRS pair is used only when the request URI
	 * cannot be parsed. The JFS port and root are always used for the prefilled JFS URL.
	 */
	private static final String VALUE_RRS_DEFAULT_CONTEXT_ROOT = "/rm"; //$NON-NLS-1$
	private static final int VALUE_RRS_DEFAULT_PORT = 9443;
	private static final String VALUE_JFS_DEFAULT_CONTEXT_ROOT = "/jts"; //$NON-NLS-1$
	private static final int VALUE_JFS_DEFAULT_PORT = 9443;
	
    /**
     * Value prefilled in the form's Admin User ID box; the user can overwrite it before
     * submitting.
     */
    private static final String VALUE_RRS_DEFAULT_ADMIN = "TestJazzAdmin1"; //$NON-NLS-1$
	
	/**
	 * A checkbox counts as set only when its parameter equals this, ignoring case; an unchecked
	 * box sends nothing, which reads as false.
	 */
	private static final String VALUE_CHECKBOX_TRUE = "TRUE"; //$NON-NLS-1$
	private static final String VALUE_CHECKBOX_FALSE = "FALSE"; //$NON-NLS-1$
	
	/**
	 * Used as both user name and password for the first login, which must succeed before any user
	 * exists.
	 */
	private static final String ADMIN_USER = "ADMIN"; //$NON-NLS-1$
	/**
	 * Used as the OAuth consumer name in createOauthConsumer and as the friend title in
	 * createJfsFriend.
	 */
	private static final String CONFIG_APP = "RM-EasyConfig"; //$NON-NLS-1$
	private static final String JAZZ_USER_PREFIX = "user"; //$NON-NLS-1$
	private static final String JAZZ_USER_MAIL_DOMAIN = "@mail.example"; //$NON-NLS-1$
    /**
     * Upper bound of the inclusive loop in doPostInternal, so nine extra users are created: user1
     * through user9.
     */
    private static final int JAZZ_USER_QTY = 9;
    /**
     * Role names sent as the single entry of the jsonRoles array; the admin gets the JazzAdmins
     * role, the extra users get JazzUsers.
     */
    private static final String JAZZ_ADMINS_GROUP = RepositoryRoleCheck.RepositoryRole.JazzAdmins.toString();
    private static final String JAZZ_USERS_GROUP = "JazzUsers"; //$NON-NLS-1$
    /**
     * Matched exactly against dc:title in the template query of createSampleProject; if no
     * template has this title, no template is applied.
     */
    private static final String PROJECT_TEMPLATE = "Agile Requirements Template"; //$NON-NLS-1$
    
    /**
     * State carried between the steps of one POST. getFormParameters fills the URLs, admin id and
     * flags. setJfsUrl and setRrsUrl keep a trailing slash so service paths such as "whoami" can
     * be appended directly.
     */
    private String jfsUrl = null;
    private String rrsUrl = null;
    private String rrsAdmin = null;
    private boolean createUsers = false;                // Default is not to create users.
    private boolean createProject = false;              // Default is not to create a sample project.
    /**
     * Cleared at the start of first-time setup, filled by createOauthConsumer, then read by
     * createJfsFriend and setRrsOAuthProperties, so those two must run after it.
     */
    private String consumerSecret = null;
    private String consumerKey = null;
    
	public static Log logger = LogFactory.getLog(EasyConfigServiceInternal.class);

	public EasyConfigServiceInternal() {
	}

	/**
	 * Every request URI handled here maps to the EasyConfigure service, whatever its path.
	 */
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.EasyConfigure;
	}

	public boolean allowsDataRedirect() {
		return false;
	}

	public boolean requiresLicenseCheck() {
		return false;
	}

	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		logger.debug("CRRRS4120I   GET: easyConfig"); //$NON-NLS-1$

		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		// True for URIs containing "<Configure service name>/oauth". Once consumer properties
		// exist, only JazzAdmins may pass. Before that, anyone passes. In both cases the method
		// returns without writing a body.
		boolean oAuthCheck = requestURI.contains(RRCConstants.Service.Configure.getName().concat("/").concat("oauth")); //$NON-NLS-1$ //$NON-NLS-2$
		if (oAuthCheck) {
			if (Config.getInstance().getOAuthConsumerProperties() != null) {
				// only allow admins to get to easyconfigure oauth if it's already configured
				if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins))
					throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
			}
			return;
		}
		
		// Drops the query so the endsWith tests see only the path, e.g. ".../indexing?x=1" becomes
		// ".../indexing".
		if (requestURI.contains("?")) {
			requestURI = requestURI.substring(0,requestURI.indexOf("?"));
		}		
		// Relays the JFS server's /indexing resource, passing the incoming request to the wrapper
		// so it can forward the caller's request data.
		if (requestURI.endsWith("/indexing")) {
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = httpClient.getResource(Config.getInstance().getJFSServerURL() + "/indexing", context.getRequest()); //$NON-NLS-1$
			
			// Only 200 and 304 are accepted; any other status throws UnexpectedResponseException.
			// The finally block hands the response back to the wrapper whether or not copying
			// succeeds.
			try {
				// Validate the responses status code
				if (HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode() &&
						HttpStatus.SC_NOT_MODIFIED != jfsResponse.getStatusLine().getStatusCode())
					throw new UnexpectedResponseException(jfsResponse);

				// A response may carry no entity, as a 304 normally does; then only headers and
				// the status line are copied.
				if (jfsResponse.getEntity() != null) {
					InputStream content = jfsResponse.getEntity().getContent();
					setResponseEntity(context.getResponse(), content);					
				}
				// Headers are copied before the status line, so the caller sees the JFS status
				// together with the relayed headers.
				HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, requestURI);
				context.getResponse().setStatusLine(jfsResponse.getStatusLine());
			} finally {
				if (jfsResponse != null)
					httpClient.finalizeResponse(jfsResponse);
			}
		} else if (requestURI.endsWith("/j_security_check")) {
        	// A GET on j_security_check runs the whole configuration exactly as a POST would,
        	// reading the same parameters from the request.
        	doPostInternal(context);
        } else {
			// Any other path gets the HTML form, prefilled from the request URL.
			sendOptions(context.getRequest(), context.getResponse());
		}

	}

	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		logger.debug("CRRRS4120I   POST: easyConfig"); //$NON-NLS-1$
		
		IConfig config = context.getService(IConfig.class);

		// On a missing or malformed parameter, getFormParameters has already written a 400
		// response, so nothing more is done.
		if (getFormParameters(context) == false)
			return;

        // Get an http client connection with Admin credentials        
        HttpClient httpAdminClient = new HttpClient();
        // The first session uses the built-in ADMIN account, whose password is also ADMIN.
        initHttpClient( httpAdminClient, getRrsUrl(), ADMIN_USER, ADMIN_USER );   

        // The returned JSESSIONID is sent as the X-Jazz-CSRF-Prevent header on every later JFS
        // POST of this session; it is "" if no session cookie was found.
        String jsessionId = authenticate( httpAdminClient, context, ADMIN_USER, ADMIN_USER );
		// Missing OAuth consumer properties mark a server that has not been configured yet. A
		// server that already has them skips straight to runRrsConfig.
		if (config.getOAuthConsumerProperties() == null) {
            
			// Clear these as they will be loaded with the new (Generated) KeySec
			setConsumerSecret(null);
			// The old key and secret are dropped so that only values generated in this run are
			// used by later steps.
			setConsumerKey(null);
			// Set JFS hostname and path such that registration of RRS will be done with RRS URL instead.
	        URI rrsUri = new URI( getRrsUrl().substring(0, getRrsUrl().length()-1) );
	        // The JFS URL is passed without its trailing slash too; the RRS host and path are
	        // given separately, taken from rrsUri.
	        new ConfigureServiceInternal().updateURLProperties( context, getJfsUrl().substring(0, getJfsUrl().length()-1), rrsUri.getHost(), rrsUri.getPath() );

	        // Set JFS Public Root address
	        setJfsPublicRoot(jsessionId, httpAdminClient);

			// Create non-internal Jazz Admins group user (Not username)
	        createJazzUser( jsessionId, getRrsAdmin(), JAZZ_ADMINS_GROUP, httpAdminClient );
	        
			// Must come before createJfsFriend and setRrsOAuthProperties, which read the key and
			// secret this call stores. The new admin is named as the pre-authorized user.
			createOauthConsumer( jsessionId, getRrsAdmin(), httpAdminClient );
			// Register RRS in JFS
			createJfsFriend( jsessionId, httpAdminClient );
			// Set RRS Key and Secret
			setRrsOAuthProperties();
			
	        // Now pre-authorize user for Jazz Admins group by starting an user HTTP connection session 
	        HttpClient httpUserClient = new HttpClient();
	        // createJazzUser set the admin's password equal to its id, so the id serves as both
	        // credentials here.
	        initHttpClient( httpUserClient, getRrsUrl(), getRrsAdmin(), getRrsAdmin() );   
	        // Logs in as the new admin; its JSESSIONID replaces ADMIN's for every call that
	        // follows, all of which use httpUserClient.
	        jsessionId = authenticate( httpUserClient, context, getRrsAdmin(), getRrsAdmin() );
	        
			// Disable for security
			disableADMIN( jsessionId, httpUserClient );
			
			//  Create other users in Jazz Users group
			if (getCreateUsers()) {
				// The loop runs for i = 1 to 9 inclusive, creating user1 through user9 in the
				// JazzUsers group.
				for (int i=1; i<=JAZZ_USER_QTY; i++) {
					createJazzUser( jsessionId, JAZZ_USER_PREFIX+String.valueOf(i), JAZZ_USERS_GROUP, httpUserClient );
				}
			}
			
	        // Uploads with the new admin's session and CSRF header; the returned status is not
	        // checked.
	        uploadProcessTemplate(context, jsessionId, httpUserClient);
		}

		// Runs on every valid POST. It sets this request's status and entity from the configure
		// replace step.
		runRrsConfig(context);

		// Runs after runRrsConfig. Failures are caught and printed inside createSampleProject, so
		// they do not change the response already set.
		if (getCreateProject()) {
	        createSampleProject(context);
		}
	}

	/**
	 * Returns null after printing the stack trace when the host string is not a valid URL.
	 */
	public URL getUrl(String HostName){
		URL url = null;
		try {
		url=new URL(HostName);
	} catch (MalformedURLException e) {
		e.printStackTrace();
		return null;
	}
	return url;
	}
	
	/**
	 * Builds a scope for any realm on the URL's host and port. java.net.URL gives port -1 when
	 * none is written in the URL.
	 */
	public AuthScope getAuthScope(String HostName){
		String repoHost=getUrl(HostName).getHost();
		int repoPort=getUrl(HostName).getPort();		
		return new AuthScope(repoHost,repoPort,AuthScope.ANY_REALM);
	}

	
	/**
	 * A null user id or password clears every stored credential and turns off preemptive
	 * authentication. Otherwise the pair is stored for the given scope, replacing any earlier pair
	 * for that scope.
	 */
	public static void setCredentials(HttpClient httpClient, AuthScope authScope, String userid, String password) {
		if(userid==null||password==null){
			httpClient.getState().clearCredentials();
			HttpClientParams httpClientParams=httpClient.getParams();
			httpClientParams.setAuthenticationPreemptive(false);			
		}
		else{
			Credentials defaultcreds = new UsernamePasswordCredentials(userid, password);
			httpClient.getState().setCredentials(authScope, defaultcreds);
		}		
	}
	
	
	private void initHttpClient(HttpClient httpClient, String HostName, String username, String password) {

        // Pool limits: at most five connections per host and five overall, Nagle's delay off,
        // linger -1, and a stale-connection check before each reuse.
        HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();

        connectionManagerParams.setDefaultMaxConnectionsPerHost(5);
        connectionManagerParams.setMaxTotalConnections(5);
        connectionManagerParams.setTcpNoDelay(true);
        connectionManagerParams.setLinger(-1);
        connectionManagerParams.setStaleCheckingEnabled(true);
        
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.setParams( connectionManagerParams );

        httpClient = new HttpClient(connectionManager);
		HostConfiguration hostConfiguration = new HostConfiguration();

		setCredentials( httpClient, getAuthScope(HostName), username, password );
		
                URL serverurl=null;
                try {
                        serverurl=new URL(HostName);
                } catch (MalformedURLException e) {
                        e.printStackTrace();
                }
                // Registers "https" in the process-wide protocol registry of commons-httpclient
                // with SSLProtocolSocketFactory and the scheme's default port. The registration
                // replaces any earlier "https" entry for all clients.
                Protocol httpsProtocol = new Protocol("https", SSLProtocolSocketFactory.INSTANCE, serverurl.getDefaultPort()); //$NON-NLS-1$
                Protocol.registerProtocol("https", httpsProtocol);              //$NON-NLS-1$
                hostConfiguration.setHost(serverurl.getHost(), serverurl.getPort(), httpsProtocol);
                httpClient.setHostConfiguration(hostConfiguration);

		
	}
	

	
	
	/**
	 * Performs the JFS form login step by step and returns the session id. The steps are: whoami
	 * (redirect not followed), GET the redirect target, POST the credentials to j_security_check,
	 * GET its Location without following redirects, then GET the authorize URL. Statuses are not
	 * checked. A missing Location header on the first or third response throws
	 * NullPointerException.
	 */
	private String authenticate(HttpClient httpClient, IInternalHttpServiceExecutionContext context, String username, String password) throws Exception {
		
		String urlwhoami = getJfsUrl() + "whoami"; //$NON-NLS-1$
		String urlJSecurityCheck = getJfsUrl() + "j_security_check"; //$NON-NLS-1$
		String jsessionId = ""; //$NON-NLS-1$
		
		GetMethod getMethod = new GetMethod(urlwhoami);
		// Redirects are turned off so the Location header of the login redirect can be read and
		// followed by hand.
		getMethod.setFollowRedirects( false );
		
		httpClient.executeMethod(getMethod);
		
		// Each body is read to the end so the connection can go back to the pool; the text itself
		// is not used.
		InputStream ins = getMethod.getResponseBodyAsStream();			
		@SuppressWarnings("unused")
		String resultIns = StreamUtil.inputStreamToString(ins);
		
		Header locationHeader = getMethod.getResponseHeader("Location"); //$NON-NLS-1$
		String location = locationHeader.getValue();
		
		getMethod = new GetMethod(location);
		httpClient.executeMethod(getMethod);
		
		ins = getMethod.getResponseBodyAsStream();			
		@SuppressWarnings("unused")
		String strIns = StreamUtil.inputStreamToString(ins);
		
		// Standard servlet form login: the user name and password are posted as form fields to
		// j_security_check.
		PostMethod postMethod = new PostMethod( urlJSecurityCheck );
		postMethod.setRequestHeader("Content-Type", HttpContentTypes.WWWFormUtf8.getMimeType());		 //$NON-NLS-1$
		postMethod.addParameter("j_username", username); //$NON-NLS-1$
		postMethod.addParameter("j_password", password); //$NON-NLS-1$
		
		@SuppressWarnings("unused")
		int status = httpClient.executeMethod(postMethod);
		
		String redirectURI = postMethod.getResponseHeader ("Location").getValue ();

		GetMethod authenticated_identity = new GetMethod (redirectURI);
		authenticated_identity.setFollowRedirects(false);
		String authorizeURL;
		status = httpClient.executeMethod (authenticated_identity);
		Header authorizeHeader = authenticated_identity.getResponseHeader ("Location"); //$NON-NLS-1$
		// When the redirected identity request sends no further Location, its own URI is requested
		// again as the final step.
		if (authorizeHeader != null)
			authorizeURL = authorizeHeader.getValue ();
		else
			authorizeURL = redirectURI;
		// Reads the Cookie header the client attached to its own request from the stored cookies.
		// Tokenizing "JSESSIONID=abc; X=y" on space, ';' and '=' gives JSESSIONID, abc, X, y, so
		// the token after JSESSIONID is the id.
		Header cookieHeader = authenticated_identity.getRequestHeader ("Cookie"); //$NON-NLS-1$
		if(cookieHeader!=null){
			StringTokenizer stringTokenizer = new StringTokenizer(cookieHeader.getValue(), " ;=", false); //$NON-NLS-1$
			while(stringTokenizer.hasMoreTokens()){
				String nextToken = stringTokenizer.nextToken();
				if ("JSESSIONID".equals(nextToken)) { //$NON-NLS-1$
					jsessionId = stringTokenizer.nextToken();
				}
			}
		}

		// The connection is released before the last request is sent, since the response body was
		// never read.
		authenticated_identity.releaseConnection();

		// The authorize URL is parsed as an already escaped URI (second argument true), so it is
		// sent as received.
		org.apache.commons.httpclient.URI requestURI = new org.apache.commons.httpclient.URI(authorizeURL,true);
		HttpMethod method = new GetMethod (requestURI.getURI ());
		status = httpClient.executeMethod (method);
		return jsessionId;   

	}

	

	
	
	/**
	 * Writes a UTF-8 body and the given status into the response; if UTF-8 were unsupported, the
	 * entity would get a null stream.
	 */
	private void setResponse(HttpResponse response, String responseMessage, int statusCode, String contentType) {
		InputStream input = null;
		try {
			input = new ByteArrayInputStream(responseMessage.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
		}
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		response.setStatusCode(statusCode);
	}
	
	
	
	/**
	 * Unlike initHttpClient, this applies credentials and the host configuration to the client it
	 * is given. Credentials cover any realm on the URL's host and port. The pool object is built
	 * but not attached to the client.
	 */
	private void init(HttpClient httpClient, URL url, String username, String password) {

        HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();

        connectionManagerParams.setDefaultMaxConnectionsPerHost(5);
        connectionManagerParams.setMaxTotalConnections(5);
        connectionManagerParams.setTcpNoDelay(true);
        connectionManagerParams.setLinger(-1);
        connectionManagerParams.setStaleCheckingEnabled(true);
        
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.setParams( connectionManagerParams );

        HostConfiguration hostConfiguration = new HostConfiguration();
		
		String repoHost = url.getHost();
		int repoPort = url.getPort();
		AuthScope authScope = new AuthScope(repoHost, repoPort, AuthScope.ANY_REALM);

		AuthenticationUtil.setCredentials(httpClient, authScope, username, password);
		
		if ("https".equalsIgnoreCase("https")) { //$NON-NLS-1$ //$NON-NLS-2$
			URL serverurl=null;
			serverurl=url;
			Protocol httpsProtocol = new Protocol("https", SSLProtocolSocketFactory.INSTANCE, serverurl.getDefaultPort()); //$NON-NLS-1$
			Protocol.registerProtocol("https", httpsProtocol);				 //$NON-NLS-1$
			hostConfiguration.setHost(serverurl.getHost(), serverurl.getPort(), httpsProtocol);
			httpClient.setHostConfiguration(hostConfiguration);
		}

		
	}
	
		
	/**
	 * Reads and checks the form parameters, storing them in the fields. Any missing or unparsable
	 * URL, or a missing or empty user id, writes a 400 text response and returns false. The
	 * checkbox flags default to false.
	 */
	private boolean getFormParameters(IInternalHttpServiceExecutionContext context) throws URISyntaxException {
		HttpRequest request = context.getRequest();
		String jurl = RequestUtils.getFirstParameterValue(request, PARM_JFSURL);
		if (jurl == null) {
			setResponse(context.getResponse(), "Mandatory JFS URL not found" + jurl, HttpStatus.SC_BAD_REQUEST, HttpContentTypes.TextPlain.getMimeType()); //$NON-NLS-1$
			return false;
		}
		try {
			// Constructing a URI only checks syntax; the parsed value is discarded and the raw
			// string is stored.
			new URI(jurl);
			setJfsUrl(jurl);
		} catch (URISyntaxException e) {
			setResponse(context.getResponse(), "Bad JFS URL", HttpStatus.SC_BAD_REQUEST, HttpContentTypes.TextPlain.getMimeType()); //$NON-NLS-1$
			return false;
		}

		String rurl = RequestUtils.getFirstParameterValue(request, PARM_RRSURL);
		if (rurl == null) {
			setResponse(context.getResponse(), "Mandatory RRS URL not found", HttpStatus.SC_BAD_REQUEST, HttpContentTypes.TextPlain.getMimeType()); //$NON-NLS-1$
			return false;
		}
		try {
			new URI(rurl);
			setRrsUrl(rurl);
		} catch (URISyntaxException e) {
			setResponse(context.getResponse(), "Bad RRS URL" + rurl, HttpStatus.SC_BAD_REQUEST, HttpContentTypes.TextPlain.getMimeType()); //$NON-NLS-1$
			return false;
		}

		String userid = RequestUtils.getFirstParameterValue(request, PARM_USERID);
		if (userid == null) {
			setResponse(context.getResponse(), "Mandatory Admin User ID not found", HttpStatus.SC_BAD_REQUEST, HttpContentTypes.TextPlain.getMimeType()); //$NON-NLS-1$
			return false;
		}
		// Only the user id is checked for emptiness; an empty URL passes the URI syntax check.
		if (userid.equals("")) {
			setResponse(context.getResponse(), "Mandatory Admin User ID is emtpy", HttpStatus.SC_BAD_REQUEST, HttpContentTypes.TextPlain.getMimeType()); //$NON-NLS-1$
			return false;
		}
		setRrsAdmin(userid);
		
		// Unchecked checkboxes are not submitted, so a null value makes the flag false.
		String createAdditionalUsersVal = RequestUtils.getFirstParameterValue(request, PARM_CREATEUSERS);
		setCreateUsers(VALUE_CHECKBOX_TRUE.equalsIgnoreCase(createAdditionalUsersVal));
		String createProjectVal = RequestUtils.getFirstParameterValue(request, PARM_CREATEPROJECT);
		setCreateProject(VALUE_CHECKBOX_TRUE.equalsIgnoreCase(createProjectVal));

        // Get the port of this request's URL in case it's a non-default port
		URI requestUri = new URI( RequestUtils.getRequestURI(request) );
		URI rrsUri = new URI( getRrsUrl() );

		if ( rrsUri.getPort() != requestUri.getPort() ) 
			setRrsUrl( new URI(rrsUri.getScheme(), rrsUri.getUserInfo(), rrsUri.getHost(), requestUri.getPort(), rrsUri.getPath(), rrsUri.getQuery(), rrsUri.getFragment()).toString() );
            
		return true;
	}

    /**
     * Calls ConfigureServiceInternal twice in-process through synthetic contexts. The first call
     * assigns the license and its status is only logged. The second does configure replace with
     * empty hostName and pathName, and its status and entity become this request's response. That
     * status is also returned.
     */
    private int runRrsConfig(IInternalHttpServiceExecutionContext context) throws Exception {

        int rc = 0;

        // Assign RRM License first
        String urlRrsAssignLiceense = getRrsUrl() + "configure?assignLicense=true" ; //$NON-NLS-1$
        IInternalHttpServiceExecutionContext contextConfig = getNewExecutionContext(urlRrsAssignLiceense);
        Map<String, Object[]> paramsConfig = new HashMap<String, Object[]>();
        paramsConfig.put("assignLicense", new String[] { "true" }); //$NON-NLS-1$ //$NON-NLS-2$
        // ConfigureServiceInternal reads the parameters from this request attribute rather than
        // from the URL query, so every value goes in as an array.
        contextConfig.getRequest().getParams().setParameter("com.ibm.team.jfs.request.parameter.map", paramsConfig); //$NON-NLS-1$

        ConfigureServiceInternal configureService = new ConfigureServiceInternal();  
        // Runs in this thread; the result is read back from contextConfig's response after the
        // call returns.
        configureService.doPostInternal(contextConfig);
        
        rc = contextConfig.getResponse().getStatusLine().getStatusCode();
        logger.info("CRRRS4100I  configure?assignLicense responsecode: "+rc); //$NON-NLS-1$

        String urlRrsConfig = getRrsUrl() + "configure?replace=true" ; //$NON-NLS-1$
        contextConfig = getNewExecutionContext(urlRrsConfig);
        paramsConfig = new HashMap<String, Object[]>();
        paramsConfig.put("replace", new String[] { "true" }); //$NON-NLS-1$ //$NON-NLS-2$
    	paramsConfig.put("hostName", new String[]{""}); //$NON-NLS-1$ //$NON-NLS-2$
    	paramsConfig.put("pathName", new String[]{""}); //$NON-NLS-1$ //$NON-NLS-2$
        contextConfig.getRequest().getParams().setParameter("com.ibm.team.jfs.request.parameter.map", paramsConfig); //$NON-NLS-1$

        configureService = new ConfigureServiceInternal();  
        configureService.doPostInternal(contextConfig);

        rc = contextConfig.getResponse().getStatusLine().getStatusCode();
        logger.info("CRRRS4100I  configure?replace responsecode: "+rc); //$NON-NLS-1$

        context.getResponse().setStatusCode( rc );
        context.getResponse().setEntity(contextConfig.getResponse().getEntity());

        return rc;
    }

	/**
	 * Uploads each .zip file in the "processtemplates" application config directory to the JFS
	 * process templates service, with overwrite on and this application's key as owner. An
	 * exception on one file is printed and the loop goes on to the next. The return value is the
	 * status of the last successful upload, or 0 if none succeeded.
	 */
	private int uploadProcessTemplate(IInternalHttpServiceExecutionContext context, String jsessionId, HttpClient httpclient) throws Exception {
		
		int rc = 0;

		IConfig config = context.getService(IConfig.class);

		File directory = config.getAppContextConfigFile("processtemplates"); //$NON-NLS-1$

		// Only the .zip process template archives are uploaded.
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".zip"); //$NON-NLS-1$
			}
		};
		String[] files = directory.list(filter);

		IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
		String appId = projectAreaService.getAppId(context);
		String url = Config.getInstance().getJFSServiceFor(XmlNamespaces.JfsProcess.getPrefix() + ":" + "processTemplates") + "?overwrite=true"; //$NON-NLS-1$ //$NON-NLS-2$

		for ( int i=0; i<files.length; i++ ) {
			String filename = files[i];

			// Each archive is read whole into memory so its exact length can be given to the
			// request entity.
			byte[] bytes = new ConfigureServiceInternal().getByteArrayFromFile( new File(directory, filename) );

			try {
				PostMethod methodTemplate = new PostMethod(url + "&owningApplicationKey=" + appId); //$NON-NLS-1$
				methodTemplate.addRequestHeader("X-Jazz-CSRF-Prevent", jsessionId); //$NON-NLS-1$

				methodTemplate.setRequestEntity(new InputStreamRequestEntity( new ByteArrayInputStream( bytes  ), bytes.length ));				
				rc = httpclient.executeMethod(methodTemplate);
				// The body is read only so the connection can be reused.
				methodTemplate.getResponseBodyAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}

            
		}
		
		return rc;
	}
	
    /**
     * Posts to removeAdminRole with an empty form body, accepting JSON. The status is logged and
     * returned, and no status triggers an exception.
     */
    private int disableADMIN( String jsessionId, HttpClient httpclient ) throws Exception {

    	int rc = 0;
    	
		// Security hardening step: remove the admin role from the ADMIN user.
		String urlJfsDisableAdmin = getJfsUrl() + "service/com.ibm.team.repository.service.internal.IAdminRestService/removeAdminRole"; //$NON-NLS-1$

		PostMethod methodJFSPost = new PostMethod( urlJfsDisableAdmin );
		methodJFSPost.setRequestHeader("Content-Type", HttpContentTypes.WWWFormUtf8.getMimeType()); //$NON-NLS-1$
		methodJFSPost.addRequestHeader("X-Jazz-CSRF-Prevent", jsessionId); //$NON-NLS-1$
		methodJFSPost.addRequestHeader("Accept", HttpContentTypes.Json.getMimeType ()); //$NON-NLS-1$
		rc = httpclient.executeMethod(methodJFSPost);
    	methodJFSPost.getResponseBodyAsString();
	    logger.info("CRRRS4100I  ADMIN access disable: " + rc); //$NON-NLS-1$
	    
	    return rc;
    }


    /**
     * Hands the generated key and secret to ConfigureServiceInternal.updateOAuthProperties as
     * URL-encoded values under "k" and "s", using a synthetic context. A true result maps to 200
     * and false to 304.
     */
    private int setRrsOAuthProperties() throws Exception {
    	
    	int rc = 0;
    	
        // Pass the new RRM OAuth properties to ConfigureService
        String urlSetRDMKeySec = getRrsUrl() + "configure"; //$NON-NLS-1$
        IInternalHttpServiceExecutionContext contextKeySec = getNewExecutionContext(urlSetRDMKeySec);
        Map<String, String[]> paramsKeySec = new HashMap<String, String[]>();
        paramsKeySec.put("k", new String[] { URLEncoder.encode(getConsumerKey(), CharSet.Utf8.getJavaNioCanonicalForm() ) }); //$NON-NLS-1$
        paramsKeySec.put("s", new String[] { URLEncoder.encode(getConsumerSecret(), CharSet.Utf8.getJavaNioCanonicalForm() ) }); //$NON-NLS-1$
        contextKeySec.getRequest().getParams().setParameter("com.ibm.team.jfs.request.parameter.map", paramsKeySec ); //$NON-NLS-1$

        boolean result = new ConfigureServiceInternal().updateOAuthProperties( contextKeySec );
		logger.info("CRRRS4100I  RRS Key and Secret set: " + result); //$NON-NLS-1$

		if (result)
			rc = HttpStatus.SC_OK;
		else
			rc = HttpStatus.SC_NOT_MODIFIED;
		
		return rc;
    }

	
 	/**
 	 * Registers the RRS as a friend of JFS. Every argument goes in the query string: the RRS
 	 * rootservices URL (rrsUrl + "rootservices"), the consumer key and secret, the title and
 	 * internal=true. The form body stays empty. Returns the JFS status; the body is read and
 	 * dropped.
 	 */
 	private int createJfsFriend( String jsessionId, HttpClient httpclient ) throws Exception {
 		
 		int rc = 0;
 		
 		String urlJFSFriend = getJfsUrl()
		+ "web/dojo/../../service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/newFriend?rootServices=" //$NON-NLS-1$
		+ URLEncoder.encode( getRrsUrl()+"rootservices", CharSet.Utf8.getJavaNioCanonicalForm() ) + "&oauthConsumerKey=" + URLEncoder.encode( getConsumerKey(), CharSet.Utf8.getJavaNioCanonicalForm() ) //$NON-NLS-1$
		+ "&oauthConsumerSecret=" + getConsumerSecret() + "&title=" + URLEncoder.encode( CONFIG_APP, CharSet.Utf8.getJavaNioCanonicalForm() ) + "&internal=" + URLEncoder.encode("true", CharSet.Utf8.getJavaNioCanonicalForm()); //$NON-NLS-1$

		PostMethod methodJFSFriend = new PostMethod( urlJFSFriend );
		methodJFSFriend.addRequestHeader("Content-Type", HttpContentTypes.WWWFormUtf8.getMimeType()); //$NON-NLS-1$
		methodJFSFriend.addRequestHeader("X-Jazz-CSRF-Prevent", jsessionId); //$NON-NLS-1$
		rc = httpclient.executeMethod(methodJFSFriend);
		InputStream ins = methodJFSFriend.getResponseBodyAsStream();
		@SuppressWarnings("unused")
		String friendResult = StreamUtil.inputStreamToString( ins );
        
		return rc;
 	}
 	
 
 	/**
 	 * Creates a trusted OAuth consumer in three JFS calls: GET a new secret, POST
 	 * registerNewConsumer with that secret to get the key, then POST setConsumerTrusted for the
 	 * key. The secret and key are stored in fields as they arrive. Returns the status of the last
 	 * call only.
 	 */
 	private int createOauthConsumer( String jsessionId, String preAuthUserid, HttpClient httpclient ) throws Exception {
 		
 		int rc = 0;
 		
		String urlGenOauthSecret = getJfsUrl() + "web/dojo/../../service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/generateNewSecret"; //$NON-NLS-1$
		String urlCreateOauthConsumerReg = getJfsUrl() + "service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/registerNewConsumer"; //$NON-NLS-1$
		String urlCreateOauthConsumerTrusted = getJfsUrl() + "web/dojo/../../service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/setConsumerTrusted"; //$NON-NLS-1$
	
		GetMethod methodConsumerSecret = new GetMethod( urlGenOauthSecret );
		rc = httpclient.executeMethod(methodConsumerSecret);
		String theResult = StreamUtil.inputStreamToString(methodConsumerSecret.getResponseBodyAsStream());
		// Adding 7 skips the "<value>" tag. For example, "<value>abc</value>" gives start 7 and
		// stop 10, so the value is "abc". A body without "</value>" makes substring throw
		// StringIndexOutOfBoundsException.
		int secretStart = theResult.indexOf("<value>") + 7; //$NON-NLS-1$
		int secretStop = theResult.indexOf("</value>"); //$NON-NLS-1$
		setConsumerSecret( theResult.substring(secretStart, secretStop) );			

		PostMethod methodCreateConsumer = new PostMethod( urlCreateOauthConsumerReg );
		methodCreateConsumer.addParameter("consumerSecret", getConsumerSecret() ); //$NON-NLS-1$
		methodCreateConsumer.addParameter("name", URLEncoder.encode( CONFIG_APP, CharSet.Utf8.getJavaNioCanonicalForm() ) ); //$NON-NLS-1$
		methodCreateConsumer.addParameter("preAuthorizedUserId", URLEncoder.encode( preAuthUserid, CharSet.Utf8.getJavaNioCanonicalForm()) ); //$NON-NLS-1$
		
		methodCreateConsumer.setRequestHeader("Content-Type", HttpContentTypes.WWWFormUtf8.getMimeType()); //$NON-NLS-1$
		methodCreateConsumer.addRequestHeader("X-Jazz-CSRF-Prevent", jsessionId); //$NON-NLS-1$
		rc = httpclient.executeMethod(methodCreateConsumer);
	    
		// The consumer key is taken from the first <value> element of the registration response,
		// in the same way as the secret.
		theResult = StreamUtil.inputStreamToString(methodCreateConsumer.getResponseBodyAsStream());
		secretStart = theResult.indexOf("<value>") + 7; //$NON-NLS-1$
		secretStop = theResult.indexOf("</value>"); //$NON-NLS-1$
		setConsumerKey( theResult.substring(secretStart, secretStop) );			
		
        methodCreateConsumer = new PostMethod( urlCreateOauthConsumerTrusted );
		methodCreateConsumer.addParameter("consumerKey", URLEncoder.encode( getConsumerKey(), CharSet.Utf8.getJavaNioCanonicalForm() ) ); //$NON-NLS-1$
		methodCreateConsumer.addParameter("trusted", URLEncoder.encode("true", CharSet.Utf8.getJavaNioCanonicalForm() )); //$NON-NLS-1$
	    
		methodCreateConsumer.setRequestHeader("Content-Type", HttpContentTypes.WWWFormUtf8.getMimeType()); //$NON-NLS-1$
		methodCreateConsumer.addRequestHeader("X-Jazz-CSRF-Prevent", jsessionId); //$NON-NLS-1$
		rc = httpclient.executeMethod(methodCreateConsumer);
	    
		theResult = StreamUtil.inputStreamToString(methodCreateConsumer.getResponseBodyAsStream());
		
		return rc;
 	}
 	
	
    /**
     * Sets server.webapp.url on JFS to the JFS URL without its trailing slash. The "updates"
     * parameter carries the JSON array
     * [{"name":"server.webapp.url","value":"<url>","serviceImplementationName":...}], URL-encoded
     * in three parts. A non-200 status is logged at debug level with the body and then returned.
     */
    private int setJfsPublicRoot( String jsessionId, HttpClient httpclient ) throws Exception {
    	
    	int rc = 0;
    	
		String urlJfsPublicRoot = getJfsUrl() + "service/com.ibm.team.repository.service.internal.IServerConfigurationRestService/configurationUpdates" //$NON-NLS-1$
				+ "?updates=" + URLEncoder.encode("[{\"name\":\"server.webapp.url\",\"value\":\"", CharSet.Utf8.getJavaNioCanonicalForm()) //$NON-NLS-1$ //$NON-NLS-2$
				+ URLEncoder.encode( getJfsUrl().substring( 0, getJfsUrl().length()-1 ), CharSet.Utf8.getJavaNioCanonicalForm() ) //$NON-NLS-1$
				+ URLEncoder.encode("\",\"serviceImplementationName\":\"com.ibm.team.repository.service.internal.BaseServerDescriptionService\"}]", CharSet.Utf8.getJavaNioCanonicalForm()); //$NON-NLS-1$ //$NON-NLS-2$

		PostMethod methodJFSPost = new PostMethod( urlJfsPublicRoot );
		methodJFSPost.setRequestHeader("Content-Type", HttpContentTypes.WWWFormUtf8.getMimeType()); //$NON-NLS-1$
		methodJFSPost.addRequestHeader("X-Jazz-CSRF-Prevent", jsessionId); //$NON-NLS-1$
		rc = httpclient.executeMethod(methodJFSPost);
        if (rc != HttpStatus.SC_OK)
        	logger.debug("CRRRS4120I   Error registering JFS Public Root: Response=" + String.valueOf(rc) + " Content=" + StreamUtil.inputStreamToString(methodJFSPost.getResponseBodyAsStream()));	  //$NON-NLS-1$ //$NON-NLS-2$
		
        return rc;
    }

    
	
	/**
	 * Builds an in-process context with a GET request for the URL and a response preset to 200 OK.
	 * Callers such as runRrsConfig read the response's status line after the service call, so it
	 * starts as 200 until the service sets it.
	 */
	private IInternalHttpServiceExecutionContext getNewExecutionContext( String url ) throws Exception {
		
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), url);
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1, 1), HttpStatus.SC_OK, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
		
		return new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);

	}
	
	
	
	/**
	 * Creates the sample project, adds the admin as a member, finds the named project template by
	 * query, applies it, and waits for that to finish. Each failure is logged or printed; none is
	 * thrown back, so this step never aborts the POST.
	 */
	private void createSampleProject( IInternalHttpServiceExecutionContext context ) {
		
		
        String jurl = getJfsUrl();
        String rurl = getRrsUrl();
        String[] adminid = new String[] { getRrsAdmin() };

        String projectName = "CD Classics"; //$NON-NLS-1$
        String projectDescription = "Sample project showing artifacts for a CD Classics application."; //$NON-NLS-1$
		
        try {

            if (logger.isInfoEnabled())
                logger.info("CRRRS4100I  Creating project..."); //$NON-NLS-1$

            RRCRestClient rrcRestClient = new RRCRestClient( jurl );
            HttpClient httpAdminClient = new HttpClient();
            // Logs in as the admin with password equal to the id, as createJazzUser set it.
            init( httpAdminClient, new URL(rurl), adminid[0], adminid[0] );

            // Create createProjectArea Construction XML.
            StringBuffer content = context.getService(IProjectAreaService.class).getProjectResourceXML( projectName,
                    projectName, projectDescription);

            // Add admin as a project member
            String jfsServerUrl = Config.getInstance().getJFSServerURL() + "/"; //$NON-NLS-1$
            String userURL2 = jfsServerUrl + adminid[0];

            String addMember = ((ProjectAreaService) context.getService(IProjectAreaService.class)).addMember(content.toString(), context, userURL2);
            String memberId = userURL2.substring(userURL2.lastIndexOf("/") + 1); //$NON-NLS-1$
            String locationUser = Config.getInstance().getJFSServiceFor("jfs:users"); //$NON-NLS-1$

            String projectServiceUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Projects.getName(); //$NON-NLS-1$

            // The new project's URL comes back in the Location header; without it, an error with
            // the response code is logged and no template is applied.
            RestResponse projectPOST = rrcRestClient.performPost(httpAdminClient, projectServiceUri + "?userUrl=" + locationUser + "/" + memberId, //$NON-NLS-1$ //$NON-NLS-2$
                    new ByteArrayInputStream(addMember.getBytes(CharSet.Utf8.getJavaNioCanonicalForm())), HttpContentTypes.ApplicationXml.getMimeType(), null);

            String projectUrl = projectPOST.getResponseHeaders().get("Location"); //$NON-NLS-1$

            if (projectUrl == null) {
                logger.error( NLS.bind( ServerMessages.EasyConfigServiceInternal_Failed_To_Create_Project, Integer.valueOf(projectPOST.getResponseCode()) ) );
            } else {

                if (logger.isInfoEnabled())
                    logger.info("CRRRS4100I  Applying template..."); //$NON-NLS-1$

                // Add the Project Template
                ProjectTemplateApplicant applicant = new ProjectTemplateApplicant(projectUrl);
                String title = PROJECT_TEMPLATE;
                String projectTemplatesServiceURI = Config.getInstance().getRDMFrontSideURL() + "/"
                        + RRCConstants.Service.ProjectTemplates.getName();

                // query to find the project template
                String query = "query=rdf:type=<" + RRMProjectTemplates.projectTemplateType + "> and dc:isPartOf=<" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + projectTemplatesServiceURI + "> and dc:title=\"" + title + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                String queryService = Config.getInstance().getRDMFrontSideURL() + "/"
                        + RRCConstants.Service.Query.getName();

                RestResponse queryForTemplatePOST = rrcRestClient.performPost(httpAdminClient, queryService,
                        new ByteArrayInputStream(query.getBytes(CharSet.Utf8.getJavaNioCanonicalForm())), HttpContentTypes.ApplicationXml.getMimeType(), null);

                String projTemplateURI = null;
                
                // Only a 200 response is parsed; the "resource" binding of the first result is
                // used, and an empty result or any other status leaves the URI null.
                if (queryForTemplatePOST.getResponseCode() == 200) {
                    InputStream inputStream = queryForTemplatePOST.getStream();
                    QueryResultsParser qp = new QueryResultsParser(inputStream);
                    QueryResults queryResults = qp.getQueryResults();
                    if (!queryResults.getResults().isEmpty())
                        projTemplateURI = queryResults.getResults().get(0).getBindingByName("resource").getUri(); //$NON-NLS-1$
                }

                if (projTemplateURI == null) {
                    logger.error(ServerMessages.EasyConfigServiceInternal_Project_Template_Not_Found);
                } else {

                    byte[] bytes = applicant.getXmlString().getBytes(CharSet.Utf8.toString());

                    // Use the private request type for applying the template
                    Map<String, String> headers = new HashMap<String, String>();
                    // The apply request is sent with the private request type, the same header the
                    // status polling uses.
                    headers.put("DoorsRP-Request-Type", "private"); //$NON-NLS-1$ //$NON-NLS-2$
                    RestResponse applyTemplatePOST = rrcRestClient.performPost(
                            httpAdminClient, projTemplateURI , new ByteArrayInputStream(bytes),
                            HttpContentTypes.ApplicationXml.getMimeType() ,headers);



                    // The Location of the apply response is the status resource polled until the
                    // template is applied.
                    String statusUrl = applyTemplatePOST.getResponseHeaders().get("Location"); //$NON-NLS-1$
                    waitUntilProjectTemplateApplicationIsComplete(statusUrl, rrcRestClient, httpAdminClient);
                }

            }
            if (logger.isInfoEnabled())
                logger.info("CRRRS4100I  Done creating project."); //$NON-NLS-1$
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
	
    private static String waitUntilProjectTemplateApplicationIsComplete(String statusUrl, RRCRestClient restClient, HttpClient httpClient) throws Exception {
        String templateUrl = null;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("DoorsRP-Request-Type", "private"); //$NON-NLS-1$ //$NON-NLS-2$
        while (templateUrl == null) {
            try {
                RestResponse performGet = restClient.performGet(httpClient, statusUrl, headers);
                if (performGet.getResponseCode() == 200) {
                    Model model = RRMModel.initialiseRRMModel();
                    // The same URI is passed as the parsing base and then looked up as the
                    // subject, so the taskProgress statement is read from the resource that the
                    // base resolves to.
                    BaseJenaServiceClient.readStreamIntoModel("http://emptyAboutUrlWorkaround", model, performGet.getStream()); //$NON-NLS-1$
                    Resource resource2 = model.getResource("http://emptyAboutUrlWorkaround"); //$NON-NLS-1$
                    Property property = model.createProperty(RRS30.getURI(), "taskProgress"); //$NON-NLS-1$
                    Statement statement = resource2.getProperty(property);
                    String status = statement.getLiteral().getString();
                    logger.info("CRRRS4100I  " + statusUrl + " - status: " + status); //$NON-NLS-1$ //$NON-NLS-2$
                    StringTokenizer st = new StringTokenizer(status, " "); //$NON-NLS-1$
                    // A two-token status below 100 percent, or a non-200 response, falls through
                    // to the sleep and is polled again.
                    if (st.countTokens() > 1) {
                        String result = st.nextToken();
                        String percentage = st.nextToken();
                        int numPct = Integer.valueOf(percentage).intValue();
                        if (numPct >= 100) {
                            templateUrl = result;
                            break;
                        }
                    } else if(status.indexOf("Error") > -1) { //$NON-NLS-1$
                        break;
                    }
                }
                // Sleeping inside the try means an interrupt also ends polling through the catch.
                Thread.sleep(10000);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return templateUrl;
    }

	
 	/**
 	 * Creates a JFS user with one role and an Analyst license (Stakeholder removed), both given as
 	 * URL-encoded JSON in the query. The user id is also the display name and password, the
 	 * address is the id plus the mail domain, and itemId "new" marks the user as new. Returns the
 	 * JFS status.
 	 */
 	private int createJazzUser( String jsessionId, String userid, String jazzRole, HttpClient httpclient ) throws IllegalArgumentException, IOException, HttpException {
 		
 		int rc = 0;
 		
		// Now create the contributor
		String urlContributor = getJfsUrl() + "service/com.ibm.team.repository.service.internal.IAdminRestService/contributor?jsonRoles=" //$NON-NLS-1$
				+ URLEncoder.encode( "[\"" + jazzRole + "\"]", CharSet.Utf8.getJavaNioCanonicalForm()) //$NON-NLS-1$ //$NON-NLS-2$
				+ "&jsonLicenses=" + URLEncoder.encode("{\"add\":[\"" + LicenseTypes.Analyst.getLicenseName() + "\"],\"remove\":[\"" + LicenseTypes.Stakeholder.getLicenseName() + "\"]}", CharSet.Utf8.getJavaNioCanonicalForm()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PostMethod methodContributor = new PostMethod(urlContributor);
		methodContributor.addParameter("userId", userid);  //$NON-NLS-1$
		methodContributor.addParameter("name", userid); //$NON-NLS-1$
		methodContributor.addParameter("password", userid);		 //$NON-NLS-1$
		methodContributor.addParameter("emailAddress", userid + JAZZ_USER_MAIL_DOMAIN); //$NON-NLS-1$
		methodContributor.addParameter("itemId", "new"); //$NON-NLS-1$ //$NON-NLS-2$
		methodContributor.addRequestHeader("Accept", HttpContentTypes.Json.getMimeType ()); //$NON-NLS-1$
		methodContributor.addRequestHeader("X-Jazz-CSRF-Prevent", jsessionId); //$NON-NLS-1$
		
		rc = httpclient.executeMethod(methodContributor);
		@SuppressWarnings("unused")
		String result = StreamUtil.inputStreamToString(methodContributor.getResponseBodyAsStream());
		
		return rc;
 	}
 	
	
 	
 	
 	//-----------------------------------------------
 	// Private helper functions
 	//-----------------------------------------------
 	
	private void sendOptions(HttpRequest request, HttpResponse response) throws UnsupportedEncodingException {
		// The page is the script followed by the form, with the configuration title from
		// ServerMessages.
		String html = "<html>\n<head>\n<title>\n" + ServerMessages.Configuration + "\n</title>\n</head>\n" +  //$NON-NLS-1$ //$NON-NLS-2$
				"<body>\n" + createScript(request) + createForm(request) + //$NON-NLS-1$
				"</body>\n</html>"; //$NON-NLS-1$

		byte[] htmlBytes = html.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		InputStream input = new ByteArrayInputStream(htmlBytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		// Content-Length is the UTF-8 byte count, not the character count, so non-ASCII message
		// text is measured correctly.
		org.apache.http.Header header = new BasicHeader("Content-Length", String.valueOf(htmlBytes.length)); //$NON-NLS-1$
		response.addHeader(header);
		response.setStatusCode(HttpStatus.SC_OK);
	}

	private String createScript(HttpRequest request) {
		String url;
		try {
			// The form's action URL is the request URL with query and fragment removed; if the
			// request URI does not parse, the front-side URL plus the EasyConfigure name is used.
			URI requestURI = new URI(RequestUtils.getRequestURI(request));
			url = new URI(requestURI.getScheme(), null, requestURI.getHost(), requestURI.getPort(), requestURI.getPath(), null, null).toString();
		} catch (URISyntaxException e) {
			url = Config.getInstance().getRDMFrontSideURL() + '/' + RRCConstants.Service.EasyConfigure.getName(); //$NON-NLS-1$
		}

		String js = "<script language=\"JavaScript\">\n" + //$NON-NLS-1$ 
		"function OnSubmitForm()\n" + //$NON-NLS-1$
		"{\n" + //$NON-NLS-1$
			" var sJfsUrl = document.configForm." + PARM_JFSURL + ".value;\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			" var sRrsUrl = document.configForm." + PARM_RRSURL + ".value;\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			" var sUserid = document.configForm." + PARM_USERID + ".value;\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			" var bCreateUsers = document.configForm." + PARM_CREATEUSERS + ".value;\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			" var bCreateProject = document.configForm." + PARM_CREATEPROJECT + ".value;\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			" action =\"" + url + "?\";\n" + //$NON-NLS-1$ //$NON-NLS-2$
			" action = action + \"" + PARM_JFSURL + "=\" + sJfsUrl; + \"&" + PARM_RRSURL + "=\" + sRrsUrl; + \"&" + PARM_USERID + "=\" + sUserid; + \"&" + PARM_CREATEUSERS + "=\" + bCreateUsers; + \"&" + PARM_CREATEPROJECT + "=\" + bCreateProject;\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			" document.configForm.action = action;\n" + //$NON-NLS-1$
			" document.configForm.submit();\n" + //$NON-NLS-1$
			" return true;\n" + //$NON-NLS-1$
		"}\n" + //$NON-NLS-1$
		"</script>\n"; //$NON-NLS-1$
		return js;
	}

	private String createForm(HttpRequest request) {
		String userid = VALUE_RRS_DEFAULT_ADMIN;
		
		String rrsUrl;
		try {
			URI requestURI = new URI(RequestUtils.getRequestURI(request));
			String scheme = requestURI.getScheme();
			String host = requestURI.getHost();
			int port = requestURI.getPort();
			String path = requestURI.getPath().substring(0,requestURI.getPath().indexOf("/"+RRCConstants.Service.EasyConfigure.getName()));
			rrsUrl = new URI(scheme, null, host, port, path, null, null).toString();
		} catch (URISyntaxException e) {
			rrsUrl = "https://localhost:"+String.valueOf(VALUE_RRS_DEFAULT_PORT)+VALUE_RRS_DEFAULT_CONTEXT_ROOT; //$NON-NLS-1$
		}

		String jfsUrl;
		try {
			URI requestURI = new URI(RequestUtils.getRequestURI(request));
			String scheme = requestURI.getScheme();
			String host = requestURI.getHost();
			// The request's port is not used for the JFS URL; JFS is always prefilled on the
			// default port and root.
			jfsUrl = new URI(scheme, null, host, VALUE_JFS_DEFAULT_PORT, VALUE_JFS_DEFAULT_CONTEXT_ROOT, null, null).toString();
		} catch (URISyntaxException e) {
			jfsUrl = "https://localhost:"+String.valueOf(VALUE_JFS_DEFAULT_PORT)+VALUE_JFS_DEFAULT_CONTEXT_ROOT; //$NON-NLS-1$
		}
		
		// Both checkboxes start checked, so a form submitted unchanged creates the users and the
		// sample project.
		return "<form method=\"POST\" name=\"configForm\" onSubmit=\"return OnSubmitForm();\">\n" //$NON-NLS-1$
		+ "<p>easyConfig - Enter the parameters to initially configure a newly installed server:</p>\n" //$NON-NLS-1$
		+ "<table>" //$NON-NLS-1$
		+ "<tr>" + "<td>" + "JFS URL:" + "</td>" + "<td>" + "<input type=\"text\" name=\"" + PARM_JFSURL + "\" size=\"50\" value=\"" + jfsUrl + "\"><br>\n" + "</td>" + "</tr>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		+ "<tr>" + "<td>" + "RRS URL:" + "</td>" + "<td>" + "<input type=\"text\" name=\"" + PARM_RRSURL + "\" size=\"50\" value=\"" + rrsUrl + "\"><br>\n" + "</td>" + "</tr>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		+ "<tr>" + "<td>" + "Admin User ID:" + "</td>" + "<td>" + "<input type=\"text\" name=\"" + PARM_USERID + "\" size=\"50\" value=\"" + userid + "\"><br>\n" + "</td>" + "</tr>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		+ "<tr>" + "<td>" + "Create additional users:" + "</td>" + "<td>" + "<input type=\"checkbox\" checked=\"true\" name=\"" + PARM_CREATEUSERS + "\" value=\"" + VALUE_CHECKBOX_TRUE + "\"><br>\n" + "</td>" + "</tr>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		+ "<tr>" + "<td>" + "Create sample project:" + "</td>" + "<td>" + "<input type=\"checkbox\" checked=\"true\" name=\"" + PARM_CREATEPROJECT + "\" value=\"" + VALUE_CHECKBOX_TRUE + "\"><br>\n" + "</td>" + "</tr>" + "</table>" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		+ "<input type=\"submit\" onClick=\"document.pressed=this.value\" VALUE=\"Submit\">\n" //$NON-NLS-1$
		+ "</form>\n"; //$NON-NLS-1$
	}
	
	private void setJfsUrl(String url) {
		jfsUrl = url;
		if(url.lastIndexOf("/") != url.length() -1){ //$NON-NLS-1$
			jfsUrl = url+"/"; //$NON-NLS-1$
		}
	}
	private String getJfsUrl() {
		return jfsUrl;
	}

	/**
	 * Same trailing-slash rule as setJfsUrl. getFormParameters may call it twice when the port is
	 * realigned, and the slash is kept because the rebuilt URI keeps the path.
	 */
	private void setRrsUrl(String url) {
		rrsUrl = url;
		if(url.lastIndexOf("/") != url.length() -1){ //$NON-NLS-1$
			rrsUrl = url+"/"; //$NON-NLS-1$
		}
	}
	private String getRrsUrl() {
		return rrsUrl;
	}
	
	private void setRrsAdmin(String user) {
		rrsAdmin = user;
	}
	private String getRrsAdmin() {
		return rrsAdmin;
	}
	
	private void setCreateUsers(boolean create) {
		createUsers = create;
	}
	private boolean getCreateUsers() {
		return createUsers;
	}
	
	private void setCreateProject(boolean create) {
		createProject = create;
	}
	private boolean getCreateProject() {
		return createProject;
	}
	
	/**
	 * Also called with null at the start of first-time setup, so that createOauthConsumer supplies
	 * a new value.
	 */
	private void setConsumerSecret( String secret ) {
		consumerSecret = secret;
	}
	private String getConsumerSecret() {
		return consumerSecret;
	}
	
	private void setConsumerKey( String key ) {
		consumerKey = key;
	}
	private String getConsumerKey() {
		return consumerKey;
	}
	
}
