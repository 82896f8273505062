/*
 * Sends HTTP requests from this server to other servers and turns the replies into responses,
 * typed values or exceptions. Each request takes one of two paths: an authenticating client
 * service sends it, either as the application or for the logged-in user, or the instance's own
 * Apache HTTP client sends it after a two-legged OAuth 1 header built from a friend configuration
 * is added and the target is possibly replaced by a mapped alias. Before sending, prepareRequest
 * copies Accept-Language from the incoming servlet request, fills a default Accept type, adds a
 * configuration-versions header and sets a socket timeout. Status 200, 201 and 304 pass; any other
 * status becomes an exception, read from the response body when it can be deserialized. The typed
 * send methods demarshal the body and then release the response.
 */
package com.ibm.team.repository.service.compatibility.util.http;

import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UnsynchronizedDataException;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.serialize.IDeserializer2;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.NotOnWhitelistException;
import com.ibm.team.repository.service.compatibility.util.nls.Messages;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.IUrlAliasMappingService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Which constructor was used decides which fields are set, and so which send paths work. The
 * auth-service path throws IllegalStateException when authClientSvc is null. The direct path
 * throws IllegalArgumentException without a friends service, unless consumer properties are passed
 * in, and IllegalStateException without a mapping service.
 */
public class CrossServerHttpClient {
    
    /**
     * Built by createExceptionFromResponse for failure statuses that match no more specific case.
     * It keeps the whole response so callers can read its status.
     */
    public static final class RestCommunicationException extends TeamRepositoryException {

        private HttpResponse response;

        public RestCommunicationException(HttpResponse response, String exceptionMsg) {
            super(exceptionMsg);
            this.response = response;
        }
        
        /**
         * Reads the status code from the kept response, for example 404 for a response whose
         * status line says Not Found.
         */
        public int getErrorCode() {
            return response.getStatusLine().getStatusCode();
        }
        
        
    }
    
    /**
     * Message id for an exception to indicate a stale data exception.
     */
    private static final String MSGID_STALE_DATA = "CrossServerHttpClient.StaleData"; //$NON-NLS-1$
    
    /**
     * Callback handed to the authenticating services. It copies the provider's response into a
     * detached BasicHttpResponse so the result can still be read after the service call has
     * returned.
     */
    static class BaseResponseProcessor {
        private HttpResponse response = null;
        
        public void processResponse(HttpResponse resp) throws IOException {
            // A null response leaves the stored response unchanged, which is null if no earlier
            // call stored one.
            if (resp == null) {
                return;
            }
            
            // Clone the data from the response
            response = new BasicHttpResponse(resp.getStatusLine());
            // Copy headers
            HeaderIterator iter = resp.headerIterator();
            while(iter.hasNext()) {
                response.addHeader(iter.nextHeader());
            }
            // Copy params
            HttpParams params = resp.getParams();
            if (params != null) {
                response.setParams(params);
            }
            Locale locale = resp.getLocale();
            if (locale != null) {
                response.setLocale(locale);
            }
            // Copy entity
            HttpEntity entity = resp.getEntity();
            if (entity != null) {
                // The body is read fully into a String and wrapped in a StringEntity with the
                // original MIME type and charset. Later reads of the copy therefore do not depend
                // on the provider's stream.
                response.setEntity(new StringEntity(EntityUtils.toString(entity),
                        EntityUtils.getContentMimeType(entity),
                        EntityUtils.getContentCharSet(entity)));
            }
        }
        
        public HttpResponse getResponse() {
            return response;
        }
    }
    
    /**
     * Same copying behaviour, exposed through the callback interface that
     * IAuthenticatingClientService expects.
     */
    static class ResponseProcessor extends BaseResponseProcessor implements IResponseProcessor {
    }

    /**
     * Same copying behaviour for the older IOAuthConsumerService callback interface, used only by
     * send(HttpRequest, IOAuthConsumerService).
     */
    @Deprecated
    static class ResponseProcessorOld extends BaseResponseProcessor implements IOAuthConsumerService.IResponseProcessor {
    }

    /**
     * Passed as the access token whenever the direct path signs a request with
     * OAuthHelper.addAuthorizationHeader.
     */
    private static final OAuthAccessToken TWO_LEGGED_OAUTH_ACCESS_TOKEN = new OAuthAccessToken("", ""); //$NON-NLS-1$ //$NON-NLS-2$
  
    /**
     * Looked up by getOauthConsumerProperties to find the friend whose OAuth domain matches a URL.
     * It is null when a constructor without it was used.
     */
    protected IInternalFriendsService friendsService; 
    /**
     * Base for makeAbsoluteUrl. The five-argument constructor stores it without a null check, so
     * it can be null there as well.
     */
    private String masterServerUrl;
    /**
     * Maps request URIs to alias URIs on the direct path. checkForUrlAlias refuses to run without
     * it.
     */
    private IUrlAliasMappingService hostnameMappingService;
    /**
     * Required by every constructor, because getSocketTimeout reads the cross-server timeout from
     * it.
     */
    private IServerDescriptionService serverDescSvc;
    /**
     * When it is non-null, send(HttpRequest) and send(HttpRequest, Class) route through it instead
     * of the direct path.
     */
    private IAuthenticatingClientService authClientSvc;
    /**
     * Each instance builds its own client. Only the direct path uses it, and shutdown releases its
     * connections.
     */
    private JazzHttpClient httpClient = HttpClientBuilder.buildDefaultHttpClient();
    
    /**
     * Sets up the direct path only. authClientSvc and masterServerUrl stay null, so
     * sendAsApplication, sendAsLoggedInUser and makeAbsoluteUrl throw IllegalStateException.
     */
    @Deprecated
    public CrossServerHttpClient(IInternalFriendsService friendsService, IUrlAliasMappingService hostnameMappingService, IServerDescriptionService descriptionService) {
        super();
        if (friendsService == null) {
            throw new IllegalArgumentException("friendsService must not be null"); //$NON-NLS-1$
        }
        if (hostnameMappingService == null) {
            throw new IllegalArgumentException("hostnameMappingService must not be null"); //$NON-NLS-1$
        }
        if (descriptionService == null) {
            throw new IllegalArgumentException("descriptionService must not be null"); //$NON-NLS-1$
        }

        this.friendsService = friendsService;
        this.hostnameMappingService = hostnameMappingService;
        this.serverDescSvc = descriptionService;
    }

    /**
     * Sets up the auth-service path only. With friendsService and hostnameMappingService null, the
     * send overloads that take a URL or consumer properties fail.
     */
    public CrossServerHttpClient(IAuthenticatingClientService authClientSvc, IServerDescriptionService descriptionService) {
        super();
        if (authClientSvc == null) {
            throw new IllegalArgumentException("authClientSvc must not be null"); //$NON-NLS-1$
        }
        if (descriptionService == null) {
            throw new IllegalArgumentException("descriptionService must not be null"); //$NON-NLS-1$
        }

        this.authClientSvc = authClientSvc;
        this.serverDescSvc = descriptionService;
    }

    /**
     * 
     * @param friendsService
     * @param hostnameMappingService
     * @param descriptionService
     * @param masterServerUrl  The URL of the master server. This should not have a trailing '/' character.
     */
    @Deprecated
    public CrossServerHttpClient(IInternalFriendsService friendsService, IUrlAliasMappingService hostnameMappingService, IServerDescriptionService descriptionService, String masterServerUrl) {
        super();
        if (friendsService == null) {
            throw new IllegalArgumentException("friendsService must not be null"); //$NON-NLS-1$
        }
        if (hostnameMappingService == null) {
            throw new IllegalArgumentException("hostnameMappingService must not be null"); //$NON-NLS-1$
        }
        if (descriptionService == null) {
            throw new IllegalArgumentException("descriptionService must not be null"); //$NON-NLS-1$
        }
        if (masterServerUrl == null) {
            throw new IllegalArgumentException("masterServerUrl must not be null"); //$NON-NLS-1$
        }

        this.friendsService = friendsService;
        this.masterServerUrl = masterServerUrl;
        this.hostnameMappingService = hostnameMappingService;
        this.serverDescSvc = descriptionService;
    }

    /**
     * 
     * @param authClientSvc
     * @param descriptionService
     * @param masterServerUrl  The URL of the master server. This should not have a trailing '/' character.
     */
    public CrossServerHttpClient(IAuthenticatingClientService authClientSvc, IServerDescriptionService descriptionService, String masterServerUrl) {
        super();
        if (authClientSvc == null) {
            throw new IllegalArgumentException("authClientSvc must not be null"); //$NON-NLS-1$
        }
        if (descriptionService == null) {
            throw new IllegalArgumentException("descriptionService must not be null"); //$NON-NLS-1$
        }
        if (masterServerUrl == null) {
            throw new IllegalArgumentException("masterServerUrl must not be null"); //$NON-NLS-1$
        }

        this.authClientSvc = authClientSvc;
        this.masterServerUrl = masterServerUrl;
        this.serverDescSvc = descriptionService;
    }

    /**
     * Supports both paths. Unlike the four-argument constructors it does not reject a null
     * masterServerUrl.
     */
    @Deprecated
    public CrossServerHttpClient(IInternalFriendsService friendsService, IUrlAliasMappingService hostnameMappingService, IAuthenticatingClientService authClientSvc, IServerDescriptionService descriptionService, String masterServerUrl) {
        super();
        if (friendsService == null) {
            throw new IllegalArgumentException("friendsService must not be null"); //$NON-NLS-1$
        }
        if (hostnameMappingService == null) {
            throw new IllegalArgumentException("hostnameMappingService must not be null"); //$NON-NLS-1$
        }
        if (authClientSvc == null) {
            throw new IllegalArgumentException("authClientSvc must not be null"); //$NON-NLS-1$
        }
        if (descriptionService == null) {
            throw new IllegalArgumentException("descriptionService must not be null"); //$NON-NLS-1$
        }

        this.friendsService = friendsService;
        this.hostnameMappingService = hostnameMappingService;
        this.authClientSvc = authClientSvc;
        this.masterServerUrl = masterServerUrl;
        this.serverDescSvc = descriptionService;
    }
    
    /**
     * Shuts down the connection manager of this instance's HTTP client. Only direct-path sends
     * depend on that client.
     */
    public void shutdown() {
        httpClient.getConnectionManager().shutdown();
    }
    
    /**
     * Sends as the application through the authenticating service, using the request's own URI as
     * target. The caller owns the returned response; the typed overload releases it itself.
     */
    public HttpResponse sendAsApplication(HttpRequest request) throws TeamRepositoryException {
        return doCommunicate(request, request.getRequestLine().getUri(), null, true, true);
    }

    /**
     * The finally block releases the response whether deserialization succeeds or throws.
     */
    public <T> T sendAsApplication(HttpRequest request, Class<T> expectedReturnType) throws TeamRepositoryException {
        HttpResponse response = sendAsApplication(request);
        try {
            return deserialize(response, expectedReturnType);
        } finally {
            HttpResponseUtil.finalize(response);
        }
    }

    /**
     * Sends for the logged-in user. The request is first rewritten to carry authorized OAuth token
     * parameters taken from the current servlet query string.
     */
    public HttpResponse sendAsLoggedInUser(HttpRequest request) throws TeamRepositoryException {
        return doCommunicate(request, request.getRequestLine().getUri(), null, true, false);
    }

    /**
     * Same release-in-finally pattern as the typed sendAsApplication.
     */
    public <T> T sendAsLoggedInUser(HttpRequest request, Class<T> expectedReturnType) throws TeamRepositoryException {
        HttpResponse response = sendAsLoggedInUser(request);
        try {
            return deserialize(response, expectedReturnType);
        } finally {
            HttpResponseUtil.finalize(response);
        }
    }

    /**
     * Central sender. url picks the original host and, on the direct path, the friend whose
     * consumer properties sign the request. requestedOauthProperties, when non-null, replaces that
     * lookup. The two flags choose the auth-service path and, on it, application versus logged-in
     * user. Any returned response has passed checkResponse.
     */
    private HttpResponse doCommunicate(HttpRequest request, 
            String url, 
            OAuthConsumerProperties requestedOauthProperties, 
            boolean useAuthenticatingClientService,
            boolean sendAsFunctionalUser) throws TeamRepositoryException {

        // Parsed before either branch, so a malformed url fails as TeamRepositoryException. Only
        // the direct path uses the result, as signing host and default execute host.
        HttpHost originalHost = getHost(url);
        
        // Handle case of being passed an auth client service instead of an oauth consumer service
        if (useAuthenticatingClientService) {
            if (authClientSvc == null) {
                throw new IllegalStateException("CrossServerHttpClient must be instantiated with a non-null IAuthenticatingClientService value"); //$NON-NLS-1$
            }
            
            ResponseProcessor processor = new ResponseProcessor();
            try {
                IAuthenticatingClientService.ProviderStatus status;

                if (sendAsFunctionalUser) {
                    // prepareRequest edits headers in place, so the same request object is sent.
                    prepareRequest(request);

                    status = authClientSvc.sendAsApplication(
                            getHost(request.getRequestLine().getUri()),
                            request, 
                            processor);
                } else {
                    // The 3-legged preparation may return a clone carrying the token query.
                    // Reassigning request makes that clone the one sent and the one checkResponse
                    // reports on.
                    request = prepare3LeggedRequest(request);
                    status = authClientSvc.send(
                            getHost(request.getRequestLine().getUri()),
                            request, 
                            true, 
                            processor);
                }
                // A provider that needs authentication becomes NotLoggedInException. Any other
                // status other than PROVIDER_RESPONDED becomes PermissionDeniedException.
                if (status != IAuthenticatingClientService.ProviderStatus.PROVIDER_RESPONDED) {
                    if (status == IAuthenticatingClientService.ProviderStatus.PROVIDER_REQUIRES_AUTH) {
                        throw new NotLoggedInException();
                    }
                    throw new PermissionDeniedException("Permission Denied"); //$NON-NLS-1$
                }
                // This is the detached copy made by the processor, not the provider's live
                // response.
                HttpResponse response = processor.getResponse();
                checkResponse(response, request);
                return response;
            }
            catch (IOException ex) {
                throw new TeamRepositoryException(ex);
            } catch (URISyntaxException e) {
                throw new TeamRepositoryException(e);
            }
        } else {
            prepareRequest(request);

            OAuthConsumerProperties oauthProperties = null;
            HttpHost executeHost = originalHost;
            // Explicit properties win. Otherwise they come from the friend configured for url,
            // which can be null when that friend does not use OAuth 1.
            if (requestedOauthProperties == null) {
                oauthProperties = getOauthConsumerProperties(url);
            } else {
                oauthProperties = requestedOauthProperties;
            }
            
            try {
                // The header is signed for the original host before the alias check. clone copies
                // all headers, so an aliased request still carries it.
                OAuthHelper.addAuthorizationHeader(request, originalHost, oauthProperties, TWO_LEGGED_OAUTH_ACCESS_TOKEN, false);
                // When an alias exists, the connection goes to the alias host while the Host
                // header keeps naming the original.
                HttpRequest aliasedRequest = checkForUrlAlias(originalHost, request);
                if (aliasedRequest != null) {
                    request = aliasedRequest;
                    executeHost = getHost(request.getRequestLine().getUri());
                }
                // Returns the client's live response. On failure statuses checkResponse releases
                // it before throwing; on success the caller must release it.
                final HttpResponse response = httpClient.execute(executeHost, request);
                checkResponse(response, request);
                return response;
            }
            catch (HttpHostConnectException e) {
                Throwable cause = e.getCause();
                // A refused connection becomes a localized message naming the host that was
                // actually tried, which is the alias host when one was mapped. Other connect
                // failures are wrapped unchanged.
                if (cause instanceof ConnectException) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("CrossServerHttpClient.ConnectionError"), //$NON-NLS-1$
                            executeHost.toHostString()));
                } else {
                    throw new TeamRepositoryException(e);
                }
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            } catch (URISyntaxException e) {
                throw new TeamRepositoryException(e);
            }
        }
    }
    
    // Set a default socket timeout if one hasn't already been set.
    private void setConnectionTimeout(HttpParams params) {
        // HttpConnectionParams reports 0 when no socket timeout is set. Only then is the default
        // applied. For example, a cross-server timeout of 60 seconds becomes 60000 milliseconds.
        boolean hasNoTimeout = HttpConnectionParams.getSoTimeout(params) == 0;
        if (hasNoTimeout) {
            int timeout = getSocketTimeout();
            HttpConnectionParams.setSoTimeout(params, timeout * 1000);
        }
    }
    
    /**
     * Seconds, not milliseconds. Subclasses can override it to change the default timeout.
     */
    protected int getSocketTimeout() {
        // Cross-server timeout in seconds, taken from the server description service
        return serverDescSvc.getCrossServerTimeout();
    }

    /**
     * Check if there is a mapping from publicURI address that we are trying to communicate with to Intra net address
     * @param providerHost
     * @param request
     * @return the request redirected to the alias, or null if there is no alias
     */
    protected HttpRequest checkForUrlAlias(HttpHost providerHost, HttpRequest request) throws URISyntaxException {
        // Reached only on the direct path, which needs a mapping service.
        if (hostnameMappingService == null) {
            throw new IllegalStateException("CrossServerHttpClient must be instantiated with a non-null IUrlAliasMappingService value"); //$NON-NLS-1$
        }
        
        String requestUri = request.getRequestLine().getUri();
        // The mapping service's answer counts as no alias when it equals the request URI, and then
        // the method returns null.
        String alias = hostnameMappingService.getMappedUrlAlias(requestUri);
        HttpRequest newRequest = null;
        // Send to the alias but keep the original host in the Host header.
        if (!alias.equals(requestUri)) { 
            URI originalTargetURI = new URI(requestUri);
            String originalHost = originalTargetURI.getHost();
            // getPort returns -1 when the URI has no explicit port. With port 9443 the Host header
            // becomes the host name followed by ":9443"; without a port it is the bare host name.
            int originalPort = originalTargetURI.getPort();
            
            // Parsing the alias checks its syntax, so a malformed alias throws URISyntaxException
            // before anything is cloned.
            URI aliasUri = new URI(alias);
            newRequest = clone(request, aliasUri.toString());
            
            newRequest.setHeader("Host", originalHost + (originalPort > -1 ? ":" + originalPort : "")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return newRequest;
    }
    
    /**
     * Builds a request with the same method and a new URL. Entity-enclosing requests keep the same
     * entity object. All headers and params are carried over.
     */
    private HttpRequest clone(HttpRequest request, String newUrl) {
        HttpRequest newRequest = null;
        RequestLine requestLine = request.getRequestLine();
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityRequest = new BasicHttpEntityEnclosingRequest(requestLine.getMethod(), newUrl);
            // Copy entity
            entityRequest.setEntity(((HttpEntityEnclosingRequest) request).getEntity());
            newRequest = entityRequest;
        } else {
            newRequest = new BasicHttpRequest(requestLine.getMethod(), newUrl);
        }
        
        // Copy headers
        newRequest.setHeaders(request.getAllHeaders());
        
        // Copy params
        newRequest.setParams(request.getParams());
        
        return newRequest;
    }

    
    /**
     * Finds the friend whose OAuth domain matches url. It throws TeamRepositoryException when none
     * matches and returns null when that friend is not OAUTH1. Otherwise it returns the friend's
     * consumer key and secret. Without a friends service it throws IllegalArgumentException.
     */
    @Deprecated 
    public OAuthConsumerProperties getOauthConsumerProperties(String url) throws TeamRepositoryException {
        String oauthConsumerKey = null;
        String oauthConumserSecret = null;
        if (friendsService != null) {
            IFriend friend = friendsService.getFriendMatchForOauthDomain(url);
            if (friend == null) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("CrossServerHttpClient.NoFriendConfigured"), //$NON-NLS-1$
                        url));
            }
            if (friend.getAuthType() != IFriend.AuthType.OAUTH1) {
                return null;
            }
            oauthConsumerKey = friend.getOauthConsumerKey();
            oauthConumserSecret = friend.getOauthConsumerSecret();
            return new OAuthConsumerProperties(oauthConsumerKey, oauthConumserSecret);
        }
        throw new IllegalArgumentException("There is no valid friends service configured"); //$NON-NLS-1$
    }
    
 
    /**
     * Converts a URI string to an HttpHost, rewrapping syntax errors as TeamRepositoryException.
     */
    private HttpHost getHost(String url) throws TeamRepositoryException {
        try {
            return HostUtil.uriToHost(url);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Given a URL segment, build an absolute URL using the masterServerUrl provided in the constructor.
     * 
     * Examples:
     *  masterServerUrl = https://jts.example:9443/jts
     *  urlSegment = webui/contacts
     *  returns: https://jts.example:9443/jts/webui/contacts
     *  
     * @param urlSegment
     * @return
     */
    protected String makeAbsoluteUrl(String urlSegment) {
        // Joins the two parts with exactly one slash, so a segment that already starts with '/'
        // gives a double slash.
        return String.format("%s/%s", getMasterServerUrl(), urlSegment); //$NON-NLS-1$
    }

    /**
     * Get the URL of the master server (jts).
     * @return
     * @throws IllegalStateException  If the constructor of this class was not given a URL 
     */
    protected String getMasterServerUrl() {
        // Set only by constructors that take a master server URL.
        if (masterServerUrl==null) {
            throw new IllegalStateException("The makeAbsoluteUrl method cannot be used because the masterServerUrl " +
            		"was not set in the constructor of this class."); //$NON-NLS-1$
        }
        return masterServerUrl;
    }

    /**
     * Picks the path by configuration. Without an auth service it takes the direct friends-based
     * OAuth 1 path; with one it sends as the application.
     */
    public <T> T send(HttpRequest request, Class<T> expectedReturnType) throws TeamRepositoryException {
        if (authClientSvc == null) {
            HttpResponse response = send(request, request.getRequestLine().getUri());
            try {
                return deserialize(response, expectedReturnType);
            } finally {
                HttpResponseUtil.finalize(response);
            }
        } else {
            return sendAsApplication(request, expectedReturnType);
        }
    }

    /**
     * Uses the service passed in, not the instance field, and sends for the logged-in user.
     */
    @Deprecated 
    public <T> T send(HttpRequest request, Class<T> expectedReturnType, IAuthenticatingClientService acs) throws TeamRepositoryException {
         HttpResponse response = send(request, acs);
         try {
             return deserialize(response, expectedReturnType);
         } finally {
             HttpResponseUtil.finalize(response);
         }
     }

    /**
     * Direct path. url selects the friend and the execute host, so the request goes to url's host,
     * or to an alias of the request URI, even if the request's own URI names another host.
     */
    @Deprecated 
    public HttpResponse send(HttpRequest request, String url) throws TeamRepositoryException {
        return send(request, url, null);
    }
    
    
    /**
     * Logged-in-user send through an older consumer service. It applies the same token-query
     * rewrite and status mapping as the auth-service path.
     */
    @Deprecated 
    public HttpResponse send(HttpRequest request, IOAuthConsumerService consumerSvc) throws TeamRepositoryException {
        
        ResponseProcessorOld processor = new ResponseProcessorOld();
        try {
            request = prepare3LeggedRequest(request);
            IOAuthConsumerService.ProviderStatus status = consumerSvc.send(
                    getHost(request.getRequestLine().getUri()),
                    request, 
                    true, 
                    processor);
            if (status != IOAuthConsumerService.ProviderStatus.PROVIDER_RESPONDED) {
                if (status == IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH) {
                    throw new NotLoggedInException();
                }
                throw new PermissionDeniedException("Permission Denied"); //$NON-NLS-1$
            }
            HttpResponse response = processor.getResponse();
            checkResponse(response, request);
            return response;
        }
        catch (IOException ex) {
            throw new TeamRepositoryException(ex);
        } catch (URISyntaxException ex) {
            throw new TeamRepositoryException(ex);
        }
    }

    
    /**
     * Same as the IOAuthConsumerService overload, but through the given authenticating service.
     */
    @Deprecated 
    public HttpResponse send(HttpRequest request, IAuthenticatingClientService consumerSvc) throws TeamRepositoryException {
        
        ResponseProcessor processor = new ResponseProcessor();
        try {
            request = prepare3LeggedRequest(request);
            IAuthenticatingClientService.ProviderStatus status = consumerSvc.send(
                    getHost(request.getRequestLine().getUri()),
                    request, 
                    true, 
                    processor);
            if (status != IAuthenticatingClientService.ProviderStatus.PROVIDER_RESPONDED) {
                if (status == IAuthenticatingClientService.ProviderStatus.PROVIDER_REQUIRES_AUTH) {
                    throw new NotLoggedInException();
                }
                throw new PermissionDeniedException("Permission Denied"); //$NON-NLS-1$
            }
            HttpResponse response = processor.getResponse();
            checkResponse(response, request);
            return response;
        }
        catch (IOException ex) {
            throw new TeamRepositoryException(ex);
        } catch (URISyntaxException ex) {
            throw new TeamRepositoryException(ex);
        }
    }

    /**
     * Headers are added before the token query. clone copies headers, so the returned request
     * carries both.
     */
    private HttpRequest prepare3LeggedRequest(HttpRequest request) throws URISyntaxException {
        prepareRequest(request);
        return addOauthTokenInfoToRequest(request);
    }

    
    private HttpRequest addOauthTokenInfoToRequest(HttpRequest request) throws URISyntaxException {
        // OAuthHelper extracts authorized request-token parameters from the incoming query. When
        // it finds none, the request is returned unchanged.
        String queryString = TeamServiceContext.getCurrent().getServletUriQueryString();
        String oauthQuery = OAuthHelper.getAuthorizedRequestTokenQueryString(queryString);
        if (oauthQuery != null) {
            URI requestUri = new URI(request.getRequestLine().getUri());
            // are there already query parameters?
            String newUri = request.getRequestLine().getUri();
            // A URI that already has "?a=1" gets "&" plus the token parameters; a URI with no
            // query gets "?" plus them.
            String pattern = "%s&%s"; //$NON-NLS-1$
            if (requestUri.getQuery() == null) {
                // no query parameters yet so we will add the ? character.
                pattern = "%s?%s"; //$NON-NLS-1$
            }
            // Add the oauth query parameters to the request uri
            newUri = String.format(pattern, newUri, oauthQuery);
            // Create a clone of the request with the oauth query parameters.
            request = clone(request, newUri);
        }
        // The clone with the added query is returned, not applied to the caller's request;
        // prepare3LeggedRequest hands it on, and callers send the returned request.
        return request;
    }

    private void prepareRequest(HttpRequest request) {

        // Reads the incoming servlet request from the current service context; it is null outside
        // a servlet request.
        HttpServletRequest originalRequest = TeamServiceContext.getCurrent().getHttpServletRequest();
        if (originalRequest != null) {
            String value = originalRequest.getHeader("Accept-Language"); //$NON-NLS-1$
            if (value != null) {
                // remove CR and LF characters
                request.setHeader("Accept-Language", value.replaceAll("[\\n\\r]", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$                
            }
        } else {
            // No incoming servlet request: mark this request as proxied.
            request.addHeader("X-com-ibm-team-proxied", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // A caller-set Accept header is kept. Otherwise the overridable default is used, and a
        // null default leaves Accept unset.
        if (request.getFirstHeader("Accept") == null) { //$NON-NLS-1$
            HttpUtil.MediaType acceptedType = getDefaultAcceptContentType();
            if (acceptedType != null) {
                request.setHeader("Accept", acceptedType.toString()); //$NON-NLS-1$
            }
        }
            
        // Add configuration versions specification to the headers.
        List<ComponentConfiguration> configs = ComponentConfigurationRegistry.INSTANCE.getComponentConfigurations();
        String configVersionHeader = null;
        // An empty registry, or a formatted value that is null or empty, falls back to "LATEST".
        // addHeader appends, so each preparation of the same request adds one more copy.
        if (configs.size() > 0) {
            configVersionHeader = ComponentConfigurationRegistry.formatConfigurationsForHttpHeader(configs);
        }
        if (configVersionHeader == null || configVersionHeader.length() == 0) {
            configVersionHeader = "LATEST"; //$NON-NLS-1$
        }
        request.addHeader("X-com-ibm-team-configuration-versions", configVersionHeader); //$NON-NLS-1$
        
        // The timeout goes on the request's own params, keeping any timeout the caller set.
        setConnectionTimeout(request.getParams());
    }
    
    /**
     * JSON unless a subclass overrides it.
     */
    protected HttpUtil.MediaType getDefaultAcceptContentType() {
        return HttpUtil.MediaType.JSON;
    }
    
    /**
     * Always takes the direct path as the functional user; the auth service is not used even when
     * set.
     */
    @Deprecated 
    protected HttpResponse send(HttpRequest request, String url, OAuthConsumerProperties oauthProperties) throws TeamRepositoryException {
        return doCommunicate(request,
                url,
                oauthProperties, 
                false, true);
    }


    /**
     * With no auth service it uses the request URI for both friend lookup and target; otherwise it
     * sends as the application.
     */
    public HttpResponse send(HttpRequest request) throws TeamRepositoryException {
        if (authClientSvc == null) {
            return send(request, request.getRequestLine().getUri());
        } else {
            return sendAsApplication(request);
        }
    }
    
    /**
     * Direct path with caller-supplied consumer properties, so no friend lookup happens.
     */
    @Deprecated 
    public HttpResponse send(HttpRequest request, OAuthConsumerProperties props) throws TeamRepositoryException {
        return send(request, request.getRequestLine().getUri(), props);
    }

    /**
     * Accepts 200, 201 and 304. Any other status releases the response and throws the exception
     * built from it. The finally block also runs when the builder throws instead of returning.
     */
    protected void checkResponse(HttpResponse response, HttpRequest request) throws TeamRepositoryException {
        int rc = response.getStatusLine().getStatusCode();

        if (rc == HttpStatus.SC_OK) {
            return;
        }
        if (rc == HttpStatus.SC_CREATED) {
            return;
        }
        if (rc == HttpStatus.SC_NOT_MODIFIED) {
            return;
        }

        try {
            throw createExceptionFromResponse(response, request);
        }
        finally {
            HttpResponseUtil.finalize(response);
        }
    }
    
    /**
     * Tries each comma-separated entry after dropping MIME parameters, and the first one MediaType
     * recognizes wins. For example "application/json;charset=UTF-8" is looked up as
     * "application/json". It returns null when there is no Content-Type or no entry is recognized.
     */
    private HttpUtil.MediaType negotiateContentType(HttpResponse response) {
        HttpUtil.MediaType mediaType = null;
        Header contentTypeHeader = response.getFirstHeader("Content-Type"); //$NON-NLS-1$
        if (contentTypeHeader != null) {
            String[] types = contentTypeHeader.getValue().split(","); // parse comma separated entries //$NON-NLS-1$
            for (String type: types) {
                HttpUtil.MediaType mt = HttpUtil.MediaType.fromString(type.split(";")[0]); // Ignore MIME parameters //$NON-NLS-1$
                if (mt != null) {
                   mediaType = mt;
                   break;
                }
            }
        }
        return mediaType;
    }

    
    /**
     * First tries to rebuild a server-side exception from a deserializable body. Then it maps 409,
     * 401, and 412 with a whitelist header. Everything else becomes RestCommunicationException
     * with the reason phrase. Some cases throw rather than return, and checkResponse throws either
     * way.
     */
    private TeamRepositoryException createExceptionFromResponse(HttpResponse response, HttpRequest request ) throws TeamRepositoryException {
        String message = null;
        try {
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                HttpUtil.MediaType mt = negotiateContentType(response);
                if (IDeserializer2.FACTORY.isSupportedMediaType(mt)) {
                    IDeserializer2 deserializer = IDeserializer2.FACTORY.newInstance(mt, null);
                    // Exception classes named in the body are resolved with this class's class
                    // loader.
                    Throwable throwable = deserializer.deserializeException(new InputStreamReader(responseEntity.getContent()), CrossServerHttpClient.class.getClassLoader(), null);
                    
                    // Rebuild the exception with a message that includes the status code
                    throwable = createThrowableWithMessage(
                            NLS.bind(Messages.getClientString("CrossServerHttpClient.JtsCommunicationError"),  //$NON-NLS-1$
                                       response.getStatusLine().getStatusCode(),
                                       throwable.getMessage()),
                                       throwable);
                    
                    // Repository exceptions come back as they are, registry exceptions are
                    // wrapped, and runtime exceptions are thrown. Any other type falls through to
                    // the status-code checks.
                    if (throwable instanceof TeamRepositoryException) {
                        return (TeamRepositoryException) throwable;
                    }
                    if (throwable instanceof TeamServiceRegistryException) {
                        return new TeamRepositoryException((Throwable) throwable);
                    }
                    if (throwable instanceof RuntimeException) {
                        throw ((RuntimeException) throwable);
                    }
                    
                }
            }
        } catch (IOException e) {
            // fall through to the status code handling
        } catch (SerializeException e) {
            // fall through to the status code handling
        }
        
        int rc = response.getStatusLine().getStatusCode();
        // Conflict becomes UnsynchronizedDataException. A missing reason phrase is replaced by an
        // empty string before binding the message.
        if (rc == HttpStatus.SC_CONFLICT) {
            String reasonPhrase = response.getStatusLine().getReasonPhrase();
            if (reasonPhrase == null) {
                reasonPhrase=""; //$NON-NLS-1$
            }
            String errorMessage = NLS.bind(Messages.getServerString("CrossServerHttpClient.StaleData"), reasonPhrase); //$NON-NLS-1$
            return new UnsynchronizedDataException(errorMessage);
        }
        
        // USER NOT LOGGED INTO HOST.
        if (rc == HttpStatus.SC_UNAUTHORIZED) {
            // The message includes the request URI, the reason phrase and the response body text.
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("CrossServerHttpClient.UnAuthorizedError"),  //$NON-NLS-1$
                                       request.getRequestLine().getUri().toString(),
                                       response.getStatusLine().getReasonPhrase(), getResponseBody(response)));
        }
        
        // NOT WHITELISTED ON HOST.
        if (rc == 412) { // Precondition Failed
            // The message is carried in a header named after NotOnWhitelistException.
            Header msgHeader = response.getFirstHeader(NotOnWhitelistException.class.getName());
            if (msgHeader != null) {
                String errorMessage = msgHeader.getValue();
                try {
                    // The header value is URL-decoded as UTF-8. If decoding is unsupported, the
                    // raw value is used.
                    errorMessage = URLDecoder.decode(errorMessage, HttpUtil.CharsetEncoding.UTF8.toString());
                } catch (UnsupportedEncodingException e) {
                    /*
                     * ignore - we will use the encoded error message.
                     */
                }
                throw new TeamRepositoryException(new NotOnWhitelistException(errorMessage));
            }
        }

        // message is never assigned above, so the reason phrase is used.
        return new RestCommunicationException(response, message != null ? message : response.getStatusLine().getReasonPhrase());
    }
    
    /**
     * Creates a new exception of the same type as the given one, carrying the given message.
     * 
     * @param message contains the new exception message
     * @param throwable holds the original exception information
     * @return A new exception of the same type as the original with the given message and the original
     * stack trace. If the original exception does not have an accessible constructor that accepts a string
     * then the original throwable is returned.
     */
    private Throwable createThrowableWithMessage(String message, Throwable throwable) {
        // getConstructor finds only public constructors taking one String. Any reflective failure
        // leaves the original throwable as the result. On success, only the stack trace is copied
        // from the original.
        Throwable newThrowable = throwable;
        
        // Find constructor that will accept the new message
        Constructor c = null;
        try {
            c = throwable.getClass().getConstructor(new Class[] { String.class });
            // Construct the new exception
            newThrowable = (Throwable) c.newInstance(message);
            
            // Fix up the exception's stack trace
            newThrowable.setStackTrace(throwable.getStackTrace());
            
        } catch (NoSuchMethodException e) {
            // Leave c as null to indicate that we couldn't find a matching constructor
            c = null;
        } catch (InstantiationException e) {
            // Leave c as null to indicate that we couldn't find a matching constructor
            c = null;
        } catch (IllegalAccessException e) {
            // Leave c as null to indicate that we couldn't find a matching constructor
            c = null;
        } catch (IllegalArgumentException e) {
            // Leave c as null to indicate that we couldn't find a matching constructor
            c = null;
        } catch (InvocationTargetException e) {
            // Leave c as null to indicate that we couldn't find a matching constructor
            c = null;
        }
        return newThrowable;
    }
    
    
    /**
     * A null or non-XML content type selects JSON. A demarshalling or I/O failure becomes
     * TeamRepositoryException.
     */
    private <T> T deserialize(HttpResponse response, Class<T> expectedType) throws TeamRepositoryException {
        try {
            // Pick the marshaller from the response's content type: XML is 0, JSON (default) is 1
            HttpUtil.MediaType type = negotiateContentType(response);
            int marshallType = 1;
            
            if (type == HttpUtil.MediaType.XML) {
                marshallType = 0;
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            Object obj = WebServicesMarshaller.INSTANCE.demarshalInputStreamToReturnValue(response.getEntity().getContent(), Charset.forName("UTF-8"), expectedType, marshallType);
            // An object that is not of the expected type throws ClassCastException; a null result
            // is returned as null.
            return expectedType.cast(obj);
        } catch (MarshallingException e) {
            throw new TeamRepositoryException(e);
        } catch (IOException ex) {
            throw new TeamRepositoryException(ex);
        } 
    }

    
    /**
     * Returns null when there is no entity and the trimmed UTF-8 text otherwise. A read failure
     * yields a text naming the exception instead of throwing, so building the 401 message cannot
     * fail on the body.
     */
    private String getResponseBody(HttpResponse res) { 
        String body = null; 
        if (res.getEntity() != null) { 
        try { 
            body = EntityUtils.toString(res.getEntity(), "UTF-8").trim(); //$NON-NLS-1$
        } catch (Exception e) { 
            body = "Client-side exception: " + e.getLocalizedMessage(); //$NON-NLS-1$ 
        } 
        } 
        return body; 
    } 
}
