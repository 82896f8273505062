/*
 * Sends outbound HTTP requests for the current service call and picks how each request
 * authenticates with its target. Every public send method builds an Operation. Its constructor
 * works out the target URI, reads the caller's identity from either a prepared background user
 * state or the incoming servlet request, and classifies the target as local, friend, whitelisted
 * or other. From that it chooses implicit-key OAuth1, friend OAuth1, a bearer token, or no OAuth1
 * consumer. Operation.send then filters cookies, applies URL aliases, executes the request on one
 * lazily built shared HTTP client and maps the outcome to a ProviderStatus, writing a 401
 * challenge into the incoming servlet response when asked to. OAuth1 signing happens in a client
 * request interceptor that finds the Operation stored in the request's params.
 */
package com.ibm.team.repository.service.internal.oauth.shared;

import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorUtil;
import com.ibm.team.integration.auth.sdk.BearerTokenProviderFactory;
import com.ibm.team.integration.auth.sdk.IBearerTokenProvider;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.util.IProxyWhitelist;
import com.ibm.team.jfs.app.util.oauth.ICookieFilter;
import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.IServletConfigurationService;
import com.ibm.team.repository.service.internal.IUrlAliasMappingService;
import com.ibm.team.repository.service.internal.OAuth1TeamServiceContextUserState;
import com.ibm.team.repository.service.internal.OIDCTeamServiceContextUserState;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Handle client authentication.
 */
@ServiceName("Authenticating Client Service")
@ServiceDescription("Handle client authentication.<br/> This class extends AbstractService.<br/>This class implements IAuthenticatingClientService and IInternalAuthenticatingClientService.<br/>")
@ServiceMotivation("Required for invoking OAuth enabled requests.")
@Visibility("private")
public class AuthenticatingClientService extends AbstractService implements IAuthenticatingClientService, IInternalAuthenticatingClientService {
    /**
     * REGULAR_OUTBOUND acts for the current user and forwards their cookies and tokens.
     * FUNCTIONAL_OUTBOUND acts as the application: no cookies are forwarded, local targets use the
     * implicit user "ADMIN", OAuth1 friends get the two-legged token, and OIDC targets get a
     * provider created without a user.
     */
    public static enum OutgoingRequestType {
        REGULAR_OUTBOUND,
        FUNCTIONAL_OUTBOUND
    }
    /**
     * Response header whose value "authrequired" on a 200 or 302 makes isNotAuthorized report an
     * auth failure; its presence also stops the redirect strategy from following a redirect.
     */
    private static final String RESPONSE_HEADER_AUTH_REQUIRED = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$
    private static final String AUTH_REQUIRED_KEY = "authrequired"; //$NON-NLS-1$
    /**
     * Carries the OAuth authorization URL. A 401 carrying it counts as not authorized, and
     * updateResponse copies it into the incoming response.
     */
    private static final String X_OAUTH_AUTHORIZATION_URL = "X-jazz-web-oauth-url"; //$NON-NLS-1$
    /**
     * Header read from the incoming request and handed to requestAuthenticationURL when
     * updateResponse has to build the authorization URL itself.
     */
    private static final String OAUTH_CHAINED_CALLBACK = "X-jazz-proxy-chained-callback"; //$NON-NLS-1$
    /**
     * WWW-Authenticate prefix that marks a challenge raised further downstream; updateResponse
     * writes it so the next caller up the chain sees the same marker.
     */
    private static final String DOWNSTREAM_CHALLENGE = "DownstreamAuth"; //$NON-NLS-1$
    /**
     * Token used for FUNCTIONAL_OUTBOUND calls to OAuth1 friends, where no user has authorized
     * access.
     */
    private static final OAuthAccessToken TWO_LEGGED_OAUTH_ACCESS_TOKEN = new OAuthAccessToken("", ""); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Key under which send stores the Operation in the request params, so the client's request
     * interceptor can find it and call signRequest.
     */
    private static final String OPERATION = "AuthenticatingClientService$Operation"; //$NON-NLS-1$
    /**
     * Only the presence of this request header matters; it makes send reset the cookie filter's
     * cache before filtering.
     */
    private static final String X_JAZZ_CACHE_RESET = "X-jazz-cache-reset"; //$NON-NLS-1$
    /**
     * Read once when the shared client is built; if it is absent, the connection manager keeps its
     * default per-route limit.
     */
    private static final String CONFIG_PROP_MAX_CONNECTIONS_PER_ROUTE = "maxOutgoingConnectionsPerRoute"; //$NON-NLS-1$
    private static final String CONFIG_PROP_MAX_TOTAL_CONNECTIONS = "maxOutgoingTotalConnections"; //$NON-NLS-1$
    private static final String DISABLE_HOST_NORMALIZATION_PROP = "com.ibm.team.repository.AuthenticatingClientService.disableOutgoingHostNormalization"; //$NON-NLS-1$
    /**
     * The locks are static while the fields they guard are per instance, so every instance of this
     * service serialises client and factory creation on the same monitors.
     */
    private static final Object HTTP_CLIENT_LOCK = new Object();
    private static final Object BEARER_TOKEN_PROVIDER_FACTORY_LOCK = new Object();
    private static final Log logger = LogFactory.getLog(AuthenticatingClientService.class);

    /**
     * Volatile, so the unlocked first read in setHttpClient and the reads in send see a client
     * that was fully configured before it was published.
     */
    private volatile HttpClient httpClient = null;
    /**
     * Volatile for the same double-checked lazy creation as httpClient; it stays null until a
     * servlet context exists.
     */
    private volatile BearerTokenProviderFactory bearerTokenProviderFactory = null;

    @Override
    protected void activate() {
        super.activate();
    }

    @Override
    protected void deactivate() {
        super.deactivate();
        // Shuts down the shared client's connections. A later Operation builds a fresh client
        // through setHttpClient.
        destroyHttpClient();
    }

    private IServletConfigurationService getServletConfigurationService() {
        return getService(IServletConfigurationService.class);
    }
    
    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }

    private IUrlAliasMappingService getUrlAliasMappingService() {
        return getService(IUrlAliasMappingService.class);
    }
    
    @Override
    @Deprecated
    public boolean hasAccessToken(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException {
        // Builds a full Operation, so it can throw for an unknown target, and reports whether
        // construction left a non-null access token.
        return new Operation(host, request, OutgoingRequestType.REGULAR_OUTBOUND).hasAccessToken();
    }

    @Override
    @Deprecated
    public boolean hasAuthorizedRequestToken(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException {
        // Always false, whatever the host or request.
        return false;
    }

    @Override
    public ProviderStatus send(HttpHost host, HttpRequest request, boolean handleAuthResponse, IResponseProcessor responseProcessor) throws IOException, TeamRepositoryException {
        // Only the header's presence is checked; its value is ignored.
        final boolean resetCache = request.getFirstHeader(X_JAZZ_CACHE_RESET) != null;
        // doNotCloseResponse is false, so the response entity is consumed after the processor runs
        // and the processor must not keep the response.
        return new Operation(host, request, OutgoingRequestType.REGULAR_OUTBOUND).send(handleAuthResponse, responseProcessor, false, resetCache);
    }
    
    @Override
    public ProviderStatus sendAsApplication(HttpHost host, HttpRequest request, IResponseProcessor responseProcessor) throws IOException, TeamRepositoryException {
        final boolean resetCache = request.getFirstHeader(X_JAZZ_CACHE_RESET) != null;
        // Functional calls never write a challenge into the incoming response; auth failures come
        // back only as PROVIDER_DENIED_AUTH.
        return new Operation(host, request, OutgoingRequestType.FUNCTIONAL_OUTBOUND).send(false, responseProcessor, false, resetCache);
    }

    @Override
    public ProviderStatus sendInContext(HttpRequest request, IResponseProcessor responseProcessor, String context) throws IOException, TeamRepositoryException {
        // A null host forces the request to be an HttpUriRequest with an absolute URI. The context
        // string becomes requestContext for the stored-token lookups, and auth responses are
        // handled.
        return new Operation(null, request, OutgoingRequestType.REGULAR_OUTBOUND, context).send(true, responseProcessor, false, false);
    }

    /**
     * Responsibility lies with the caller to close the response entity (for instance by calling EntityUtils.consume)
     */
    @Override
    public IClientResponse sendWithResponse(HttpHost host, HttpRequest request, boolean handleAuthResponse) throws IOException, TeamRepositoryException {
        // A one-slot array lets the anonymous processor hand the response back out of send.
        final HttpResponse[] internalResponse = new HttpResponse[1];
        final IResponseProcessor processor = new IResponseProcessor() {
            @Override
            public void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
                internalResponse[0] = response;
            }
        };

        final boolean resetCache = request.getFirstHeader(X_JAZZ_CACHE_RESET) != null;
        // doNotCloseResponse is true, so send leaves the entity open only when the processor
        // actually received the response.
        final ProviderStatus status = new Operation(host, request, OutgoingRequestType.REGULAR_OUTBOUND).send(handleAuthResponse, processor, true, resetCache);

        return new IClientResponse() {
            // Captured after send returns. It stays null when the processor never ran, for example
            // on a downstream challenge or an auth failure, and in those cases send has already
            // consumed the entity.
            private final HttpResponse httpResponse = internalResponse[0];

            @Override
            public HttpResponse getResponse() {
                return httpResponse;
            }

            @Override
            public ProviderStatus getProviderStatus() {
                return status;
            }

            @Override
            public void close() throws IOException {
                // Consuming the entity returns the pooled connection to the shared client; callers
                // must call close once they have read the response.
                if (httpResponse != null) {
                    EntityUtils.consume(httpResponse.getEntity());
                }
            }
        };
    }
    
    /**
     * Responsibility lies with the caller to close the response entity (for instance by calling EntityUtils.consume)
     * {@inheritDoc}
     */    
    @Override
    public IClientResponse sendAsApplicationWithResponse(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException {
        final HttpResponse[] internalResponse = new HttpResponse[1];
        final IResponseProcessor processor = new IResponseProcessor() {
            @Override
            public void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
                internalResponse[0] = response;
            }
        };

        final boolean resetCache = request.getFirstHeader(X_JAZZ_CACHE_RESET) != null;
        // Same as sendWithResponse except that it is functional and never handles auth responses.
        final ProviderStatus status = new Operation(host, request, OutgoingRequestType.FUNCTIONAL_OUTBOUND).send(false, processor, true, resetCache);

        return new IClientResponse() {
            private final HttpResponse httpResponse = internalResponse[0];

            @Override
            public HttpResponse getResponse() {
                return httpResponse;
            }

            @Override
            public ProviderStatus getProviderStatus() {
                return status;
            }

            @Override
            public void close() throws IOException {
                if (httpResponse != null) {
                    EntityUtils.consume(httpResponse.getEntity());
                }
            }
        };
    }

    /**
     * One outbound call. The constructor fixes every field except accessToken, which its branches
     * may replace, and the cookies enumeration is drained by the first send.
     */
    public class Operation {
        private final HttpHost targetHost;
        private final HttpRequest targetRequest;
        private final String targetUri;
        private final String sourceUriContext;
        private final String proxyOauthChainedCallBackHeader;
        private final HttpServletResponse incomingResponse;
        private final HttpServletRequest incomingRequest;
        /**
         * An Enumeration that send reads to the end, so a second send on the same Operation would
         * forward no cookies.
         */
        private final Enumeration<String> cookies;
        private final IBearerTokenProvider bearerTokenProvider;
        private final String userId;
        /**
         * Not final: it starts from the caller's token and is then replaced by the implicit token,
         * a stored friend token or the two-legged token, depending on the target.
         */
        private OAuthAccessToken accessToken;
        private final OAuthConsumerProperties oauthConsumerProperties;
        private final IFriend friend;
        private final boolean whitelisted;
        private final boolean contactTargetWithOIDC;
        private final boolean localTarget;
        private final String requestContext;

        public Operation(HttpHost host, HttpRequest request, OutgoingRequestType outgoingRequestType) throws TeamRepositoryException, IOException {
            this(host, request, outgoingRequestType , null);
        }

        /**
         * The request must be non-null. The host may be null only for an HttpUriRequest with an
         * absolute URI, whose scheme, host and port then make up the target host, with port -1
         * when none is given.
         */
        public Operation(HttpHost host, HttpRequest request, OutgoingRequestType outgoingRequestType, String requestContext) throws TeamRepositoryException, IOException {
        	this.requestContext = requestContext;
            if (request == null) {
                throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
            }
            if (host == null) {
                if (!(request instanceof HttpUriRequest)) {
                    throw new IllegalArgumentException("host must not be null if not providing an HttpUriRequest"); //$NON-NLS-1$
                }
                HttpUriRequest uriRequest = (HttpUriRequest) request;
                URI targetURI = uriRequest.getURI();
                if (!targetURI.isAbsolute()) {
                    throw new IllegalArgumentException("host was null and the provided HttpUriRequest did not have an absolute URI"); //$NON-NLS-1$
                }
                this.targetHost = new HttpHost(targetURI.getHost(), targetURI.getPort(), targetURI.getScheme());
            } else {
                this.targetHost = host;
            }
            this.targetRequest = request;
            // Normalization is on only when the property holds something other than "true"
            // (case-insensitive). Unset defaults to "true", which leaves it off, and "false" turns
            // it on.
            boolean normalizeHost = !Boolean.parseBoolean(System.getProperty(DISABLE_HOST_NORMALIZATION_PROP, Boolean.TRUE.toString()));
            try {
                // The absolute target URI is built from the host and the request-line URI. It is
                // used for friend, whitelist and locality matching and as the signing and bearer
                // audience.
                this.targetUri = HostUtil.hostToUri(this.targetHost, request.getRequestLine().getUri(), normalizeHost).toString();
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }

            debug("Attempting to make outbound call to %s of type %s", this.targetUri, outgoingRequestType);
            TeamServiceContext context = TeamServiceContext.getCurrent();
            // Ensures the shared client exists before send uses it.
            setHttpClient();
            final boolean appIsOIDCEnabled = AppModeUtil.isOidcEnabled();

            if (appIsOIDCEnabled) {
                debug("Application making outbound call is in OIDC mode");
            } else {
                debug("Application making outbound call is not in OIDC mode");
            }

            IJsaPrincipal jsaPrincipal  = null;
            // A user state means the thread was prepared for background work. There is then no
            // servlet response, so send cannot write auth challenges.
            TeamServiceContext.ITeamServiceContextUserState userState = context.getUserState();
            if( userState != null ) {
                debug("Outbound call is to be made in a background thread");
                
                this.incomingResponse = null;
                this.incomingRequest = null;
                this.proxyOauthChainedCallBackHeader = null;
                
                // Any user state that is not the OIDC kind is cast to the OAuth1 kind.
                if( userState instanceof OIDCTeamServiceContextUserState ){
                    final OIDCTeamServiceContextUserState oidcUserState = (OIDCTeamServiceContextUserState) userState;
                    
                    jsaPrincipal = oidcUserState.getJsaPrincipal();
                    this.userId = oidcUserState.getUserId();
                    this.cookies = outgoingRequestType.equals(OutgoingRequestType.FUNCTIONAL_OUTBOUND) ? null : oidcUserState.getCookies();
                    this.sourceUriContext = oidcUserState.getSourceUriContext();

                    // The OIDC background state supplies a principal instead of an OAuth1 access
                    // token.
                    this.accessToken = null;
                    
                } else {
                    final OAuth1TeamServiceContextUserState oauth1UserState = (OAuth1TeamServiceContextUserState) userState;
                    
                    this.userId = oauth1UserState.getUserId();
                    this.cookies = outgoingRequestType.equals(OutgoingRequestType.FUNCTIONAL_OUTBOUND) ? null : oauth1UserState.getCookies();
                    this.sourceUriContext = oauth1UserState.getSourceUriContext();

                    this.accessToken = oauth1UserState.getAccessToken();
                }
            } else {
                // Foreground path. A missing servlet request is accepted only for functional
                // calls, which carry no user identity from the request.
                this.incomingRequest = context.getHttpServletRequest();
                if (this.incomingRequest == null && outgoingRequestType == OutgoingRequestType.REGULAR_OUTBOUND) {
                    throw new TeamRepositoryException("The client of the IACS is attempting to make an outbound call from a background thread as a regular non-functional user without preparing for a background thread");
                }

                this.sourceUriContext = TeamServiceContext.sourceUriContext(this.incomingRequest);
                this.incomingResponse = context.getHttpServletResponse();
                this.userId = context.getUserid();

                // The caller's OAuth1 access token, cookies and chained-callback header all come
                // from the incoming request, and each is null when there is no request.
                this.accessToken = (this.incomingRequest == null) ? null : OAuthHelper.getAccessTokenFromRequest(this.incomingRequest);
                this.cookies = this.incomingRequest == null || outgoingRequestType.equals(OutgoingRequestType.FUNCTIONAL_OUTBOUND) ? null
                        : this.incomingRequest.getHeaders("Cookie");
                this.proxyOauthChainedCallBackHeader = (this.incomingRequest == null) ? null : incomingRequest.getHeader(OAUTH_CHAINED_CALLBACK);

                // regular calls of an OIDC enabled app take over the caller's principal if it authenticated with OAuth2
                if( appIsOIDCEnabled && outgoingRequestType == OutgoingRequestType.REGULAR_OUTBOUND) {
                    
                    // Here incomingRequest is non-null, because a regular call without a request
                    // was rejected above.
                    if( this.incomingRequest.getUserPrincipal() instanceof IJsaPrincipal ){
                        debug("The caller of the current service authenticated with OAuth2");

                        jsaPrincipal = (IJsaPrincipal) this.incomingRequest.getUserPrincipal();
                    } else {
                        debug("The caller of the current service authenticated with OAuth1");
                        jsaPrincipal = null;
                    }
                }
            }

            debug("The outbound call is made from a service authenticated for %s", userId);

            if (this.cookies != null && logger.isDebugEnabled()) {
                debug("The service authenticated for %s has incoming cookies", userId);
            }

            // Must follow the assignment of sourceUriContext, because isLocalTarget compares the
            // target against it as well as against the public URI root.
            this.localTarget = isLocalTarget();

            if( this.localTarget ) {
                debug("The outbound non-functional call is made to a local target which means we use the implicit key service");

                this.contactTargetWithOIDC = false;
                this.friend = null;
                this.whitelisted = false;
                this.bearerTokenProvider = null;
                
                String outboundImplicitUser;
                // Functional calls to a local target act as the implicit user "ADMIN"; regular
                // calls act as the current user.
                if (outgoingRequestType.equals(OutgoingRequestType.FUNCTIONAL_OUTBOUND)) {
                    outboundImplicitUser = "ADMIN";
                } else {
                    outboundImplicitUser = this.userId;
                }

                try {
                    IOAuthImplicitKeyService.KeyAndSecret implicitKs = getOAuthImplicitKeyService().getKeyAndSecret(
                            "LocalOauthProvider", outboundImplicitUser);
                    debug("The implicit key is %s", implicitKs.key);
                    
                    // The implicit key service supplies both the consumer key and secret and the
                    // access token, so the local target is always contacted with OAuth1, whatever
                    // the app mode.
                    this.oauthConsumerProperties = new OAuthConsumerProperties(implicitKs.key, implicitKs.secret);

                    String token = getOAuthImplicitKeyService().getAccessToken(this.oauthConsumerProperties.consumerKey, outboundImplicitUser);
                    debug("The implicit request token has been retrieved");

                    // The implicit token is paired with the consumer secret as its token secret.
                    this.accessToken = new OAuthAccessToken(token, this.oauthConsumerProperties.consumerSecret);
                    debug("The implicit access token has been created");
                } catch (OAuthException e) {
                    throw new TeamRepositoryException(e);
                }
            } else {
                debug("The outbound call is made to a non-local target");

                // The friend is matched by the OAuth domain of the full target URI; a null result
                // means the target belongs to no friend.
                this.friend = getFriendsService().getFriendMatchForOauthDomain(this.targetUri);

                if( this.friend != null) {
                    // For friends, the friend's configured auth type alone decides OAuth2 versus
                    // OAuth1, independent of the app's own OIDC mode.
                    this.contactTargetWithOIDC = friend.getAuthType().equals(IFriend.AuthType.OAUTH2);
                    this.whitelisted = false;

                    if( this.contactTargetWithOIDC ) {
                        debug("The target of the outbound call is a friend running in OIDC mode");
                    } else {
                        debug("The target of the outbound call is a friend running in legacy (OAuth1) mode");
                    }
                } else {
                    debug("The target of the outbound call is not a friend");

                    // A target that is not a friend uses OAuth1 handling if it is whitelisted;
                    // otherwise it follows the app's OIDC mode.
                    this.whitelisted = isWhitelisted(this.targetUri);
                    if( this.whitelisted ) {
                        debug("The target of the outbound call is in the proxy whitelist");
                        this.contactTargetWithOIDC = false;
                    } else {
                        this.contactTargetWithOIDC = appIsOIDCEnabled ;
                    }
                }

                if( this.contactTargetWithOIDC ) {
                    debug("The outbound call is contacting the target %s with the OAuth2/OIDC protocol", this.targetUri);

                    this.oauthConsumerProperties = null;
                    final ServletContext servletContext = TeamServiceContext.getServletContext();
    
                    if (servletContext == null) {
                        // Both checks fail fast during startup, before the servlet context exists,
                        // instead of sending an unauthenticated request.
                        throw new TeamRepositoryException("Outgoing requests are not allowed at this time, because servlet initialization has not yet completed");
                    }
    
                    BearerTokenProviderFactory btpf = getBearerTokenProviderFactory();
                    if (btpf == null) {
                        throw new TeamRepositoryException("Cannot create a BearerTokenProviderFactory at this time, because servlet initialization has not yet occurred");
                    }
    
                    final Map<String, String> baseparameters = getServletConfigurationService().getOidcBaseParameters();
                    // The attribute is overwritten with the current base parameters on every OIDC
                    // Operation.
                    servletContext.setAttribute("client_parameters", baseparameters);
                    if (logger.isDebugEnabled()) {
                        for (Map.Entry<String, String> baseParameter : baseparameters.entrySet()) {
                            debug("Base parameter %s has value %s", baseParameter.getKey(), baseParameter.getValue());
                        }
                    }
    
                    IBearerTokenProvider bearerTokenProviderInternal = null;
    
                    // With SSO authentication off, no provider is created, and send then sends the
                    // request without an Authorization header.
                    if(getServletConfigurationService().isSsoAuthenticationActivated()) {
                        try {
                            switch( outgoingRequestType ) {
                                case REGULAR_OUTBOUND: 
                                    // A null principal leads to impersonation by user id. This
                                    // covers OAuth1 callers, and any OIDC background state whose
                                    // principal is null.
                                    if( jsaPrincipal == null) {
                                        debug("The inbound call was authenticated with OAuth1, so we flip the call to %s with the user %s to OIDC via impersonation", targetUri, this.userId);
                                        
                                        // call is authenticated with OAuth1 so the provider impersonates the user id
                                        bearerTokenProviderInternal = btpf.createBearerTokenProvider(this.userId);
                                    } else {
                                        // call is authenticated with OAuth2
                                        bearerTokenProviderInternal = btpf.createBearerTokenProvider(jsaPrincipal);                                
                                    }
                                    break;
                                case FUNCTIONAL_OUTBOUND:
                                    // functional calls are not made on behalf of a user
                                    bearerTokenProviderInternal = btpf.createBearerTokenProvider();
                                    break;
                                default:
                                    // Not reachable with the two enum constants.
                                    throw new RuntimeException("unreachable");
                            }
    
                        } catch (AuthenticatorException e) {
                            throw new TeamRepositoryException(e);
                        }
                    }
                    
                    this.bearerTokenProvider = bearerTokenProviderInternal;
                } else  { // use the OAuth1 protocol
                    this.bearerTokenProvider = null;
                    // Here localTarget is always false, because local targets took the earlier
                    // branch. A target with no friend arrives here only if it is whitelisted, or
                    // if the app is not in OIDC mode, in which case it is rejected.
                    if( this.friend == null && localTarget == false) {
                        if( !this.whitelisted ) {
                            throw new TeamRepositoryException("The target " + this.targetUri + " is not local and not registered as a friend");
                        } 
                        // A whitelisted target gets no consumer properties; the caller's access
                        // token, if one was set earlier, is kept.
                        this.oauthConsumerProperties = null;
                    } else {
                        debug("The outbound call is contacting the target %s with the OAuth1 protocol", this.targetUri);

                        switch( outgoingRequestType ) {
                            case REGULAR_OUTBOUND:
                                this.oauthConsumerProperties = getOAuthProperties(this.friend).getOauthConsumerProperties();
                                String jtsURI = getServerDescriptionService().getConfiguredJazzTeamServerURI();
    
                                // with delegated authentication against the team server, the caller's access token is kept
                                if( AppModeUtil.useDelegatedAuthentication() && this.accessToken != null && jtsURI != null && this.targetUri.startsWith(jtsURI)) {
                                    // keep the existing access token
                                } else {
                                    // In every other regular case, the token stored for this
                                    // friend, user and request context replaces the caller's
                                    // token.
                                    this.accessToken = OAuthAccessTokenStorageService.instance().getOAuthAccess( this.friend, this.userId, requestContext );
                                }
                                break;
                            case FUNCTIONAL_OUTBOUND:
                                // functional configuration
                                this.oauthConsumerProperties = getOAuthProperties(this.friend).getOauthConsumerProperties();
                                this.accessToken = TWO_LEGGED_OAUTH_ACCESS_TOKEN;
                                break;
                            default:
                                // Not reachable with the two enum constants; it clears both
                                // credentials.
                                this.oauthConsumerProperties = null;
                                this.accessToken = null;
                                break;
                        }
                    }
                }
            }
        }

		/**
		 * Returns either the original request or a clone addressed to the alias or cluster-node
		 * URL, with the Host header set to the original target's authority. It is called after
		 * credentials are set, so the clone carries them along.
		 */
		private HttpRequest updateForUrlAlias() {
            String mappedTargetUri = getUrlAliasMappingService().getMappedUrlAlias(this.targetUri);
            // An unchanged string from the alias service means no alias is registered.
            boolean targetMapped = !mappedTargetUri.equals(this.targetUri);
            
            // In a cluster, a local target without an alias is sent to this node's own server URL,
            // so the call does not leave through the public address.
            if( !targetMapped && this.localTarget && getDistributedOperationService().isInCluster() ) {
                // without a registered alias, a local request in a cluster is given to this node,
                // sent down its own context path
                URI targetURI = URI.create(this.targetUri);
                String contextPath = targetURI.getRawPath();
                if( contextPath == null ) {
                    contextPath = "/";
                }
                
                // strip off the first path in the incoming uri (which will be the local context path of the auth service application)
                int start = contextPath.indexOf('/',1);
                if( start > 0 ) {
                    contextPath = contextPath.substring(start);
                }
                
                URI localServerURI = URI.create(getLocalServerURL());
                String localContext = UriUtil.getAppContext(localServerURI);
                String localPath = localContext + contextPath;
                try {
                    // If the components do not form a valid URI, the exception is ignored and the
                    // request goes to the original target when no alias applies.
                    targetURI = UriUtil.fromComponents(localServerURI.getScheme(), localServerURI.getHost(), localServerURI.getPort(), localPath, targetURI.getRawQuery(), targetURI.getRawFragment());
                    mappedTargetUri = targetURI.toString();
                    targetMapped = true;
                    debug("Using this node's URL for local request to cluster");
                } catch (URISyntaxException e) {
                    // ignore
                }
            }
            
            if( targetMapped ) {
                // for instance go from 
                //    targetUrl=https://dummyhost:9443/DummyProviderApp/callback/resource 
                // to
                //    mappedTargetUrl=http://dummyhost:9090/DummyProviderApp/callback/resource
                // given an alias mapping from https://dummyhost:9443/DummyProviderApp to http://dummyhost:9090/DummyProviderApp

                debug("The outbound call to %s appears to have a registered alias %s which is used instead", targetUri, mappedTargetUri);
                HttpRequest newTargetRequest = clone(this.targetRequest, mappedTargetUri);
                URI targetURI = URI.create(this.targetUri);
                String originalHost = targetURI.getHost();
                int originalPort = targetURI.getPort();
                // For example, an original URI with host dummyhost and port 9443 gives the header
                // "dummyhost:9443", and one with no explicit port gives "dummyhost".
                newTargetRequest.setHeader(HttpHeaders.HOST, originalHost + (originalPort > -1 ? ":"+originalPort : ""));
                return newTargetRequest;
            }

            return this.targetRequest;
        }
        
        /**
         * The copy keeps the method, entity, all headers and the params and changes only the
         * request URI. The OPERATION param set before cloning therefore still reaches the signing
         * interceptor.
         */
        private HttpRequest clone(HttpRequest request, String newUrl) {
            HttpRequest newRequest = null;
            RequestLine requestLine = request.getRequestLine();

            if( request instanceof HttpEntityEnclosingRequest ) {
                HttpEntityEnclosingRequest entityRequest = new BasicHttpEntityEnclosingRequest(requestLine.getMethod(), newUrl);
                entityRequest.setEntity( ((HttpEntityEnclosingRequest) request).getEntity() );
                newRequest = entityRequest;
            } else {
                newRequest = new BasicHttpRequest(requestLine.getMethod(), newUrl);
            }
            newRequest.setHeaders(request.getAllHeaders());
            newRequest.setParams(request.getParams());
            return newRequest;
        }

        /**
         * A target is local if its URI starts with the server's public URI root or with the
         * caller's source URI context.
         */
        private boolean isLocalTarget() {
            String incomingPublicUriRoot = getServerDescriptionService().getPublicUriRoot();  
            
            if( !startsWithforUris(this.targetUri, incomingPublicUriRoot) ) {
                if( !startsWithforUris(this.targetUri, this.sourceUriContext) ){
                    return false;
                }
            }

            return true;
        }

        private boolean isWhitelisted(String uri){            
            return getProxyWhitelistService().isWhitelisted(uri) ;
        }
        
        /**
         * "Starts with" means equivalent authorities plus a path prefix checked by UriUtil, not a
         * plain string prefix; a null argument yields false.
         */
        private boolean startsWithforUris (String uriString1, String uriString2) {
            if( uriString1 == null || uriString2 == null ) {
                debug("Comparing two uris where one of them is null. Always yields false");
                return false;
            }
     
            boolean startsWith = false;
            URI uri1 = URI.create(uriString1);
            URI uri2 = URI.create(uriString2);               

            if( HostUtil.authorityEquivalent(uri1, uri2) ) {
                startsWith = UriUtil.startsWithPath(uri1, uri2);
            }
            debug("Checking if uri %s starts with uri %s using URI logic yields %s", uriString1, uriString2, startsWith);

            return startsWith;
        }

        @Deprecated
        private boolean hasAccessToken() throws IOException {
            if (this.accessToken != null) {
                return true;
            }
            return false;
        }

        /**
         * handleAuthResponse decides whether auth failures are written to the incoming response
         * (PROVIDER_REQUIRES_AUTH) or only reported (PROVIDER_DENIED_AUTH). doNotCloseResponse
         * keeps the entity open once the processor has seen it, and resetCaches clears the cookie
         * filter first.
         */
        private ProviderStatus send(boolean handleAuthResponse, IResponseProcessor responseProcessor, boolean doNotCloseResponse, boolean resetCaches) throws TeamRepositoryException, IOException {
            
            // Without a servlet response a challenge cannot be written, so auth handling is forced
            // off; updateResponse therefore only runs when incomingResponse is non-null.
            if( this.incomingResponse == null ) {
                debug("The outgoing call cannot handle the auth response. This can happen for instance when the IACS is used for a background thread");
                handleAuthResponse = false;
            }

            // clear any previously set cookies; the incoming cookies are filtered for the target below
            targetRequest.removeHeaders("Cookie");

            // Cookies are forwarded only on the OAuth1 path and only when a cookie filter is
            // registered. Each incoming Cookie header is filtered for this target URI.
            if (this.cookies != null && !this.contactTargetWithOIDC) {
                final ICookieFilter cookieFilter = RepoServiceBundleActivator.getCookieFilter();
                if (cookieFilter != null) {
                    if (resetCaches) {
                        cookieFilter.resetCache();
                    }
                    while (cookies.hasMoreElements()) {
                        String value = cookieFilter.filter(this.targetUri, cookies.nextElement());
                        if (value != null) {
                            debug("Adding COOKIE header to the outgoing request");
                        }
                        targetRequest.addHeader("Cookie", value);                        
                    }
                }
            }

            // Cleared only once the processor has received the response and the caller asked to
            // keep it open; every other path consumes the entity in finally.
            boolean close = true;
            
            if( this.contactTargetWithOIDC ) {

                HttpResponse response = null;
            
                try {
                    if( bearerTokenProvider != null ) {
                        String bearerToken = bearerTokenProvider.provideBearerToken(false, this.targetUri);
                        // A null token means the provider issues no token for this target. The
                        // exception is tagged with data so callers can recognise this case.
                        if (bearerToken == null) {
                            final TeamRepositoryException ex = new TeamRepositoryException("The target "
                                    + (targetHost != null ? targetHost.getHostName() : this.targetUri)
                                    + " is not local and not in the SSO group");
                            ex.setData("NonLocalClusterForJASException");
                            throw ex;
                        }

                        final BasicHeader bearerAuthorization = new BasicHeader(HttpHeaders.AUTHORIZATION, String.format("Bearer %s", bearerToken));
                        targetRequest.setHeader(bearerAuthorization);
                        debug("The outgoing request is using a bearer token");
                    }
                    
                    // The bearer header is set before alias handling so that a cloned request
                    // keeps it.
                    HttpRequest actualTargetRequest = updateForUrlAlias();
                    URI actualTargetUri = URI.create(actualTargetRequest.getRequestLine().getUri());
                    // A relative request-line URI gets its scheme, host and port from targetHost.
                    // The host to connect to is then taken from the resulting URI, with port -1
                    // when absent.
                    if (actualTargetUri.getHost() == null && targetHost != null) {
                        // ensure that the URI's host is set
                        actualTargetUri = URIUtils.rewriteURI(actualTargetUri, targetHost);
                    }
                    HttpHost actualTargetHost = new HttpHost(actualTargetUri.getHost(), actualTargetUri.getPort(), actualTargetUri.getScheme());
                    
                    // On this path the OPERATION param is never set, so the signing interceptor
                    // adds no OAuth1 header.
                    response = httpClient.execute(actualTargetHost, actualTargetRequest);
    
                    // copy the returned WWW-Authenticate header elements for the bearer verification
                    Header[] wwwAuthenticateHeaders = response.getHeaders(HttpHeaders.WWW_AUTHENTICATE);
                    List<Map.Entry<String, String>> headerElements = new ArrayList<Map.Entry<String, String>>();
                    for (Header wwwAuthenticateHeader : wwwAuthenticateHeaders) {
                        HeaderElement[] _headerElements = wwwAuthenticateHeader.getElements();
                        for (HeaderElement _headerElement : _headerElements) {
                            headerElements.add(new AbstractMap.SimpleEntry<String, String>(_headerElement.getName(),
                                    _headerElement.getValue()));
                        }
                    }
                    AuthenticatorUtil.verifyBearerResponse(headerElements);
    
                    debug("No bearer errors encountered while contacting %s", this.targetUri);
    
                    ProviderStatus result = ProviderStatus.PROVIDER_RESPONDED;
    
                    // A DownstreamAuth challenge is passed up, and the processor is not run;
                    // everything else counts as a normal response.
                    final boolean isDownstreamChallenge = isDownstreamChallenge(response);
                    if( isDownstreamChallenge ) {
                        debug("There is an OAuth1 challenge which came from a downstream call");
    
                        if (handleAuthResponse) {
                            debug("The response will be updated because handleAuthResponse==true and the result is PROVIDER_REQUIRES_AUTH");
                            updateResponse(response);
                            result = ProviderStatus.PROVIDER_REQUIRES_AUTH;
                        } else {
                            debug("The response won't be updated because handleAuthResponse==false and the result is PROVIDER_DENIED_AUTH");
                            result = ProviderStatus.PROVIDER_DENIED_AUTH;
                        }
                    } else {
                        if (responseProcessor != null) {
                            debug("Applying the provided response processer");
                            responseProcessor.processResponse(response);
                        }
                        if (doNotCloseResponse) {
                            close = false;
                        }
                    }

                    debug("Result is %s", result);
                    return result;
                    
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                } catch (URISyntaxException e) {
                    throw new TeamRepositoryException(e);
                } catch (AuthenticatorException e) {
                    // For bearer problems with handling on, the incoming response gets a 401 with
                    // the exception's WWW-Authenticate header, is marked as updated and is
                    // flushed. Other authenticator errors are wrapped and rethrown.
                    if (e.isBearerProblem()) {
                        debug("There is an Bearer challenge which came from a downstream call");
                        ProviderStatus result;
                        if (handleAuthResponse) {
                            debug("The response will be updated because handleAuthResponse==true and the result will be PROVIDER_REQUIRES_AUTH");
                            incomingResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                            e.setWWWAuthenticateHeader(incomingResponse);
                            incomingRequest.setAttribute(AuthenticatingClientService.class.getName() + ".responseUpdated", true);
                            incomingResponse.flushBuffer();
                            result = ProviderStatus.PROVIDER_REQUIRES_AUTH;
                        } else {
                            debug("The response won't be updated because handleAuthResponse==false and the result will be PROVIDER_DENIED_AUTH");
                            logger.error(String.format("A bearer problem with error code %s has been dectected",
                                    e.getErrorCode()));
                            result = ProviderStatus.PROVIDER_DENIED_AUTH;
                        }
                        return result;
                    }
                    throw new TeamRepositoryException(e);
                } finally {
                    // Consuming the entity releases the pooled connection; it is skipped only when
                    // the caller now owns the response.
                    if (close && response != null) {
                        EntityUtils.consume(response.getEntity());
                    }
                }
            } else {
                    if (this.accessToken != null) {
                        // Stores this Operation in the request params so the client's interceptor
                        // calls signRequest at execution time.
                        targetRequest.getParams().setParameter(OPERATION, this);
                        OAuthHelper.getRequestEntityForAuthorization(targetRequest);
                        debug("The outgoing call to %s is using OAuth1 with an access token", this.targetUri);
                    } else {
                        debug("The outgoing call is using previously set cookies to authenticate with %s", this.targetUri);
                    }

                HttpResponse response;
                try {
                    // Each call gets its own empty cookie store, so nothing is kept between calls.
                    HttpContext context = new BasicHttpContext();
                    BasicCookieStore cookieStore = new BasicCookieStore();
                    context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                    HttpRequest actualTargetRequest = updateForUrlAlias();
                    URI actualTargetUri = URI.create(actualTargetRequest.getRequestLine().getUri());
                    if (actualTargetUri.getHost() == null && targetHost != null) {
                        // ensure that the URI's host is set
                        actualTargetUri = URIUtils.rewriteURI(actualTargetUri, targetHost);
                    }
                    HttpHost actualTargetHost = new HttpHost(actualTargetUri.getHost(), actualTargetUri.getPort(), actualTargetUri.getScheme());
                    
                    response = httpClient.execute(actualTargetHost, actualTargetRequest, context);
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                } catch (URISyntaxException e) {
                    throw new TeamRepositoryException(e);
                }
    
                try {
                    ProviderStatus result = ProviderStatus.PROVIDER_RESPONDED;
    
                    // The status starts from isNotAuthorized and may then be set by OAuth error
                    // checking; both map to REQUIRES_AUTH or DENIED_AUTH depending on
                    // handleAuthResponse.
                    if (isNotAuthorized(response)) {
                        debug("Outbound call to %s is not authorized under OAuth1", this.targetUri);
                        if (handleAuthResponse) {
                            result = ProviderStatus.PROVIDER_REQUIRES_AUTH;
                        } else {
                            result = ProviderStatus.PROVIDER_DENIED_AUTH;
                        }
                    }
    
                    // check for possible errors in the response...
                    try {
                        // OAuth errors are checked only when the request was signed with an access
                        // token.
                        if (this.accessToken != null) OAuthHelper.checkResponseForOAuthErrors(response);
                    } catch (OAuthInvalidOrExpiredTokenException e) {
                        if (handleAuthResponse) {
                            result = ProviderStatus.PROVIDER_REQUIRES_AUTH;
                        } else {
                            result = ProviderStatus.PROVIDER_DENIED_AUTH;
                        }
                    }
    
                    // The processor runs only for PROVIDER_RESPONDED; denied results return
                    // without it.
                    if (result == ProviderStatus.PROVIDER_RESPONDED) {
                        debug("Result is %s", result);
                        if (responseProcessor != null) {
                            debug("Applying the provided response processer");
                            responseProcessor.processResponse(response);
                        }
                        if (doNotCloseResponse) {
                            close = false;
                        }
                    } else if (result == ProviderStatus.PROVIDER_REQUIRES_AUTH && this.friend != null) {
                        debug("Result is %s", result);
                        boolean isDownstreamChallenge = isDownstreamChallenge(response);
                        if (isDownstreamChallenge) {
                            debug("There is an OAuth1 challenge which came from a downstream call");
                            updateResponse(response);
                        } else {
                            debug("There is an OAuth1 challenge which does NOT come from downstream call");
                            // With no downstream challenge, updateResponse asks the token storage
                            // service for this friend's authorization URL.
                            updateResponse(null);
                        }
                    }
                    return result;
                } finally {
                    if (close && response != null) {
                        EntityUtils.consume(response.getEntity());
                    }
                }
            }
        }

        /**
         * Called from the client's request interceptor. A signing host placed in the request
         * params overrides targetHost, which is otherwise used even when the request was sent to
         * an alias-mapped URL.
         */
        void signRequest(HttpRequest request) throws IOException {
            HttpHost signingHost = (HttpHost) request.getParams().getParameter("com.ibm.team.repository.service.oauth.signing.host");
            if( signingHost == null ) {
                // fall back to the explicitly requested target host
                signingHost = targetHost;
            }
            try {
                OAuthHelper.setAuthorizationHeader(request, signingHost, this.oauthConsumerProperties, this.accessToken, false);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Writes a 401 with the authorization URL and a DownstreamAuth challenge, and marks the
         * incoming request with the responseUpdated attribute. With a response it copies that
         * response's URL header; with null it builds the URL for the friend. Headers must be set
         * before flushBuffer commits the response.
         */
        private void updateResponse( HttpResponse response ) throws IOException {
            incomingResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            String oauthUrl;
            if( response == null ) {
                oauthUrl = OAuthAccessTokenStorageService.instance().requestAuthenticationURL(this.friend, this.userId, this.requestContext, this.sourceUriContext, this.proxyOauthChainedCallBackHeader, false);
            } else {
                oauthUrl = response.getFirstHeader(X_OAUTH_AUTHORIZATION_URL).getValue();
            }
            incomingResponse.setHeader(X_OAUTH_AUTHORIZATION_URL, oauthUrl);
            debug("Setting header %s to %s", X_OAUTH_AUTHORIZATION_URL, oauthUrl);
            incomingResponse.setHeader(HttpHeaders.WWW_AUTHENTICATE, DOWNSTREAM_CHALLENGE);
            // mark the request as having an updated response
            incomingRequest.setAttribute(AuthenticatingClientService.class.getName()+".responseUpdated", true); //$NON-NLS-1$
            incomingResponse.flushBuffer();
        }
    }

    /**
     * Only the first WWW-Authenticate header is examined. For example, "DownstreamAuth realm=x"
     * counts as a downstream challenge, but "Bearer" does not.
     */
    private boolean isDownstreamChallenge( HttpResponse response ) {
        final boolean challenge = response.containsHeader(HttpHeaders.WWW_AUTHENTICATE);
        if( challenge ) {
            final String location = response.getFirstHeader(HttpHeaders.WWW_AUTHENTICATE).getValue();
            return location.startsWith(DOWNSTREAM_CHALLENGE);
        }
        return false;
    }

    /**
     * Status 200 or 302 counts as unauthorized only with the auth-message header equal to
     * "authrequired". A 401 counts only with a WWW-Authenticate or OAuth URL header. Any other
     * status, such as 403, returns false.
     */
    private boolean isNotAuthorized(HttpResponse response) {
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
            case HttpStatus.SC_MOVED_TEMPORARILY: {
                Header header = response.getFirstHeader(RESPONSE_HEADER_AUTH_REQUIRED);
                if (header != null && AUTH_REQUIRED_KEY.equals(header.getValue())) {
                    return true;
                }
                return false;
            }
            case HttpStatus.SC_UNAUTHORIZED: {
                if (response.containsHeader(HttpHeaders.WWW_AUTHENTICATE) || response.containsHeader(X_OAUTH_AUTHORIZATION_URL)) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Uses double-checked locking on the volatile field, so concurrent Operations share one client
     * and only one thread builds it.
     */
    private void setHttpClient(){
        HttpClient tempHttpClient = this.httpClient;
        if (tempHttpClient == null) {
            synchronized(HTTP_CLIENT_LOCK) {
                tempHttpClient = this.httpClient;
                if (tempHttpClient == null) {
                    debug("Constructing JazzHttpClient for outbound communication");
                    AbstractHttpClient jazzClient = new JazzHttpClient();
                    // The built-in cookie handling is removed so that the only cookies sent are
                    // the filtered ones send adds, and response cookies are not stored.
                    jazzClient.removeRequestInterceptorByClass(RequestAddCookies.class);
                    jazzClient.removeResponseInterceptorByClass(ResponseProcessCookies.class);
                    // This interceptor signs only requests that carry an Operation under
                    // OPERATION; bearer and cookie-only requests pass through unchanged.
                    jazzClient.addRequestInterceptor(new HttpRequestInterceptor() {
                        public void process(HttpRequest request, HttpContext context) throws HttpException,
                                IOException {
                            Operation operation = (Operation) request.getParams().getParameter(OPERATION);
                            if (operation != null) {
                                operation.signRequest(request);
                            }
                        }
                    });

                    jazzClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
                    jazzClient.setRedirectStrategy(new DefaultRedirectStrategy() {
                        @Override
                        public boolean isRedirected(final HttpRequest request, final HttpResponse response, final HttpContext context)
                                throws ProtocolException {
                            if (super.isRedirected(request, response, context)) {
                                // don't follow redirects that carry an authentication message
                                if (response.containsHeader(RESPONSE_HEADER_AUTH_REQUIRED)) {
                                    return false;
                                }
                                return true;
                            }
                            return false;
                        }
                    });

                    // The cast expects the connection manager of JazzHttpClient to be a
                    // ThreadSafeClientConnManager.
                    ThreadSafeClientConnManager connectionManager = (ThreadSafeClientConnManager) jazzClient
                            .getConnectionManager();
                    
                    final Integer maxConnectionsPerRoute = getIntegerConfigProperty(CONFIG_PROP_MAX_CONNECTIONS_PER_ROUTE);
                    if (maxConnectionsPerRoute != null) {
                        connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute.intValue());
                    }
                    
                    final Integer maxTotalConnections = getIntegerConfigProperty(CONFIG_PROP_MAX_TOTAL_CONNECTIONS);
                    if (maxTotalConnections != null) {
                        connectionManager.setMaxTotal(maxTotalConnections.intValue());
                    }

                    // The client is published only after it is fully configured, so the unlocked
                    // read never sees a partly configured client.
                    tempHttpClient = this.httpClient = jazzClient;
                }
            }
        }
    }

    /**
     * Takes the same lock as creation, so a shutdown cannot interleave with a concurrent build.
     */
    private void destroyHttpClient() {
        synchronized(HTTP_CLIENT_LOCK) {
            if (httpClient != null) {
                debug("Destroying JazzHttpClient for outbound communication");
                httpClient.getConnectionManager().shutdown();
                httpClient = null;
            }
        }
    }

    /**
     * Double-checked creation like setHttpClient. While no servlet context exists it returns null
     * and caches nothing, so a later call tries again.
     */
    private BearerTokenProviderFactory getBearerTokenProviderFactory(){
        BearerTokenProviderFactory tempBearerTokenProviderFactory = bearerTokenProviderFactory;
        if (tempBearerTokenProviderFactory == null) {
            synchronized(BEARER_TOKEN_PROVIDER_FACTORY_LOCK) {
                tempBearerTokenProviderFactory = bearerTokenProviderFactory;
                if (tempBearerTokenProviderFactory == null) {
                    final ServletContext servletContext = TeamServiceContext.getServletContext();
                    if (servletContext == null) {
                        debug("Unable to create BearerTokenProviderFactory at this time because the ServletContext has not been established");
                        return null;
                    }
                    tempBearerTokenProviderFactory = new BearerTokenProviderFactory(servletContext);
                    bearerTokenProviderFactory = tempBearerTokenProviderFactory;
                }
            }
        }
        return bearerTokenProviderFactory;
    }

    private IInternalFriendsService getFriendsService() {
        return getService(IInternalFriendsService.class);
    }

    /**
     * Looked up in the OSGi registry on every call; registry failures are rethrown as
     * TeamRepositoryException.
     */
    private IOAuthImplicitKeyService getOAuthImplicitKeyService() throws TeamRepositoryException {
        try {
            return OsgiServicesManager.INSTANCE.getServiceByClass(IOAuthImplicitKeyService.class);
        } catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private IDistributedOperationService getDistributedOperationService() {
        return getService(IDistributedOperationService.class);
    }

    private IProxyWhitelist getProxyWhitelistService() {        
        return getService(IProxyWhitelist.class);        
    }

    /**
     * Combines the friend's root services host, its consumer key and secret, and the
     * request-token, authorization and access-token URLs read from that friend's root services
     * document.
     */
    private OAuthProperties getOAuthProperties(IFriend friend) {
        final RootServicesUtil rootServices = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
        return new OAuthProperties(HostUtil.uriToHost(friend.getRootServicesLocation()),
                new OAuthConsumerProperties(friend.getOauthConsumerKey(), friend.getOauthConsumerSecret()),
                new OAuthProviderProperties(rootServices.getOauthRequestTokenUrl(), rootServices
                        .getOauthUserAuthorizationUrl(), rootServices.getOauthAccessTokenUrl()));
    }

    /**
     * Formatting is skipped unless debug is on, so callers may pass arguments freely. With no
     * arguments the message is logged verbatim, and '%' signs in it are not interpreted.
     */
    private void debug(String message, Object... args) {
        if (message == null) {
            return;
        }

        if (logger.isDebugEnabled()) {
            if( args == null || args.length == 0) {
                logger.debug(message);
            } else {
                logger.debug(String.format(message, args));
            }
        }
    }
}
