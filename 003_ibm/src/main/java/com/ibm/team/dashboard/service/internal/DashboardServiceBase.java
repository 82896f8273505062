/*
 * Provides a base class for the dashboard's raw HTTP services. Each public perform_* entry point
 * passes a fixed HTTP method to the private service routine. service runs initialize once per
 * instance under the instance lock, then dispatches to an overridable do* handler that answers 501
 * unless a subclass replaces it. It catches every exception and serializes it into the response.
 * Helper methods resolve the authenticated contributor, derive the root-services and storage-area
 * URLs from the public repository URL, and assemble an OAuth-backed JfsClient. The client is built
 * from the dashboard application's consumer key and secret plus that user's access token.
 */
package com.ibm.team.dashboard.service.internal;

import com.ibm.team.dashboard.service.internal.exception.OAuthRequiredException;
import com.ibm.team.dashboard.service.internal.jfs.HttpUtil;
import com.ibm.team.dashboard.service.internal.jfs.JfsClient;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpNotImplementedException;
import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import net.oauth.OAuthException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.xml.sax.SAXException;

/**
 * Dashboard service helper for jfs web service implementations.
 */
@SuppressWarnings("restriction")
public class DashboardServiceBase extends TeamRawService {

    /**
     * Appended to the frontside URL: a frontside URL F becomes F/rootservices.
     */
    private static final String PATH_ROOT_SERVICES = "/rootservices"; //$NON-NLS-1$

	/**
	 * Because getClass is used, the logger is named after the runtime subclass rather than this
	 * base class.
	 */
	protected final Log LOG = LogFactory.getLog(this.getClass());

    // CTor.
    public DashboardServiceBase()
	{
		// Construction does no setup; service runs initialize on the first request.
		super();
	}
		
    /**
     * Initialization invoked exactly once on initial http request to handle.
     */
    protected void initialize() throws HttpException, IllegalStateException, IOException,
                            NoSuchAlgorithmException, OAuthException, OAuthRequiredException,
                            ParserConfigurationException, SAXException, TeamRepositoryException, URISyntaxException, TransformerException {
        // do nothing
    }

	/**
	 * HANDLE REQUEST.
	 * Initialize once, then dispatch the operation {@link HttpConstants} to the specific http verb handler.
	 */
	private void service(String path, HttpConstants.HttpMethod method, HttpServletRequest request, HttpServletResponse response) {
	    // Building the request dump is skipped unless debug logging is on.
	    if (LOG.isDebugEnabled()) {
            LOG.debug('\n' + HttpUtil.toString(request));
        }

		// The outer try covers both initialization and dispatch. No checked exception escapes
		// service, even though the perform_* methods declare IOException.
		try {
		    // Initialize service exactly once on first request.
		    synchronized (this) {
    		    // The flag is read and set only inside synchronized(this), so concurrent first
    		    // requests wait until initialize finishes. If initialize throws, the flag stays
    		    // false and the next request tries again.
    		    if (initialized == false) {
    		        initialize();
    		        initialized = true;
    		    }
		    }

		    // Do the needed service operation
		    try {
    			// Only the handler call is wrapped by the inner catch. A JfsHttpException thrown
    			// by initialize goes to the outer catches instead.
    			switch (method) {
    			case GET:
    				doGet(path, request, response);
    				break;
    			case HEAD:
    				doHead(path, request, response);
    				break;
    			case POST:
    				doPost(path, request, response);
    				break;
    			case PUT:
    				doPut(path, request, response);
    				break;
    			case DELETE:
    				doDelete(path, request, response);
    				break;
    			// Any HttpMethod value outside the five handled cases raises
    			// HttpNotImplementedException with a message such as "<METHOD> method not
    			// supported".
    			default:
    			    String msg = method.toString() + " method not supported"; //$NON-NLS-1$
    				throw new HttpNotImplementedException(msg);
    			}
		    } catch (JfsHttpException jfshe) {
		        // The exception is written to the response without logging. If writing it throws
		        // IOException, that exception reaches the general catch below, where it is logged
		        // and serialized again.
		        ServerHttpUtil.serializeError(request, response, jfshe);
		    }
		}
        catch (HttpForbiddenException hfe) {
            // An HttpForbiddenException that reaches this level is serialized without the error
            // log entry that the general catch adds.
            try {
                ServerHttpUtil.serializeError(request, response, hfe);
            }
            catch (IOException ez) {
                // ignore
            }
		}
		catch (Exception e) {
			// The log entry records the HTTP method, the request URI and the full exception.
			LOG.error("Error handling " + request.getMethod() + " on " + //$NON-NLS-1$ //$NON-NLS-2$
			            request.getRequestURI(), e);
		    // An IOException while writing the error is swallowed, so service always returns
		    // normally.
		    try {
		        ServerHttpUtil.serializeError(request, response, e);
		    } catch (IOException e1) {
		        // ignore
		    }
		}
	}

    // HTTP Services (override these in subclass when needed).

    protected void doDelete(String path, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException,
                            NoSuchAlgorithmException, OAuthException, OAuthRequiredException,
                            ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException,
                            URISyntaxException, XMLStreamException {
        // By default each verb handler only sets 501 Not Implemented. A subclass overrides the
        // handlers for the verbs it supports.
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * doHead, doGet, doPost and doPut leave OAuthRequiredException out of their throws clauses, so
     * an override of these handlers cannot throw it as a checked exception; doDelete allows it.
     */
    protected void doHead(String path, HttpServletRequest request, HttpServletResponse response) throws HttpException,
                            IllegalStateException, IOException, NoSuchAlgorithmException,
                            OAuthException, 
                            ParserConfigurationException, SAXException, TeamRepositoryException,
                            TransformerException, URISyntaxException, XMLStreamException {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * The path argument is passed through unchanged from perform_GET; this default ignores it.
     */
    protected void doGet(String path, HttpServletRequest request, HttpServletResponse response) throws HttpException, 
                            IllegalStateException, IOException, NoSuchAlgorithmException, 
                            OAuthException, ParserConfigurationException, SAXException,
                            TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * The response body is left empty; only the status is set.
     */
    protected void doPost(String path, HttpServletRequest request, HttpServletResponse response) throws HttpException, 
                            IllegalStateException, IOException, NoSuchAlgorithmException, 
                            OAuthException, ParserConfigurationException, SAXException,
                            TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * Same default as the other handlers; a PUT is refused with 501 unless overridden.
     */
    protected void doPut(String path, HttpServletRequest request, HttpServletResponse response) throws HttpException,
                            IllegalStateException, IOException, NoSuchAlgorithmException,
                            OAuthException,
                            ParserConfigurationException, SAXException, TeamRepositoryException,
                            TransformerException, URISyntaxException, XMLStreamException {
        response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * Get the dashboard application id for the authenticated user.
     * @return dashboard application id / consumerKey.
     * @throws HttpUnauthorizedException 
     * @throws OAuthException 
     * @throws TeamRepositoryException
     */
    protected String getDashboardApplicationId() throws HttpUnauthorizedException, OAuthException, TeamRepositoryException {
        // The application id is the consumer key stored for the dashboard key name and the current
        // user; the secret is discarded.
        OAuthConsumerProperties oauthProps = getJfsOAuthConsumerProperties(getAuthenticatedUserId());
        return oauthProps.consumerKey;
    }

    protected String getAuthenticatedUserId() throws TeamRepositoryException {
        // The handle is resolved into a full contributor item, fetched with null as the second
        // argument, to read its user id.
        IContributorHandle contributorHandle = getAuthenticatedContributor();
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IContributor contributor = (IContributor) itemService.fetchItem(contributorHandle, null);
        return contributor.getUserId();
    }

    protected String getAuthenticatedUserUrl() throws TeamRepositoryException {
        // Returns the contributor's URI as produced by the contributor service, not the user id.
        IContributorService contributorService = getService(IContributorService.class);
        return contributorService.getURIForContributor(getAuthenticatedContributor());
    }

    protected IJPIMappingService getJPIMappingService() {
        return getService(IJPIMappingService.class);
    }


    /** <jtsFrontsideUrl>/rootservices */
    protected RootServicesUtil getJtsRootServices() {
        // Each call rebuilds the URL and asks RootServicesUtil.instance for it; nothing is cached
        // here.
        String jfsRootServicesUrl = getJtsFrontsideUrl() + PATH_ROOT_SERVICES;
        return RootServicesUtil.instance(jfsRootServicesUrl);
    }

    /** public repo url with trailing slash removed. */
    protected String getJtsFrontsideUrl() {
        String url = getPublicRepositoryURL();
        // Expects the public URL to end in a slash, because the last character is removed without
        // checking it. For example, F/ becomes F.
        return url.substring(0, url.length() - 1);
    }

    /**
     * Get me one or more storage area urls that dashboard uses to crawl for content.
     */
    protected String[] getStorageAreaUrls() {
        // The main area comes first and the no-history area second; the array always has two
        // entries.
        return new String[] { getStorageAreaMainUrl(), getStorageAreaNoHistoryUrl() };
    }
    
    protected String getStorageAreaMainUrl(){
    	// String.valueOf turns a null storage-service URL into the text "null". A storage service
    	// S yields S/com.ibm.team.dashboard.
    	return new StringBuilder(String.valueOf(getJtsRootServices().getStorageService())).append('/').append("com.ibm.team.dashboard").toString(); //$NON-NLS-1$
    }
    
    protected String getStorageAreaNoHistoryUrl(){
    	// Same as the main area, with the suffix .nohistory: S/com.ibm.team.dashboard.nohistory.
    	return new StringBuilder(String.valueOf(getJtsRootServices().getStorageService())).append('/').append("com.ibm.team.dashboard.nohistory").toString(); //$NON-NLS-1$
    }

    /**
     * Create me a new JFS client who is ready for making web service server requests under the 'current' user.
     * @throws OAuthException
     * @throws IOException
     * @throws TeamRepositoryException
     * @throws URISyntaxException
     */
    protected JfsClient newJfsClient() throws OAuthException, IOException, TeamRepositoryException, URISyntaxException {
        // The order matters. The user id selects the consumer key and secret, and that key plus
        // the same user id selects the access token.
        String userId = getAuthenticatedUserId();
        OAuthConsumerProperties oauthProps = getJfsOAuthConsumerProperties(userId);
        OAuthAccessToken accessToken = getJfsOAuthAccessToken(oauthProps, userId);
        // The client receives the root services and frontside URL derived from the public
        // repository URL.
        return new JfsClient(accessToken, oauthProps, getJtsRootServices(), getJtsFrontsideUrl());
    }

    // Private.
	// ***********************

    private OAuthAccessToken getJfsOAuthAccessToken(OAuthConsumerProperties oauthProps, String userId) 
            throws OAuthException, IOException, URISyntaxException {
        IOAuthImplicitKeyService oauthImplicitKeyService = getService(IOAuthImplicitKeyService.class);
        // The token is looked up by consumer key and user id. It is then paired with the consumer
        // secret, not the token's own secret.
        String token = oauthImplicitKeyService.getAccessToken(oauthProps.consumerKey, userId);
        return new OAuthAccessToken(token, oauthProps.consumerSecret);
    }

    private OAuthConsumerProperties getJfsOAuthConsumerProperties(String userId) throws HttpUnauthorizedException, OAuthException {
        IOAuthImplicitKeyService oauthImplicitKeyService = getService(IOAuthImplicitKeyService.class);
        // The previous flag value is saved so the finally block can restore it. This keeps the
        // override confined to the key lookup even if the lookup throws.
        Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(Boolean.FALSE);
        try {
            // The key name matches the segment used in the storage-area URLs.
            IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = oauthImplicitKeyService.getKeyAndSecret("com.ibm.team.dashboard", userId); //$NON-NLS-1$
            return new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret);
        } finally {
            SecurityHelper.setCouldBeSCRFAttack(oldValue);
        }
    }

    // DELEGATES
    public void perform_DELETE(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Each perform_* method only names its verb; all handling, initialization and error
		// reporting happen in service.
		service(path, HttpConstants.HttpMethod.DELETE, request, response);
	}

	public void perform_HEAD(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		service(path, HttpConstants.HttpMethod.HEAD, request, response);
	}

	public void perform_GET(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		service(path, HttpConstants.HttpMethod.GET, request, response);
	}

	public void perform_POST(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		service(path, HttpConstants.HttpMethod.POST, request, response);
	}

	public void perform_PUT(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		service(path, HttpConstants.HttpMethod.PUT, request, response);
	}

//FIELDS	
	private boolean initialized = false;
}
