/*
 * Sends service requests to a remote repository server through Apache HttpClient and turns the
 * HTTP results into team service exceptions. setRepositoryURL, the setCredentials variants,
 * setProxy and setConfiguration record target, authentication and timeout state, then close the
 * current client. getHttpClient lazily rebuilds a pooled client from that state on the next
 * request. executeMethod drives each call: it builds a per-call context and runs
 * executeWithAuthHandling, which reacts to SPNEGO, Bearer/OIDC and form-login challenges and may
 * replay the request. It then maps the final status code to exceptions, decoding JSON or SOAP
 * fault bodies when asked. Closing clears the shared fields under the instance lock and shuts the
 * old connection pool down later in a background job.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.MarshallingExceptionReasonCode;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.internal.marshal.util.MarshallerUtil;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.serialize.IDeserializer2;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.transport.AbstractTeamServer;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.transport.HostUnknownException;
import com.ibm.team.repository.common.transport.HostUtil;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.InsecureProtocolException;
import com.ibm.team.repository.common.transport.ServiceNotAvailableException;
import com.ibm.team.repository.common.transport.TeamServerConfiguration;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.transport.VersionMismatchException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.auth.TransportAuthException;
import com.ibm.team.repository.transport.internal.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManager;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.RequestLine;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Lookup;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.routing.RouteInfo;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.win.WindowsNegotiateScheme;
import org.apache.http.impl.auth.win.WindowsNegotiateSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.CookieSpecRegistries;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.xmlsoap.schemas.soap.envelope.Body;
import org.xmlsoap.schemas.soap.envelope.Envelope;
import org.xmlsoap.schemas.soap.envelope.Fault;

/**
 * Mutable connection state lives in volatile fields so the double-checked getters can read it
 * without the lock; the public setters that replace several fields at once are synchronized on the
 * instance.
 */
public class RemoteTeamServer extends AbstractTeamServer {

	/**
	 * Result of getChallengeType for a response's WWW-Authenticate headers; NA means no header
	 * began with any of the three scheme names.
	 */
	public enum ChallengeType { SPNEGO, BEARER, BASIC, NA };

	private static final String UNKNOWN = "UNKNOWN"; //$NON-NLS-1$

	/**
	 * Flag to do-not strip port from service URL when doing Kerberos authentication.<br/>
	 *   This is based on the system property 
	 *   "com.ibm.team.repository.client.kerberos.donotstripport" and defaults 
	 *   to false.
	 */
	private static final boolean DO_NOT_STRIP_PORT_FOR_KERBEROS = Boolean.getBoolean("com.ibm.team.repository.client.kerberos.donotstripport"); //$NON-NLS-1$
	/**
	 * Message key for the name of the background job that shuts down an old connection pool.
	 */
	private static final String NLS_REMOTE_TEAM_SERVER_CLOSING_CONNECTIONS = "_NoId.RemoteTeamServer.ClosingConnections"; //$NON-NLS-1$
	/**
	 * The leading space matters: this suffix is appended directly to user agent strings, both in
	 * the default agent below and in executePrimitiveRequest.
	 */
	public static final String SPNEGO_ENABLED = " spnego-enabled"; //$NON-NLS-1$
	/**
	 * Default User-Agent given to the client builder; requests that carry no User-Agent header of
	 * their own are sent with it.
	 */
	private static final String JAZZ_NATIVE_CLIENT = "Jazz Native Client" + SPNEGO_ENABLED; //$NON-NLS-1$
	private static final String BACK_SLASH_REGEXP = "\\\\"; //$NON-NLS-1$
	private static final String OS_NAME_PROP = "os.name"; //$NON-NLS-1$
	private static final String OS_WINDOWS = "WINDOWS"; //$NON-NLS-1$
	private static final String COMPUTER_NAME_EV = "ComputerName"; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	/**
	 * Lower-case prefixes compared against lower-cased WWW-Authenticate values; negotiate is also
	 * sent on its own as an Authorization header to decline SPNEGO.
	 */
	private static final String BEARER_CHALLENGE_NAME = "bearer"; //$NON-NLS-1$
	private static final String NEGOTIATE_CHALLENGE_NAME = "negotiate"; //$NON-NLS-1$
	private static final String BASIC_CHALLENGE_NAME = "basic"; //$NON-NLS-1$
	/**
	 * Context attribute set while handleAuthorizationServerChallenge retries with Basic
	 * credentials; AuthRedirectStrategy checks it to drop those credentials once they have
	 * succeeded.
	 */
	private static final String RETRYING_AUTH_SERVER_CHALLENGE = "RetryingAuthServerChallenge"; //$NON-NLS-1$
	private static final String AuthSchemeBearer = "Bearer"; //$NON-NLS-1$
	/**
	 * Passed to setTargetPreferredAuthSchemes: when a server offers several schemes, Bearer is
	 * tried first, then Negotiate, then Basic. The names must match the registry keys used in
	 * buildHttpClient.
	 */
	private static final Collection<String> authSchemePreferences = Arrays.asList( AuthSchemeBearer, "Negotiate", "Basic" ); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Null after closeHttpClient and rebuilt on demand by getHttpClient; volatile so the unlocked
	 * first read sees a fully published client.
	 */
	private volatile CloseableHttpClient _httpClient;
	private volatile CookieStore _cookieStore;
	private volatile CredentialsProvider _credsProvider;
	/**
	 * Created in buildHttpClient and kept so getServerCertificatePath can ask it for the last
	 * server certificate chain.
	 */
	private volatile SecureInterruptableSocketFactory2 _secureSocketFactory;
	private volatile PoolingHttpClientConnectionManager _connectionMgr;
	/**
	 * Decides which auth schemes get registered and which exception a final 401 becomes;
	 * closeHttpClient resets it to USERIDPASSWD unless asked to preserve it.
	 */
	private volatile ITeamServer.AuthenticationType _authenticationType = ITeamServer.AuthenticationType.USERIDPASSWD;
	/**
	 * Both derived from the repository URL by setRepositoryURLUnsafe; _targetHost is where every
	 * primary request is sent.
	 */
	private volatile String _repoPath;
	private volatile HttpHost _targetHost;
	/**
	 * Identity provider host learned during an OIDC challenge; once set, setInternalCredentials
	 * scopes the user's credentials to it instead of the target host.
	 */
	private volatile HttpHost _idpHost;
	/**
	 * When non-null, buildHttpClient routes all requests through this host and its credentials are
	 * kept under an AuthScope for it.
	 */
	private volatile HttpHost _proxy;
	private volatile KeyManager[] _keyManagers;
	/**
	 * Zero means not configured; getTimeouts falls back to TeamServerConfiguration defaults unless
	 * both are non-zero.
	 */
	private volatile int _socketTimeout = 0;
	private volatile int _connectTimeout = 0;
	private volatile IOAuthHandler _oauthHandler;

	private final ICertificateValidator _certificateValidator;
	/**
	 * Single point through which executePrimitiveRequest sends requests; the default sends through
	 * getHttpClient, so a handler given to the constructor can intercept them.
	 */
	private final IRemoteTeamServerPrimitiveCallHandler primitiveRequestCallHandler;
	private static final LogUtil _logger = new LogUtil(RemoteTeamServer.class);
	/**
	 * Created lazily for WINDOWSINTEGRATED clients and kept across rebuilds; closeHttpClient
	 * disposes the schemes it has created.
	 */
	RtsWindowsNegotiateSchemeFactory _windowsNegotiateSchemeFactory = null;

	/**
	 * Cap on replays of the original request in handleAuthentication; the check uses "greater
	 * than", so attempts can reach 11.
	 */
	private static final int MAXIMUM_REPLAY_ATTEMPTS = 10;
	/**
	 * Compared against the servlet path left after the first path segment is removed; POSTs there
	 * are exempt from replay.
	 */
	private static final String OAUTH_AUTHORIZE_PREFIX = "/oauth-authorize"; //$NON-NLS-1$

	/**
	 * Response headers that drive handleBearerChallenge: the first carries the provider's
	 * authorization URL, the second marks a prompt=none answer as needing a full login.
	 */
	private static final String AUTHORIZATION_REDIRECT_URL_HEADER = "X-JSA-AUTHORIZATION-REDIRECT"; //$NON-NLS-1$
	private static final String AUTHORIZATION_LOGIN_REQUIRED_HEADER = "X-JSA-LOGIN-REQUIRED"; //$NON-NLS-1$

	/**
	 * Context attribute key for the RemoteTeamService of the current call; throwHttpClientError
	 * uses its presence to choose the message template and the body decoder.
	 */
	private static final String SERVICE_CONTEXT = RemoteTeamServer.class.getCanonicalName() + ".TeamService"; //$NON-NLS-1$
	/**
	 * buildProxyUri appends this segment to the repository URL, and getAppropriateRequestURL takes
	 * the real target from the uri query parameter of requests sent there.
	 */
	public static final String PROXY_URI_PARM = "uri"; //$NON-NLS-1$
	public static final String PROXY_CONTEXT_SEGMENT = "proxy"; //$NON-NLS-1$
	/**
	 * Only when a 401 from the proxy path carries this header does getAppropriateRequestURL report
	 * the proxied target rather than the proxy URL.
	 */
	private static final String FROM_WEBUI_PROXY_HEADER = "X-net-jazz-ajax-proxy"; //$NON-NLS-1$
	/**
	 * Response header carrying form-login state; handleAuthentication starts form login on
	 * authrequired, and formBasedAuthenticate reads both values after its post.
	 */
	public static final String FORM_AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$
	public static final String FORM_AUTH_REQUIRED_MSG = "authrequired"; //$NON-NLS-1$
	public static final String FORM_AUTH_FAILED_MSG = "authfailed"; //$NON-NLS-1$
	public static final String FORM_AUTH_FAILED_URI = "/auth/" + FORM_AUTH_FAILED_MSG; //$NON-NLS-1$
	public static final String FORM_AUTH_REQUESTED_URI = "/auth/" + FORM_AUTH_REQUIRED_MSG; //$NON-NLS-1$
	/**
	 * Request header; when its value parses as true, executeMethod returns the status code without
	 * mapping it to an exception.
	 */
	private static final String VIA_PROXY_HEADER = "X-Via-Jazz-Proxy"; //$NON-NLS-1$
	


	/**
	 * Message keys for transport failures in executePrimitiveRequest, resolved through
	 * Messages.getServerString in httpErrorMessage.
	 */
	private static final String NLS_HTTP_ERROR = "ClientHttpUtil.HttpError"; //$NON-NLS-1$
	private static final String NLS_HTTP_ERROR_SERVICE = "ClientHttpUtil.HttpError.Service"; //$NON-NLS-1$
	private static final String NLS_HTTP_ERROR_TIMEOUT = "ClientHttpUtil.HttpError.Timeout"; //$NON-NLS-1$
	private static final String NLS_HTTP_ERROR_NO_RESPONSE = "ClientHttpUtil.HttpError.NoResponse"; //$NON-NLS-1$
	private static final String NLS_HTTP_ERROR_SOCKET = "ClientHttpUtil.HttpError.Socket"; //$NON-NLS-1$
	private static final String NLS_HTTP_ERROR_INVALID = "ClientHttpUtil.HttpError.Invalid"; //$NON-NLS-1$
	private static final String NLS_HTTP_ERROR_UNKNOWN_HOST = "ClientHttpUtil.HttpError.UnknownHost"; //$NON-NLS-1$
	
	/**
	 * Template used by throwHttpClientError when a service is stored in the context; the next key
	 * is used when none is.
	 */
	private static final String NLS_GENERAL_ERROR = "ClientHttpUtil.GeneralError"; //$NON-NLS-1$

	private static final String NLS_REMOTE_HTTP_ERROR = "ClientHttpUtil.RemoteHttpClientError"; //$NON-NLS-1$
	private static final String NLS_UNAVAILABLE_ERROR = "ClientHttpUtil.UnavailableError"; //$NON-NLS-1$
	private static final String NLS_NOT_IMPLEMENTED_ERROR = "ClientHttpUtil.NotImplementedError"; //$NON-NLS-1$
	private static final String NLS_FORBIDDEN_ERROR = "ClientHttpUtil.ForbiddenError"; //$NON-NLS-1$ 
	private static final String NLS_UNAUTHORIZED_ERROR = "ClientHttpUtil.UnauthorizedError"; //$NON-NLS-1$
	private static final String NLS_KERBEROS_TICKET_INVALID = "ClientHttpUtil.KerberosTicketInvalid"; //$NON-NLS-1$
	private static final String NLS_NO_TARGET_KERBEROS = "ClientHttpUtil.NoTargetKerberos"; //$NON-NLS-1$
	private static final String NLS_USERCREDENTIALS_NOT_POSSIBLE = "ClientHttpUtil.UserCredentialsNotPossible"; //$NON-NLS-1$
	private static final String NLS_CLIENTCERTIFICATE_NOT_ACCEPTED = "ClientHttpUtil.ClientCertificateNotAccepted"; //$NON-NLS-1$
	
	public static final String X_NO_RETRY_HEADER = "X-com-ibm-team-repository.common.remoteaccess.noRetry"; //$NON-NLS-1$


	/**
	 * formBasedAuthenticate posts the two fields below, URL-encoded, to this name appended to the
	 * context path.
	 */
	private static final String FORM_AUTH_URI="j_security_check"; //$NON-NLS-1$
	private static final String FORM_AUTH_USER_FIELD = "j_username"; //$NON-NLS-1$
	private static final String FORM_AUTH_PASSWORD_FIELD = "j_password"; //$NON-NLS-1$
	public static final String FORM_AUTH = "FORM"; //$NON-NLS-1$
	public static final String BASIC_AUTH = "BASIC"; //$NON-NLS-1$
	public static final String LOCATION = "Location"; //$NON-NLS-1$
	public static final String CONTENT_TYPE_HEADER = "Content-Type"; //$NON-NLS-1$
	public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded; charset=utf-8"; //$NON-NLS-1$
	public static final String SLASH = "/";	 //$NON-NLS-1$

	/**
	 * Message keys for the form-login and authenticated-URL helpers further down.
	 */
	private static final String NLS_UNEXPECTED_LOGIN_ERROR = "TransportAuthUtil.UnexpectedLoginError"; //$NON-NLS-1$
	private static final String NLS_UNEXPECTED_STATUS = "TransportAuthUtil.UnexpectedStatus"; //$NON-NLS-1$
	private static final String NLS_INVALID_CREDENTIALS = "TransportAuthUtil.InvalidCredentials"; //$NON-NLS-1$
	private static final String NLS_SERVLET_ERROR = "TransportAuthUtil.ServletError"; //$NON-NLS-1$
	private static final String NLS_SERVER_CONFIG_ERROR = "TransportAuthUtil.ServerConfigError"; //$NON-NLS-1$

	/**
	 * No certificate validator: the secure socket factory is later built with null and the default
	 * call handler is used.
	 */
	public RemoteTeamServer(String urlString) {
		// no custom certificate validator
		this(urlString,	null);
	}
	

	public RemoteTeamServer(String urlString, ICertificateValidator validator) {
		this(urlString, validator, null);
	}

	/**
	 * Parses the URL through setRepositoryURLUnsafe, which sets the target host and path without
	 * calling closeConnections; a malformed URL or one with no usable port throws here.
	 */
	public RemoteTeamServer(String urlString, 
			ICertificateValidator validator, 
			IRemoteTeamServerPrimitiveCallHandler httpCallHandler) {
		super(urlString);

		setRepositoryURLUnsafe(urlString);

		this._certificateValidator = validator;
		// A null handler selects a default that sends through getHttpClient, so the HTTP client is
		// only built on the first request.
		if (httpCallHandler != null) {
			this.primitiveRequestCallHandler = httpCallHandler;
		} else {
			this.primitiveRequestCallHandler = new IRemoteTeamServerPrimitiveCallHandler() {
				@Override
				public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
					return getHttpClient().execute(target, request, context);
				}
			};
		}
	}

	/**
	 * Call this with the root of the repository (e.g.
	 * https://<host>:<port>/<repo-context> So if server is localhost on port
	 * 9080 and team repository context is jazz, the url is:
	 * https://localhost:9080/jazz
	 * 
	 */
	@Override
	public synchronized void setRepositoryURL(String urlString) {
		
		_logger.debug( "Entering setRepositoryURL" );//$NON-NLS-1$
		
		// Host and path change first, then the client is dropped so the next request builds one
		// for the new host; closeConnections also clears cookies, key managers and the auth type.
		setRepositoryURLUnsafe(urlString);
		closeConnections();
	}

	private void setRepositoryURLUnsafe(String urlString) {
		super.setRepositoryURL(urlString);
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(String.format("Invalid URL \"%s\" given to setRepositoryURL: %s", urlString, e)); //$NON-NLS-1$
		}
		String host = url.getHost();
		if (host == null) {
			throw new IllegalArgumentException("Repository URL missing host"); //$NON-NLS-1$
		}
		// getPort returns -1 when the URL names no port; the protocol default is then used, and a
		// protocol without one is rejected.
		int port = url.getPort();
		if (-1 == port) {
			port = url.getDefaultPort();
		}
		if (-1 == port) {
			throw new IllegalStateException("No port available or specified in repository URL"); //$NON-NLS-1$
		}
		_targetHost = new HttpHost(host, port, url.getProtocol());
		_repoPath = url.getPath();
	}

	/**
	 * Double-checked lazy init: the volatile read avoids locking on the common path, and the
	 * second read under the lock stops two threads from each building a client and pool.
	 */
	private CloseableHttpClient getHttpClient() {
		CloseableHttpClient result = this._httpClient;
		if (result == null) {
			synchronized (this) {
				result = this._httpClient;
				if (result == null) {
					result = this._httpClient = buildHttpClient();
				}
			}
		}

		_logger.debug( "Entering getHttpClient: returning %s", result );//$NON-NLS-1$

		return result;
	}
	

	/**
	 * Same double-checked pattern; the store outlives a client rebuild only when closeHttpClient
	 * is told to preserve cookies.
	 */
	private CookieStore getCookieStore() {
		CookieStore result = this._cookieStore;
		if (result == null) {
			synchronized (this) {
				result = this._cookieStore;
				if (result == null) {
					result = this._cookieStore = new BasicCookieStore();
				}
			}
		}
		
		_logger.debug( "Entering getCookieStore: returning %s", result ); //$NON-NLS-1$
		
		return result;
	}
	

	/**
	 * Same pattern; setInternalCredentials replaces the provider object directly, so this only
	 * creates one when none has been set yet.
	 */
	private CredentialsProvider getCredsProvider() {
		CredentialsProvider result = this._credsProvider;
		if (result == null) {
			synchronized (this) {
				result = this._credsProvider;
				if (result == null) {
					result = this._credsProvider = new BasicCredentialsProvider();
				}
			}
		}
		return result;
	}

	/**
	 * Builds a client from the current auth type, key managers, proxy and timeouts; changing any
	 * of them only takes effect after closeHttpClient nulls _httpClient and this runs again.
	 */
	private synchronized CloseableHttpClient buildHttpClient() {
		_logger.debug( "Entering buildHttpClient" );//$NON-NLS-1$

		final HttpClientBuilder builder = getHttpClientBuilder();

		// Key managers exist only after setCredentials(KeyManager[]); with them the TLS factory
		// can present a client certificate.
		if(_keyManagers==null){
			_secureSocketFactory = new SecureInterruptableSocketFactory2(this._certificateValidator);
		}
		else{
			_secureSocketFactory = new SecureInterruptableSocketFactory2(_keyManagers, this._certificateValidator);
		}
		// Plain and TLS connections both use interruptible socket factories, registered under the
		// scheme names the routes use.
		final Registry<ConnectionSocketFactory> connectionRegistry = RegistryBuilder
			.<ConnectionSocketFactory>create()
			.register("http", new InterruptableSocketFactory2()) //$NON-NLS-1$
			.register("https", _secureSocketFactory) //$NON-NLS-1$
			.build();
		this._connectionMgr = new PoolingHttpClientConnectionManager( connectionRegistry );
		
		// SoLinger -1 keeps the platform's default close behaviour; TCP_NODELAY sends small writes
		// at once instead of coalescing them.
		this._connectionMgr.setDefaultSocketConfig( SocketConfig.custom().setSoLinger( -1 ).setTcpNoDelay( true ).build() );
		this._connectionMgr.setDefaultConnectionConfig( ConnectionConfig.custom().setBufferSize( 8 * 1024 ).build() );
		// Per-route and total limits are equal, so one repository host can use the whole pool of
		// 1000 connections.
		this._connectionMgr.setDefaultMaxPerRoute( 1000 );
		this._connectionMgr.setMaxTotal( 1000 );
		builder.setConnectionManager( this._connectionMgr );

		final RegistryBuilder<AuthSchemeProvider> authSchemeRegistryBuilder = RegistryBuilder.create();

		// Bearer is registered for every auth type, so Bearer challenges are processed whatever
		// credentials are configured.
		authSchemeRegistryBuilder.register( AuthSchemeBearer, new BearerSchemeProvider() );

		// At most one of Basic or Negotiate is registered, so the client cannot answer the other
		// scheme by itself; executeWithAuthHandling covers some of those cases by hand.
		switch( _authenticationType ) {
			case USERIDPASSWD:
			{
		        authSchemeRegistryBuilder.register("Basic", new BasicSchemeFactory(Charset.forName("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		        break;
			}
			case KERBEROSSPNEGO:
			{
				// The argument is the negation of DO_NOT_STRIP_PORT_FOR_KERBEROS, so it is true
				// unless that system property is set.
				authSchemeRegistryBuilder.register("Negotiate", new AdaptedSPNegoSchemeFactory(!DO_NOT_STRIP_PORT_FOR_KERBEROS)); //$NON-NLS-1$
				break;
			}    	 
			case WINDOWSINTEGRATED:
			{
				//our own factory keeps track of the schemes it creates so they can be disposed when the client closes
				authSchemeRegistryBuilder.register( "Negotiate", getWindowsNegotiateSchemeFactory() ); //$NON-NLS-1$
				break;
			}
			// CLIENTCERTS lands here and gets only the Bearer scheme; its identity comes from the
			// key managers.
			default:
			{
				//just leave alone
			}
		}
		final Lookup<AuthSchemeProvider> authSchemeRegistry = authSchemeRegistryBuilder.build();
		builder.setDefaultAuthSchemeRegistry( authSchemeRegistry );

		// With a proxy, every route goes through it; its credentials live in the same provider as
		// the user's.
		if (_proxy != null) {
			final DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner( _proxy );
			builder.setRoutePlanner( routePlanner );
		}

		builder.setDefaultRequestConfig( getRequestConfigBuilder().build() );
		builder.setRedirectStrategy(new AuthRedirectStrategy());
		
		// Windows integrated auth installs no provider; every other type uses the provider object
		// current at build time, which is why callers that replace it close the client first.
		if(!_authenticationType.equals(ITeamServer.AuthenticationType.WINDOWSINTEGRATED)){
			builder.setDefaultCredentialsProvider(getCredsProvider());
		}

		builder.setUserAgent( JAZZ_NATIVE_CLIENT );
	    
		//unless the default public suffix matcher is requested, register cookie specs without one
		if( !Boolean.getBoolean( "com.ibm.team.repository.transport.client.useDefaultPublicSuffixMatcher" ) ) { //$NON-NLS-1$
			builder.setDefaultCookieSpecRegistry( CookieSpecRegistries.createDefault( null ) );
		}
	    
	    // Retries only NoHttpResponseException: executionCount counts executions so far, so counts
	    // 1 to 3 retry and the fourth failure stops. Other IOExceptions reach
	    // executePrimitiveRequest's mapping at once.
	    HttpRequestRetryHandler retryHandler=new HttpRequestRetryHandler(){
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				if(executionCount>3){
					_logger.debug("httpClient retry overflow"); //$NON-NLS-1$
					return false;
				}
				if(exception instanceof NoHttpResponseException){
					_logger.debug("httpClient retry on NoHttpResponseException");  //$NON-NLS-1$
					return true;
				}
				return false;
			}	    	
	    };
	    builder.setRetryHandler( retryHandler );

		return builder.build();
	}

	/**
	 * Called only from the synchronized buildHttpClient; the same factory is reused across
	 * rebuilds.
	 */
	private RtsWindowsNegotiateSchemeFactory getWindowsNegotiateSchemeFactory(){
		if(_windowsNegotiateSchemeFactory==null){
			_windowsNegotiateSchemeFactory=new RtsWindowsNegotiateSchemeFactory();
		}
		return _windowsNegotiateSchemeFactory;
	}

	/**
	 * WINDOWSINTEGRATED uses WinHttpClients, which supplies native Windows authentication; every
	 * other type uses the standard builder.
	 */
	private HttpClientBuilder getHttpClientBuilder(){
		HttpClientBuilder builder;
		if(_authenticationType.equals(ITeamServer.AuthenticationType.WINDOWSINTEGRATED)){
			//use the Windows-specific builder for integrated Windows authentication
			builder=WinHttpClients.custom();
		}
		else{
			builder=HttpClients.custom();
		}
		return builder;
	}

	/**
	 * Returns a fresh builder on each call so executeMethod and formBasedAuthenticate can change
	 * one setting without touching the client default. The connect timeout also bounds the wait
	 * for a pooled connection, and circular redirects are allowed so redirect chains that revisit
	 * a URL are not rejected.
	 */
	private synchronized RequestConfig.Builder getRequestConfigBuilder() {
		int[] timeouts = getTimeouts();

		//see RequestConfig for details
		final RequestConfig.Builder builder = RequestConfig.custom()
			.setConnectionRequestTimeout( timeouts[0] )
			.setConnectTimeout( timeouts[0] )
			.setCookieSpec( "standard" ) //$NON-NLS-1$
			.setSocketTimeout( timeouts[1] )
			.setStaleConnectionCheckEnabled( true )
			.setAuthenticationEnabled(true)
			.setCircularRedirectsAllowed(true)
			.setTargetPreferredAuthSchemes( authSchemePreferences )
			.setRedirectsEnabled(true);

		return builder;
	}

	/**
	 * Credential-less setup that selects Kerberos SPNEGO.
	 */
	public synchronized void setCredentials() {
		setCredentials(false);
	}

	/**
	 * Empty user id and password are stored; SPNEGO still registers those empty credentials for
	 * the target scope, while Windows integrated passes false so only proxy credentials carry
	 * over.
	 */
	public synchronized void setCredentials(boolean useIntegratedWindows) {
		super.setCredentials("", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		_logger.debug( "Entering setCredentials()" ); //$NON-NLS-1$
		
		// The close must come before the type is set: closeHttpClient without preserveAuthType
		// resets the type to USERIDPASSWD and drops key managers and cookies.
		closeHttpClient(false);
		this._authenticationType = useIntegratedWindows ? ITeamServer.AuthenticationType.WINDOWSINTEGRATED : ITeamServer.AuthenticationType.KERBEROSSPNEGO;

		_logger.debug("Authentication type is set to " + this._authenticationType.toString()); //$NON-NLS-1$

		setInternalCredentials(!useIntegratedWindows);
	}

	@Override
	public synchronized void setCredentials(String userid, String password) {
		// A null password is stored as empty, so later credential objects never hold a null
		// password from this path.
		super.setCredentials(userid, password != null ? password : ""); //$NON-NLS-1$

		_logger.debug( "Entering setCredentials(userid=%s, password=***)" , userid); //$NON-NLS-1$

		closeHttpClient(false);
		this._authenticationType = ITeamServer.AuthenticationType.USERIDPASSWD;

		// Target credentials are only registered when the user id has non-whitespace text; an
		// anonymous setup still keeps proxy credentials.
		setInternalCredentials(!isBlank(userid));
	}

	/**
	 * Cookies are kept so the server session survives; the auth type is kept and then used right
	 * away to rebuild credentials.
	 */
	private void resetInternalCredentials() {
		closeHttpClient(true, true);
		// The rebuild matters because setInternalCredentials reads _idpHost, which callers set
		// just before this; SPNEGO and the default branch mirror the matching setCredentials
		// variants.
		switch( _authenticationType ) {
			case KERBEROSSPNEGO: {
				_logger.debug( "Resetting internal credentials for SPNEGO" ); //$NON-NLS-1$
				setInternalCredentials( true );
				break;
			}
			case WINDOWSINTEGRATED: {
				_logger.debug( "Resetting internal credentials for WINDOWSINTEGRATED" ); //$NON-NLS-1$
				setInternalCredentials( false );
				break;
			}
			default: {
				_logger.debug( "Resetting internal credentials" ); //$NON-NLS-1$
		    	setInternalCredentials( !isBlank( getUserid() ) );
			}
		}
	}

	/**
	 * Builds a new provider instead of editing the old one, then swaps it in; only the user's
	 * credentials for one scope and any proxy credentials carry over. Port -1 in the scope matches
	 * any port on that host.
	 */
	private void setInternalCredentials(boolean setTargetCredentials) {
		final BasicCredentialsProvider newCredsProvider = new BasicCredentialsProvider();

		final String userId = getUserid();
		final String password = getPassword();

		if( setTargetCredentials ) {
			// Once a provider host is known, the user's credentials go only to that host and no
			// longer to the target host.
			if( _idpHost != null ) {
				AuthScope idpScope = new AuthScope(_idpHost.getHostName(), -1, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
				newCredsProvider.setCredentials(idpScope, new UsernamePasswordCredentials(userId, password) );
			}
			else {
				AuthScope targetScope = new AuthScope(_targetHost.getHostName(), -1, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
				newCredsProvider.setCredentials(targetScope, new UsernamePasswordCredentials(userId, password));
			}
		}

		if(_proxy!=null){
			// Proxy credentials are copied from the current provider into the new one, rebuilt as
			// UsernamePasswordCredentials from the old principal name and password.
			Credentials proxyCreds = _credsProvider.getCredentials(new AuthScope(_proxy));
			if (proxyCreds != null) {
				newCredsProvider.setCredentials(new AuthScope(_proxy), 
						new UsernamePasswordCredentials(proxyCreds.getUserPrincipal().getName(), proxyCreds.getPassword()));
			}
		}

		this._credsProvider = newCredsProvider;
	}

	/**
	 * Removes the per-exchange auth cache, target auth state and credentials provider so
	 * credentials placed there for one exchange are not reused by the next.
	 */
	private static void clearCredentialsInContext( HttpContext context ) {
		context.removeAttribute( HttpClientContext.AUTH_CACHE );
		context.removeAttribute( HttpClientContext.TARGET_AUTH_STATE );
		context.removeAttribute( HttpClientContext.CREDS_PROVIDER );
	}

	/**
	 * Stores the key managers for the next buildHttpClient; closing first matters because
	 * closeHttpClient would otherwise clear them and reset the type.
	 */
	public synchronized void setCredentials(final KeyManager[] keyManagers) {
		_logger.debug( "Entering setCredentials(keyManagers)" ); //$NON-NLS-1$
		
		super.setCredentials("", "");  //$NON-NLS-1$//$NON-NLS-2$
		closeHttpClient(false);

		this._authenticationType = ITeamServer.AuthenticationType.CLIENTCERTS;
		this._keyManagers = keyManagers;
	}

	/**
	 * Returns {user, password} stored for the target host scope; both entries stay null when
	 * nothing is stored, and null fields of stored credentials become empty strings. The cast
	 * relies on setInternalCredentials storing UsernamePasswordCredentials for that scope.
	 */
	@Deprecated
	public synchronized String[] getHttpCredentials() {
		_logger.debug( "Entering getHttpCredentials" ); //$NON-NLS-1$
		
		String[] result = new String[2];
		UsernamePasswordCredentials storedCredentials = null;
		
		if (_credsProvider != null) {
			AuthScope scope = new AuthScope(_targetHost.getHostName(), -1, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
			storedCredentials = (UsernamePasswordCredentials) _credsProvider.getCredentials(scope);
		}
		if (storedCredentials == null)
			return result;
		result[0] = storedCredentials.getUserName();
		result[1] = storedCredentials.getPassword();

		if (result[0] == null) {
			result[0] = ""; //$NON-NLS-1$
		}
		if (result[1] == null) {
			result[1] = ""; //$NON-NLS-1$
		}
		return result;
	}

	private static Credentials buildProxyCredentials(String userName, String password) {
		_logger.debug( "Entering getHttpCredentials" ); //$NON-NLS-1$

		Credentials credentials = null;
		
		if (System.getProperty(OS_NAME_PROP).toUpperCase(Locale.ROOT).startsWith(OS_WINDOWS)) {
			String domainName = EMPTY_STRING;

			String[] s = userName.split(BACK_SLASH_REGEXP);
			if (s.length == 2) {
				domainName = s[0];
				userName = s[1];
			}

			String hostName = System.getenv(COMPUTER_NAME_EV);
			if (hostName == null) {
				hostName = EMPTY_STRING;
			}

			credentials = new NTCredentials(userName, password, hostName, domainName);

			_logger.debug( "Using NTCredentials" ); //$NON-NLS-1$

		}
		else {
			credentials = new UsernamePasswordCredentials(userName, password);

			_logger.debug( "Using UsernamePasswordCredentials" ); //$NON-NLS-1$


		}

		return credentials;
	}

	/**
	 * Set proxy info by using commonly-available BASIC authentication for the proxy
	 */
	public synchronized void setProxy(String host, String type, int port, String userName, String password) {
		_logger.debug( "setProxy() - host: %s - type: %s - port: %d - userName: %s - password: ***"  //$NON-NLS-1$
			, host 
			, type 
			, port 
			, userName
		);

		// Keeps the auth type and key managers but drops cookies; the client is closed before the
		// provider changes so the rebuilt one picks up the new route and credentials.
		closeHttpClient(false, true);

		// A null host or a port below 1 turns the proxy off; target credentials are rebuilt, and
		// since _proxy is already null no proxy credentials are copied.
		if (host == null || port < 1) {
			_logger.debug( "empty host or negative port given to setProxy" ); //$NON-NLS-1$
			
			//clear the proxy and rebuild the target credentials without proxy credentials
			_proxy = null;
			setInternalCredentials(!isBlank(getUserid()));
		} else {
			// A null type leaves the scheme to HttpHost's default, http.
			_proxy = new HttpHost(host, port, type);
			if (userName == null) {
				// A null user name clears the whole provider, not only the proxy entry, so target
				// credentials are gone too until setCredentials runs again.
				getCredsProvider().clear();

				_logger.debug("Cleared proxy credentials"); //$NON-NLS-1$
				
			} else {
				getCredsProvider().setCredentials(new AuthScope(_proxy), buildProxyCredentials(userName, password));
				
			}
		}
	}

	public synchronized void setProxy(String host, int port, String userName, String password) {
		setProxy(host, null, port, userName, password);		
	}

	@Override
	public synchronized void setConfiguration(TeamServerConfiguration configuration) {
		// The base class keeps the configuration; executeMethod reads its socket timeout again for
		// every call.
		super.setConfiguration(configuration);
		_logger.debug("Entering setConfiguration"); //$NON-NLS-1$
		// Connections close before the timeouts change; since the client is rebuilt lazily, the
		// next build reads the new values. Closing also resets cookies and the auth type.
		closeConnections();
		_connectTimeout = configuration.getConnectTimeout();
		_socketTimeout = configuration.getSocketTimeout();
	}

	/**
	 * Returns the connect and socket timeouts, falling back to the defaults unless both have been configured.
	 */
	private synchronized int[] getTimeouts(){
		// Index 0 is the connect timeout (also used as the pool wait), index 1 the socket timeout.
		// Example: connect 30000 with socket 0 counts as unconfigured, so both values come from a
		// default TeamServerConfiguration.
		int[] retval = new int[2]; 

		//Unless this has been setup with a Team Server Configuration, use defaults
		if (_connectTimeout != 0 && _socketTimeout != 0) {
			retval[0] = _connectTimeout;
			retval[1] = _socketTimeout;
		} else {
			TeamServerConfiguration config = new TeamServerConfiguration();
			retval[0] = config.getConnectTimeout();
			retval[1] = config.getSocketTimeout();
		}

		return retval;
	}

	/**
	 * Remote services cannot have a local implementation, so a non-null one is rejected;
	 * ITeamRestService types get a REST proxy and all others a RemoteTeamService that also
	 * receives the component configurations, both sending through this server.
	 */
	public ITeamService createTeamService(Class<?> serviceClass, Object implementation, String version, List<ComponentConfiguration> componentConfigurations) {
		
		_logger.debug( "Entering createTeamService" ); //$NON-NLS-1$
		
		if (serviceClass == null) {
			throw new IllegalArgumentException("serviceClass must not be null"); //$NON-NLS-1$
		}

		if (implementation != null) {
			throw new IllegalArgumentException(NLS.bind("{0} implementation must be null", serviceClass, new Object[] {})); //$NON-NLS-1$
		}

		ClassLoader serviceClassLoader = serviceClass.getClassLoader();

		if (ITeamRestService.class.isAssignableFrom(serviceClass)) {
			_logger.debug("creating RemoteTeamRestService from %s", serviceClass.getName()); //$NON-NLS-1$
			return new RemoteTeamRestService(this, (Class) serviceClass, serviceClassLoader, version);
		}

		_logger.debug("creating RemoteTeamService from %s", serviceClass.getName()); //$NON-NLS-1$

		return new RemoteTeamService(this, (Class) serviceClass, serviceClassLoader, version, componentConfigurations);
	}

	protected Object buildServiceImplementation(Class<?> serviceClass) {
		// remote services do not support local implementations
		return null;
	}

	public boolean isLocal() {
		return false;
	}

	/**
	 * A full close: besides the pool, cookies, key managers and the auth type are reset.
	 */
	public void closeConnections() {
		closeHttpClient(false);
	}

	/**
	 * The savePrefs flag has no effect here.
	 */
	public void closeConnections(boolean savePrefs) {
		closeConnections();
	}

	private void closeHttpClient(boolean preserveCookieStore) {
		closeHttpClient(preserveCookieStore, false);
	}
	
	/**
	 * Close the connection pool. 
	 * <p>
	 * The state is cleared immediately; the connection manager itself is shut down by a delayed eclipse background job.
	 * 
	 * @param preserveCookieStore
	 * @param preserveAuthType
	 */
	private void closeHttpClient(boolean preserveCookieStore, boolean preserveAuthType) {
		_logger.debug("Entering closeHttpClient"); //$NON-NLS-1$
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Value of _httpclient: %s", _httpClient); //$NON-NLS-1$
		}
					
		final PoolingHttpClientConnectionManager connectionManager;
		// Fields are swapped under the instance lock, so a concurrent getHttpClient either gets
		// the old client or builds a new one; the old pool is kept in a local for the deferred
		// shutdown.
		synchronized(this) {
			connectionManager = _connectionMgr;
			
			// Releases the native negotiate schemes created so far; the factory object itself
			// stays and is reused by the next build.
			if( _windowsNegotiateSchemeFactory != null ) {
				_windowsNegotiateSchemeFactory.dispose();
			}
			_httpClient = null;
			
			if( !preserveCookieStore ) {
				_cookieStore = null;
			}
			
			_secureSocketFactory = null;
			_connectionMgr = null;
			
			if( !preserveAuthType ) {
				//clear out all auth info for the new connection
				_keyManagers = null;
				_authenticationType = ITeamServer.AuthenticationType.USERIDPASSWD;
			}
		}
		
		//delay the background close; longer when running against a local test repository
		long delay = 5000;
		
		// Shutdown closes leased connections as well, so requests still holding connections from
		// the old pool have this delay to finish: 5 seconds normally, 40 with the local test
		// property.
		final String testType = System.getProperty( "com.ibm.team.core.tests.repo" ); //$NON-NLS-1$
		if( "local".equalsIgnoreCase( testType ) ) { //$NON-NLS-1$
			delay = 40000;
		}
		
		// run starts a thread for the blocking shutdown and returns ASYNC_FINISH; that thread then
		// calls done with OK. canceling reports CANCEL only when run has already returned and the
		// thread has not yet marked itself finished.
		Job job = new Job( Messages.getClientString( NLS_REMOTE_TEAM_SERVER_CLOSING_CONNECTIONS ) ) {
			private final AtomicBoolean returnedAsync = new AtomicBoolean( false );
			private final AtomicBoolean finishedAsync = new AtomicBoolean( false );
			
			protected IStatus run( IProgressMonitor arg0 ) {
		        // Starting the thread and setting returnedAsync under the server lock orders them
		        // against canceling, which takes the same lock.
		        synchronized(RemoteTeamServer.this) {
		    		new Thread(new Runnable(){
		    			@Override
		    			public void run() {
		    				_logger.debug("Starting HttpClient background close"); //$NON-NLS-1$
		    				
		    				connectionManager.shutdown();
		    				
		    		        _logger.debug("Finished HttpClient background close"); //$NON-NLS-1$
		    				
		        			finishedAsync.set(true);
		        			done(Status.OK_STATUS);
		    			}
		    		}).start();
		    		//the job is finished by the thread above
		    		returnedAsync.set( true );
		    		return ASYNC_FINISH;
		        }
			}

			@Override
			public void canceling() {
				synchronized(RemoteTeamServer.this) {
					if( returnedAsync.get() ) {
						if( !finishedAsync.getAndSet( true ) ) {
							done( Status.CANCEL_STATUS );
						}
					}
				}
				//also do normal cancel-ish things
				super.canceling();
			}
		};
		
		// The write-access rule for this repository URL keeps the close job from running alongside
		// other jobs holding the same rule.
		job.setRule( RepositoryJobSchedulingRule.getWriteAccessRule( getRepositoryURL() ) );
		job.setPriority( 40 );
		
		// No job is scheduled when there was no pool, i.e. the client was never built or was
		// already closed.
		if( connectionManager != null ) {
			_logger.debug( "Started eclipse background job to close the client" ); //$NON-NLS-1$
			job.schedule( delay );
		} else {
			_logger.debug( "httpclient already closed" ); //$NON-NLS-1$
		}
	}

	public String getRepositoryPath() {
		return _repoPath;
	}

	/**
	 * Get the server's certificate path associated with this connection, as last seen by the secure socket factory.
	 *  @return null if there is no secure socket factory, otherwise the last known server certificate path.
	 */
	public X509Certificate[] getServerCertificatePath(){
		// Read once into a local because a concurrent close may null the field between the check
		// and the call.
		final SecureInterruptableSocketFactory2 factory = this._secureSocketFactory; 
		if( factory == null ) {
			return null;
		}
		
		return factory.getLastKnownServerCertificatePath();
	}
	
	public void setOAuthHandler(IOAuthHandler handler) {
		_logger.debug("Entering setOAuthHandler - handler:%s", handler); //$NON-NLS-1$
		this._oauthHandler = handler;
	}

	public IOAuthHandler getOAuthHandler() {
		return _oauthHandler;
	}

	/**
	 * Defaults decodeExceptions to true, so error bodies are decoded into exception causes.
	 */
	public int executeMethod(RemoteTeamService service, RequestResponsePair method, boolean handle404, boolean wrapIOException) throws IOException, TeamServiceException {
		return executeMethod(service, method, handle404, wrapIOException, true);
	}
	
	/**
	 *  @param decodeExceptions Whether or not the contents of a the response should be decoded
	 *  to extract error information
	 */
	public int executeMethod(final RemoteTeamService service, final RequestResponsePair method, boolean handle404, boolean wrapIOException, boolean decodeExceptions) throws IOException, TeamServiceException {
		_logger.debug("Entering executeMethod - decodeExceptions == %s", Boolean.toString(decodeExceptions) ); //$NON-NLS-1$
		
		// This method owns the request config: a config on the request would replace the one set
		// on the context below.
		if (method.getRequest().getConfig() != null) {
			throw new IllegalStateException("Callers of executeMethod are not allowed to set a RequestConfig on the request"); //$NON-NLS-1$
		}
		/* Set up the context */
		final RtsContext rtsContext = new RtsContext();
		// A fresh context for each call: RtsContext remembers the last hierarchical request sent,
		// which handleAuthentication needs after redirects, while cookies come from the shared
		// store so sessions carry across calls.
		final HttpClientContext httpContext=HttpClientContext.adapt(rtsContext);
		method.setContext(httpContext);
		httpContext.setCookieStore(getCookieStore());
		httpContext.setAttribute(SERVICE_CONTEXT, service);

		// Same defaults as the client, but the socket timeout comes straight from the current
		// configuration; unlike getTimeouts, zero is not replaced by a default here.
		RequestConfig requestConfig = getRequestConfigBuilder()
			.setSocketTimeout( getConfiguration().getSocketTimeout() )
		.build();
		httpContext.setRequestConfig( requestConfig );

		// Sends the request and runs every challenge, login and replay step; afterwards method
		// holds the final response.
		executeWithAuthHandling( method, httpContext, wrapIOException, 0 );

		final int statusCode = method.getResponse().getStatusLine().getStatusCode();
		_logger.debug("Execute with authHandler returned " + statusCode); //$NON-NLS-1$

		// Responses relayed by the proxy are returned with their status unmapped, whatever it is.
		if (isResponseFromProxyTarget(method.getRequest())) {
			_logger.debug("Response from JFAM proxy - exiting"); //$NON-NLS-1$
			return statusCode;
		}

		switch (statusCode) {
		// A 302 that the redirect strategy declined is an error: over http it is reported as an
		// insecure protocol, since AuthRedirectStrategy refuses http-to-https redirects; over
		// https it becomes a generic HTTP error.
		case HttpStatus.SC_MOVED_TEMPORARILY:
			_logger.debug("Handling SC_MOVED_TEMPORARILY"); //$NON-NLS-1$

			String protocol = _targetHost.getSchemeName();
			if (protocol.compareToIgnoreCase("http") == 0) {//$NON-NLS-1$
				String message = NLS.bind(Messages.getClientString("ClientHttpUtil.ErrorInsecureHttpConnection"), method.getRequest().getURI(), new Object[] { "http", "https" });//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				throw new InsecureProtocolException(message, statusCode);
			} else {
				throwHttpClientError(httpContext, decodeExceptions);
			}
			throw new RuntimeException("Should never happen, above call to throwHttpClientError will always throw an exception"); //$NON-NLS-1$

		// A 401 left after challenge handling; the exception depends on the auth type and the
		// challenge recorded by getChallengeType. Example: USERIDPASSWD with a Basic challenge
		// means the credentials were rejected, while a Negotiate-only challenge means no user
		// credentials could be used.
		case HttpStatus.SC_UNAUTHORIZED:// 401
			_logger.debug("Handling SC_UNAUTHORIZED"); //$NON-NLS-1$
			final ChallengeType challengeType = method.getChallengeType();
			AuthenticationException exception;
			switch (_authenticationType) {
			case USERIDPASSWD:
				// presented userid/password credentials but failed to validate
				switch (challengeType) { 
				case BEARER:
				case BASIC:
					String message = NLS.bind(Messages.getClientString(NLS_INVALID_CREDENTIALS), method.getRequest().getURI(), new Object[]{});
					exception = new InvalidUserCredentialsException(message, statusCode);
					exception.setRequestUri(getAppropriateRequestURL(httpContext));
					exception.addHeaders(getHttp3ResponseHeaders(httpContext));
					throw exception;
				default:
					// the challenge offered no scheme that accepts userid/password credentials
					message = NLS.bind( Messages.getClientString( NLS_USERCREDENTIALS_NOT_POSSIBLE ), method.getRequest().getURI(), new Object[] {} );
					exception = new NoUserCredentialsAcceptedException( message, statusCode );
					exception.setRequestUri( getAppropriateRequestURL( httpContext ) );
					exception.addHeaders( getHttp3ResponseHeaders( httpContext ) );
					throw exception;
				}
			case KERBEROSSPNEGO:
				switch (challengeType) {
				case SPNEGO:
					// User's ticket is invalid - no way to handle this automatically since
					// we don't collect userid/password credentials.
					String message = NLS.bind(Messages.getClientString(NLS_KERBEROS_TICKET_INVALID), method.getRequest().getURI(), new Object[] {});
					exception = new KerberosInvalidTicketException(message, statusCode);
					exception.setRequestUri(getAppropriateRequestURL(httpContext));
					exception.addHeaders(getHttp3ResponseHeaders(httpContext));
					throw exception;
				default:
					// presented kerberos credentials but target does not use kerberos
					message = NLS.bind(Messages.getClientString(NLS_NO_TARGET_KERBEROS), method.getRequest().getURI(), new Object[] {});
					exception = new NoKerberosTargetException(message, statusCode);
					exception.setRequestUri(getAppropriateRequestURL(httpContext));
					exception.addHeaders(getHttp3ResponseHeaders(httpContext));
					throw exception;
				}
			// Client-certificate and unlisted types leave the switch and share the tail below,
			// which attaches the request URI and response headers.
			case CLIENTCERTS:
				final String message = NLS.bind(Messages.getClientString(NLS_CLIENTCERTIFICATE_NOT_ACCEPTED), method.getRequest().getURI(), new Object[] {});
				exception = new ClientCertificateNotAcceptedException(message, statusCode);
				break;
			default:
				final String baseMessage = NLS.bind(Messages.getClientString(NLS_UNAUTHORIZED_ERROR), method.getRequest().getURI(), new Object[] {});
				exception = new AuthenticationException(baseMessage, statusCode);
				break;
			}
			exception.setRequestUri(getAppropriateRequestURL(httpContext));
			exception.addHeaders(getHttp3ResponseHeaders(httpContext));
			throw exception;
		// 403, 501 and 503 each become a fixed exception type, carrying the reported request URI
		// and the response headers.
		case HttpStatus.SC_FORBIDDEN: // 403
			_logger.debug("Handling SC_FORBIDDEN"); //$NON-NLS-1$
			String message = NLS.bind(Messages.getClientString(NLS_FORBIDDEN_ERROR), method.getRequest().getURI(), new Object[] {});
			final AuthenticationException exp = new InsufficientRightsException(message, statusCode);
			exp.setRequestUri(getAppropriateRequestURL(httpContext));
			exp.addHeaders(getHttp3ResponseHeaders(httpContext));
			throw exp;
		case HttpStatus.SC_NOT_IMPLEMENTED: // 501
			_logger.debug("Handling SC_NOT_IMPLEMENTED"); //$NON-NLS-1$
			message = NLS.bind(Messages.getClientString(NLS_NOT_IMPLEMENTED_ERROR), method.getRequest().getURI(), new Object[] {});
			final ServiceNotAvailableException notImplemented = new ServiceNotAvailableException(message, statusCode);
			notImplemented.setRequestUri(getAppropriateRequestURL(httpContext));
			notImplemented.addHeaders(getHttp3ResponseHeaders(httpContext));
			throw notImplemented;
		case HttpStatus.SC_SERVICE_UNAVAILABLE:// 503
			_logger.debug("Handling SC_SERVICE_UNAVAILABLE"); //$NON-NLS-1$
			message = NLS.bind(Messages.getClientString(NLS_UNAVAILABLE_ERROR), method.getRequest().getURI(), new Object[] {});
			final ServiceNotAvailableException unavailable = new ServiceNotAvailableException(message, statusCode);
			unavailable.setRequestUri(getAppropriateRequestURL(httpContext));
			unavailable.addHeaders(getHttp3ResponseHeaders(httpContext));
			throw unavailable;
		// With handle404 false a 404 is returned for the caller to treat as absent; any other
		// status of 300 or more becomes an exception, and lower codes return normally.
		default:
			if (!handle404 && HttpStatus.SC_NOT_FOUND == statusCode) {
				_logger.debug("Immediately returning 404"); //$NON-NLS-1$
				return statusCode;
			}
			if (statusCode >= 300) {
				_logger.debug("Other > 300 status: " + statusCode); //$NON-NLS-1$
				throwHttpClientError(httpContext, decodeExceptions);
			}
			break;
		}
		return statusCode;
	}

	/**
	 * Resends the authorization request to the OP. If the OP answers with a SPNEGO challenge on a non-SPNEGO
	 * connection, that challenge is handled first. If the OP answers 200, the authorization request is sent again
	 * with Basic credentials cached for the identity provider host.
	 * 
	 * @param opHost
	 * @param authorizationRequest
	 * @param method
	 * @param httpContext
	 * @param wrapIOException
	 * @throws TeamServiceException
	 * @throws IOException
	 */
	private void handleAuthorizationServerChallenge( 
		final HttpHost opHost, 
		final HttpGet authorizationRequest, 
		final RequestResponsePair method, 
		final HttpClientContext httpContext, 
		boolean wrapIOException 
		) throws TeamServiceException, IOException {

		// The provider host is set before the reset so setInternalCredentials scopes the user's
		// credentials to it; cookies and the auth type survive the reset.
		_idpHost = opHost;
		resetInternalCredentials();

		_logger.debug( "OIDC resending authorization request without prompt = none" ); //$NON-NLS-1$

		// Sent to the provider host without the component configuration header.
		CloseableHttpResponse closeableResponse = executePrimitiveRequest( authorizationRequest, opHost, httpContext, wrapIOException, false );
		method.setResponse( closeableResponse );
		
		// A Negotiate challenge on a non-SPNEGO connection is declined through
		// handleSpnegoChallengeForNonSpnegoConnection, which may put a Basic retry's response on
		// method.
		if( closeableResponse.getStatusLine().getStatusCode() == 401 ) { //401
			final ChallengeType challengeType = getChallengeType( method );
			_logger.debug( "OIDC challenge type is %s", challengeType ); //$NON-NLS-1$
	
			if( challengeType == ChallengeType.SPNEGO && _authenticationType != ITeamServer.AuthenticationType.KERBEROSSPNEGO ) {
				handleSpnegoChallengeForNonSpnegoConnection( method, httpContext, wrapIOException );
			}
		}
			
		// On 200 the request is sent again with a Basic scheme pre-cached for the answering host,
		// so credentials go out without waiting for a challenge.
		if( closeableResponse.getStatusLine().getStatusCode() == 200 ) { //200
			_logger.debug( "OIDC resending authorization request with Basic credentials cached" ); //$NON-NLS-1$

			HttpClientUtils.closeQuietly( closeableResponse );
			
			//now set basic credential information after the reset
			_idpHost = httpContext.getTargetHost();
			// The context's target host is the host of the last exchange, which after redirects
			// may differ from opHost; credentials are re-scoped to it before the cache and
			// provider are built.
			this.resetInternalCredentials();
			
			final AuthCache authCache = new BasicAuthCache();
			authCache.put( _idpHost, new BasicScheme( Charset.forName( "UTF-8" ) ) ); //$NON-NLS-1$
			
			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider(); 
			
			AuthScope idpScope = new AuthScope(_idpHost.getHostName(), -1, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
			credentialsProvider.setCredentials( idpScope, new UsernamePasswordCredentials(getUserid(), getPassword()) );

			httpContext.setAuthCache( authCache );
			httpContext.setCredentialsProvider( credentialsProvider );
			
			//Set target scope
			httpContext.setAttribute( HttpClientContext.TARGET_AUTH_STATE, new AuthState() );
	
			//this flag tells the redirect strategy to clear the above resources once the Basic authentication has succeeded
			httpContext.setAttribute( RETRYING_AUTH_SERVER_CHALLENGE, Boolean.TRUE );
	
			closeableResponse = executePrimitiveRequest( authorizationRequest, opHost, httpContext, wrapIOException, true );
			
			method.setResponse( closeableResponse );
			
			// The flag applies only to the retried exchange; the context's auth entries are
			// removed afterwards so later requests on this context do not send them.
			httpContext.removeAttribute( RETRYING_AUTH_SERVER_CHALLENGE );
			
			//also clear out whatever Basic auth could have been left from the request
			_logger.debug( "OIDC clearing credentials for host %s", _idpHost.getHostName() ); //$NON-NLS-1$
			clearCredentialsInContext( httpContext );
		}
	}
	
	/**
	 * This is hit when we receive a Bearer challenge on a response.
	 * 
	 * If the response does not name an authorization endpoint, nothing is done and the caller continues. Otherwise
	 * the authorization request is sent with prompt=none; if the provider then reports that a login is required,
	 * the full authorization sequence is run.
	 * 
	 * @param method
	 * @param httpContext
	 * @param wrapIOException
	 * @throws TeamServiceException
	 * @throws IOException
	 */
	private void handleBearerChallenge( final RequestResponsePair method, final HttpClientContext httpContext, boolean wrapIOException ) throws TeamServiceException, IOException {
		
		final CloseableHttpResponse response = method.getResponse();

		// When this header is missing nothing is sent, and the 401 on method goes on to
		// handleAuthentication and then executeMethod's mapping.
		final Header opAuthorizationRequestHeader = response.getFirstHeader( AUTHORIZATION_REDIRECT_URL_HEADER );

		if (null != opAuthorizationRequestHeader) {

			try {
				final URIBuilder authorizationRequestUriBuilder = new URIBuilder( opAuthorizationRequestHeader.getValue() );
				
				// The 401 body is no longer needed once the header value has been parsed into a
				// builder.
				HttpClientUtils.closeQuietly( response );
				
				final URI authorizationRequestUri = authorizationRequestUriBuilder.build();
				

				_logger.debug( "OIDC Authorization uri: %s", authorizationRequestUri ); //$NON-NLS-1$

				// addParameter changes the builder itself and returns it, so
				// authorizationRequestUri was built beforehand to keep a copy without prompt=none
				// for the full login later.
				final URIBuilder authorizationRequestUriBuilderWithNoPrompt = authorizationRequestUriBuilder.addParameter( "prompt", "none" ); //$NON-NLS-1$ //$NON-NLS-2$
				
				//extract the host of the target Op and send to this the request.
				final HttpHost opHost = new HttpHost( 
					authorizationRequestUriBuilder.getHost(),
					authorizationRequestUriBuilder.getPort(),
					authorizationRequestUriBuilder.getScheme()
				);
				// The provider host comes from the URL itself; a URL with no explicit port yields
				// -1, which HttpHost treats as the scheme default.
				_logger.debug( "OIDC OP Host: %s", opHost ); //$NON-NLS-1$
				
				final HttpGet noPromptAuthorizationRequest = new HttpGet( authorizationRequestUriBuilderWithNoPrompt.build() );

				_logger.debug( "OIDC Authorization uri with prompt is none : %s", noPromptAuthorizationRequest.getURI() ); //$NON-NLS-1$

				// With prompt=none the provider answers without user interaction; a 200 carrying
				// the login-required header starts the full sequence, and any other 200 is taken
				// as having reached the resource.
				CloseableHttpResponse closeableResponse = executePrimitiveRequest( noPromptAuthorizationRequest, opHost, httpContext, wrapIOException, false );
				method.setResponse( closeableResponse );

				if( closeableResponse.getStatusLine().getStatusCode() == 200 ) { //200

					_logger.debug( "OIDC Authorization request with prompt is none returned 200" ); //$NON-NLS-1$
					
					final Header login_required_header = closeableResponse.getFirstHeader( AUTHORIZATION_LOGIN_REQUIRED_HEADER );

					if (null != login_required_header) {
						_logger.debug("OIDC login required header returned"); //$NON-NLS-1$

						HttpClientUtils.closeQuietly( closeableResponse );
						
						final HttpGet authorizationRequest = new HttpGet( authorizationRequestUri );
						handleAuthorizationServerChallenge( opHost, authorizationRequest, method, httpContext, wrapIOException );
					}
					_logger.debug("OIDC auth sequence reached protected resource"); //$NON-NLS-1$
				}
				else {
					_logger.debug( "OIDC Authorization request with prompt is none returned %s", closeableResponse.getStatusLine().getStatusCode() ); //$NON-NLS-1$
				}
			}
			catch( URISyntaxException exp ) {
				// A malformed header value becomes an IOException, which propagates to
				// executeMethod's caller.
				throw new IOException( exp );
			}
		}
		else{
			_logger.debug( "Bearer challenge received but target not developed with OIDC SDK" ); //$NON-NLS-1$
		}
	}
	
	/**
	 * A SPNEGO challenge {@link ChallengeType} was received in the response when the client was configured for a different authentication scheme. The configured auth
	 * scheme needs to be used but since we cannot use SPNEGO since the real SPNEGO engine is not initiated, the originating request will be sent back on the specified
	 * auth scheme 
	 * @param method
	 * @param httpContext
	 * @param wrapIOException
	 * @throws TeamServiceException 
	 * @throws IOException 
	 */
	private void handleSpnegoChallengeForNonSpnegoConnection( final RequestResponsePair method, final HttpClientContext httpContext, boolean wrapIOException ) throws TeamServiceException, IOException {

		_logger.debug("Handling SPNEGO challenge for non-SPNEGO connection type"); //$NON-NLS-1$

		// The context's request and host are those of the last exchange, which after redirects may
		// be another URL and host than the original.
		final HttpRequest lastRequest = httpContext.getRequest();
		final HttpHost lastHost = httpContext.getTargetHost();

		CloseableHttpResponse closeableResponse = method.getResponse();

		// After closing the 401, Content-Length is removed because HttpClient rejects a request
		// that already carries one when it adds its own; a bare Negotiate Authorization header
		// with no token is then sent to decline SPNEGO.
		HttpClientUtils.closeQuietly(closeableResponse);
		
		//add the 'don't match any scheme' authorization header and re-send the lastRequest
		lastRequest.removeHeaders( HttpHeaders.CONTENT_LENGTH );
		lastRequest.setHeader( HttpHeaders.AUTHORIZATION, NEGOTIATE_CHALLENGE_NAME );
		_logger.debug("Resending request %s with authorization header %s",lastRequest.getRequestLine().getUri(), NEGOTIATE_CHALLENGE_NAME); //$NON-NLS-1$
		
		closeableResponse = executePrimitiveRequest( lastRequest, lastHost, httpContext, wrapIOException, true );
		method.setResponse( closeableResponse );
		
		int status = closeableResponse.getStatusLine().getStatusCode();
		// A 403 means the server accepts nothing else for this connection; user/password and
		// certificate connections get the matching exception.
		if( status == 403 ) {
			switch (_authenticationType) {
			case USERIDPASSWD:
				String message = NLS.bind(Messages.getClientString(NLS_USERCREDENTIALS_NOT_POSSIBLE), lastRequest.getRequestLine().getUri(), new Object[] {});
				final AuthenticationException exp = new NoUserCredentialsAcceptedException(message, 403);
				exp.setRequestUri(getAppropriateRequestURL(httpContext));
				exp.addHeaders(getHttp3ResponseHeaders(httpContext));
				throw exp;
			case CLIENTCERTS:
				message = NLS.bind(Messages.getClientString(NLS_CLIENTCERTIFICATE_NOT_ACCEPTED), lastRequest.getRequestLine().getUri(), new Object[] {});
				final AuthenticationException exp1 = new ClientCertificateNotAcceptedException(message, 403);
				exp1.setRequestUri(getAppropriateRequestURL(httpContext));
				exp1.addHeaders(getHttp3ResponseHeaders(httpContext));
				throw exp1;
			default:
				throw new TeamServiceException("Unexpected authentication type leading to a 403 : " + _authenticationType); //$NON-NLS-1$
			}
		} else if( status == 401 ) {

			// A 401 offering Basic is retried below; Bearer or no recognised scheme leaves the 401
			// for the caller.
			final ChallengeType challengeType = getChallengeType( method );
			_logger.debug( "Challenge type is %s ", challengeType); //$NON-NLS-1$
			
			switch (challengeType) {
			case BASIC:
				// Basic is cached for this host and credentials scoped to it, and the Negotiate
				// header set earlier is removed before resending, since HttpClient adds no
				// Authorization header to a request that already has one.
				HttpClientUtils.closeQuietly(closeableResponse);

                //cache a Basic scheme and credentials for the host in our httpContext and re-send the request
                final AuthCache authCache = new BasicAuthCache();
                authCache.put( lastHost, new BasicScheme( Charset.forName( "UTF-8" ) ) ); //$NON-NLS-1$
                
        		final CredentialsProvider credentialsProvider = new BasicCredentialsProvider(); 
        		
        		AuthScope idpScope = new AuthScope(lastHost.getHostName(), -1, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
        		credentialsProvider.setCredentials( idpScope, new UsernamePasswordCredentials(getUserid(), getPassword()) );

                httpContext.setAuthCache( authCache );
                httpContext.setCredentialsProvider( credentialsProvider );
                
                httpContext.setAttribute( HttpClientContext.TARGET_AUTH_STATE, new AuthState() );
                
				//try the basic auth again
                lastRequest.removeHeaders( HttpHeaders.AUTHORIZATION );
                _logger.debug("Pro-actively set basic credentials and re-executed original request"); //$NON-NLS-1$
                
                closeableResponse = executePrimitiveRequest( lastRequest, lastHost, httpContext, wrapIOException, true );
                // Only the auth cache is dropped; the credentials provider set above stays in the
                // context for later exchanges.
                httpContext.removeAttribute( HttpClientContext.AUTH_CACHE );
				method.setResponse(closeableResponse);
				break;
				
			case BEARER:
			default:
				//we received a 401 but the challenge does not correspond to a scheme we are supporting
				//handing over to the caller for processing
			}
		}
	}

	/**
	 * attempts counts how many times handleAuthentication has already replayed the original
	 * request; it is 0 on the first call from executeMethod.
	 */
	private void executeWithAuthHandling(final RequestResponsePair method, final HttpClientContext httpContext, boolean wrapIOException, int attempts)
			throws TeamServiceException, IOException {
		
		HttpRequestBase originalRequest = method.getRequest();
		if( _logger.isDebugEnabled() ) {
			_logger.debug("Value of originalRequest URI: %s", originalRequest.getRequestLine() ); //$NON-NLS-1$
			_logger.debug("Value of originalRequest headers:\n%s", new StringAdaptor( originalRequest.getAllHeaders() ) ); //$NON-NLS-1$
		}
		
		// Always sent to _targetHost with the original request; redirects inside the client may
		// move it elsewhere, and the context then records where it ended.
		CloseableHttpResponse closeableResponse = executePrimitiveRequest( originalRequest, _targetHost, httpContext, wrapIOException, true );
		_logger.debug("Finished executing primitive request"); //$NON-NLS-1$
		method.setResponse(closeableResponse);
		
		switch (closeableResponse.getStatusLine().getStatusCode() ) {
		case HttpStatus.SC_UNAUTHORIZED: {

			// Only Negotiate on a non-SPNEGO connection and Bearer are handled here; any other 401
			// returns at once, skipping form login and replay, and executeMethod maps it.
			ChallengeType challengeType = getChallengeType( method );
			_logger.debug( "ChallengeType is ".concat( challengeType.toString() ) ); //$NON-NLS-1$
			switch( challengeType ) {
				case SPNEGO:
					if (_authenticationType != ITeamServer.AuthenticationType.KERBEROSSPNEGO) {
						handleSpnegoChallengeForNonSpnegoConnection( method, httpContext, wrapIOException );
						break;
					}
					return;
				case BEARER:
					handleBearerChallenge( method, httpContext, wrapIOException );
					break;
				case BASIC:
				default:
					return;
			}
			
			//fall through for form auth or re-execution
		}
		// Non-401 responses, and 401s handled above, go on to form-login detection and replay.
		default: {
			//nothing presently needed
		}
		}

		handleAuthentication(method, httpContext, wrapIOException, attempts);
	}

	/**
	 * Logs the context state around each send; returns at once unless debug logging is on, so the
	 * context reads cost nothing otherwise.
	 */
	private static void debug( String msg, final HttpClientContext httpContext ) {
		if( !_logger.isDebugEnabled() ) {
			return;
		}

		final HttpResponse contextResponse = httpContext.getResponse();
		final HttpRequest finalRequest = httpContext.getRequest();
		final HttpHost contextHost = httpContext.getTargetHost();
		final RouteInfo httpRoute = httpContext.getHttpRoute();
		final RequestConfig requestConfig = httpContext.getRequestConfig();
		
		if( msg != null ) {
			_logger.debug( msg );
		}
		if( finalRequest != null ) {
			_logger.debug( "Value of request: %s", finalRequest.getRequestLine() ); //$NON-NLS-1$
		}
		if( contextResponse != null ) {
			_logger.debug( "Value of context response headers:\n%s", new StringAdaptor( contextResponse.getAllHeaders() ) ); //$NON-NLS-1$
		}
		if( contextHost != null ) {
			_logger.debug( "Value of context host: %s", contextHost ); //$NON-NLS-1$
		}
		if( httpRoute != null ) {
			_logger.debug( "Value of route info: %s", httpRoute ); //$NON-NLS-1$
		}
		if( requestConfig != null ) {
			_logger.debug( "Value of request config: %s", requestConfig ); //$NON-NLS-1$
		}
	}

	/**
	 * Negotiate or Bearer ends the scan at the first header with that name, while Basic is kept
	 * only if neither appears. Example: Basic then Negotiate gives SPNEGO, Basic alone gives
	 * BASIC, no headers give NA; the result is also stored on method for executeMethod.
	 */
	private ChallengeType getChallengeType(final RequestResponsePair method) {
		ChallengeType challengeType = ChallengeType.NA;
		final CloseableHttpResponse response = method.getResponse();
		Header[] wwwAuthHeaders = response.getHeaders("WWW-Authenticate"); //$NON-NLS-1$
		for (Header wwwAuthHeader : wwwAuthHeaders ) {
			String challenge = wwwAuthHeader.getValue().toLowerCase(Locale.ENGLISH);
			if ( challenge.startsWith( NEGOTIATE_CHALLENGE_NAME ) ) {
				challengeType = ChallengeType.SPNEGO;
				break;
			}
			else if ( challenge.startsWith( BEARER_CHALLENGE_NAME ) ) {
				challengeType = ChallengeType.BEARER;
				break;
			}
			else if ( challenge.startsWith( BASIC_CHALLENGE_NAME ) ) {
				challengeType = ChallengeType.BASIC;
			}
		} // continue iterating until we find negotiate or bearer, otherwise keep our basic
		method.setChallengeType(challengeType);
		return challengeType;
	}

	/**
	 * Handles two cases left after challenges: a 200 carrying the form-login header, and a POST,
	 * PUT or DELETE that ended as a GET after redirects. Either replays the original request by
	 * recursing into executeWithAuthHandling.
	 */
	private void handleAuthentication(final RequestResponsePair method, final HttpClientContext httpContext, boolean wrapIOException, int attempts) throws TeamServiceException, IOException {
		_logger.debug("Entering handleAuthentication"); //$NON-NLS-1$

		Object requestMapping = httpContext.getAttribute(RtsContext.LAST_REQUEST);
		// getContextPath needs a hierarchical URI, which the request recorded by RtsContext always
		// has; the context's current request is only the fallback.
		final HttpRequest lastRequest = (requestMapping != null && requestMapping instanceof HttpRequest) ? (HttpRequest) requestMapping : httpContext.getRequest();
		final HttpHost lastHost = httpContext.getTargetHost();
		
		CloseableHttpResponse response = method.getResponse();
		
		int statusCode = method.getResponse().getStatusLine().getStatusCode();

		_logger.debug("Replay initially set to false"); //$NON-NLS-1$
		boolean replay = false;
		// Check for header form of auth required
		if (statusCode == HttpStatus.SC_OK && hasAuthRequiredHeader(response)) {
			// Form login only suits user/password connections: the three listed types throw an
			// exception explaining why, and USERIDPASSWD or any unlisted type goes on to the form
			// post.
			_logger.debug("Handling form-based authentication"); //$NON-NLS-1$
			
			HttpClientUtils.closeQuietly(response);

			AuthenticationException exp;
			switch (_authenticationType) {
			case KERBEROSSPNEGO: {
				exp = new NoKerberosTargetException(NLS.bind(Messages.getClientString(NLS_NO_TARGET_KERBEROS), method.getRequest().getURI().toString(), new Object[] {}));
				exp.setRequestUri(getAppropriateRequestURL(httpContext));
				exp.addHeaders(getHttp3ResponseHeaders(httpContext));
				throw exp;
			}
			case CLIENTCERTS: {
				exp = new ClientCertificateNotAcceptedException(NLS.bind(Messages.getClientString(NLS_CLIENTCERTIFICATE_NOT_ACCEPTED), method.getRequest().getURI().toString(), new Object[] {}));
				exp.setRequestUri(getAppropriateRequestURL(httpContext));
				exp.addHeaders(getHttp3ResponseHeaders(httpContext));
				throw exp;
			}
			case WINDOWSINTEGRATED: {
				exp = new WindowsLoginException(NLS.bind(Messages.getClientString("ClientHttpUtil.FailedWinAuth"), method.getRequest().getURI().toString(), new Object[]{getLoggedInUserCredentials()})); //$NON-NLS-1$
				exp.setRequestUri(getAppropriateRequestURL(httpContext));
				exp.addHeaders(getHttp3ResponseHeaders(httpContext));
				throw exp;
			}	
			default:
			}

			// Example: a last request for /ctx/service/x gives /ctx, so the form is posted to
			// /ctx/j_security_check on the last host.
			String lastPath = getContextPath( lastRequest );

			AuthScope scope = new AuthScope(_targetHost.getHostName(), -1, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
			// Looks up credentials for the target host scope; when they were scoped to a provider
			// host instead, none are found and an empty user and password are posted.
			UsernamePasswordCredentials credentials = (UsernamePasswordCredentials) getCredsProvider().getCredentials(scope);
			formBasedAuthenticate(lastPath, lastHost, getHttpClient(), credentials, httpContext);
			// Of course some implementations, like Tomcat, do not put a cookie
			// in the response and FORCE you to resend the request before
			// accepting the form-based credentials
			boolean isTomcat = isTomcat(response);
			if (isTomcat) {
				_logger.debug("Running on tomcat requires us to re-execute the last request %s" +  lastRequest.getRequestLine().getUri()); //$NON-NLS-1$
				response = executePrimitiveRequest( lastRequest, lastHost, httpContext, wrapIOException, true );
				method.setResponse(response);
				// The re-sent response serves only to complete the login; it is closed at once and
				// the original request is replayed below.
				HttpClientUtils.closeQuietly(response);
			}

			_logger.debug("Setting replay to true"); //$NON-NLS-1$
			replay = true;
		}

		String methodName = method.getRequest().getMethod();
		statusCode = response.getStatusLine().getStatusCode();
		boolean nonGet = methodName.equalsIgnoreCase("post") || methodName.equalsIgnoreCase("put") || methodName.equalsIgnoreCase("delete"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The original request needs to be replayed if:
		// 1. Somewhere along the redirection sequence this client was logged out (replay == true).
		// 2. The original request was POST/PUT/DELETE, the final response code is not an error (>= 300)
		//    and the last request sent was a GET.
		_logger.debug("Last request was a nonGet: " + nonGet); //$NON-NLS-1$

		// Example: a POST redirected to a login page whose final GET returns 200 is replayed; a
		// GET is never replayed by this rule.
		replay = replay || (nonGet && lastRequest.getRequestLine().getMethod().equalsIgnoreCase("get") && statusCode < 300); //$NON-NLS-1$

		_logger.debug("Setting replay to " + replay); //$NON-NLS-1$
		if (replay) {
			// With the check on greater than 10, attempts reaches 11 before this throws, so the
			// original request is sent at most 12 times.
			if(attempts>MAXIMUM_REPLAY_ATTEMPTS){
				_logger.debug("Replaying has reached more than maximum attempts: " + attempts); //$NON-NLS-1$
				throw new TeamServiceException("Replaying the original POST/PUT/DELETE request on a redirection sequence more than " + MAXIMUM_REPLAY_ATTEMPTS + " times"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// A POST whose servlet path begins with /oauth-authorize is never replayed, even when
			// the rules above ask for it; its current response is kept.
			if(!isPostToOAuthAuthorize(method.getRequest())){
				_logger.debug("Replaying the original POST/PUT/DELETE request on a redirection sequence, attempt " + attempts); //$NON-NLS-1$
				// The intermediate response is closed before the recursive call puts a new one on
				// method.
				HttpClientUtils.closeQuietly(response);
				executeWithAuthHandling( method, httpContext, wrapIOException, attempts+1 );
				return;
			} else {
				_logger.debug("a post to oauth authorize is exempt from replaying. Request was %s",method.getRequest().getURI()); //$NON-NLS-1$
			}
		}
		_logger.debug("No further authentication required"); //$NON-NLS-1$
	}

	public static String getLoggedInUserCredentials() {

			String userName = null;
			String os = System.getProperty("os.name"); //$NON-NLS-1$
			os = os != null ? os.toLowerCase(Locale.ROOT) : null;
			if (os != null && os.contains("windows")) { //$NON-NLS-1$
				userName = System.getenv("USERNAME"); //$NON-NLS-1$
				String userDomain = System.getenv("USERDOMAIN"); //$NON-NLS-1$

				userName = String.format("%s\\%s", userDomain == null ? UNKNOWN : userDomain, userName == null ? UNKNOWN : userName); //$NON-NLS-1$
			}
			else {
				userName = System.getenv("USER"); //$NON-NLS-1$
				userName = userName == null ? UNKNOWN : userName;
			}

		return userName; 
	}

	/**
	 * Strips the first path segment and compares the rest case-insensitively. Example: POST
	 * /ctx/OAuth-Authorize/x leaves /OAuth-Authorize/x, which matches; a path with a single
	 * segment never matches.
	 */
	private static boolean isPostToOAuthAuthorize(HttpRequest request) {
		final RequestLine line = request.getRequestLine();
		final boolean isPost = line.getMethod().equalsIgnoreCase(HttpPost.METHOD_NAME);
		if (isPost) {
			URI requestURI = URI.create(line.getUri());
			String path = requestURI.getPath();
			int indexOfSecondSlash = path.indexOf('/',1);
			if (indexOfSecondSlash > 0) {
				String servletPath = path.substring(indexOfSecondSlash);
				return servletPath.toLowerCase(Locale.ENGLISH).startsWith(OAUTH_AUTHORIZE_PREFIX);
			}
		}
		return false;
	}

	/**
	 * Returns the first path segment; a one-segment path such as /ctx is returned whole.
	 */
	private String getContextPath(HttpRequest request) {
		URI requestURI = URI.create(request.getRequestLine().getUri());
		String contextPath = requestURI.getPath();
		int index = contextPath.indexOf('/', 1);
		if (index > 0) {
			contextPath = contextPath.substring(0, index);
		}
		return contextPath;
	}

	// Does the response appear to come from tomcat?
	private boolean isTomcat(CloseableHttpResponse response) {
		boolean isTomcat = false;
		final Header serverHeader = response.getFirstHeader("Server"); //$NON-NLS-1$
		// Detection rests only on the Server header prefix; a server that omits the header is
		// treated as not needing the extra resend.
		if (serverHeader != null && serverHeader.getValue().startsWith("Apache-Coyote")) { //$NON-NLS-1$
			isTomcat = true;
		}
		return isTomcat;
	}

	/**
	 * Executes a single HTTP request against the given host, optionally adding the component configuration
	 * headers, and maps transport failures to the corresponding team service exceptions.
	 * 
	 * This method is called both for the actual service request and the replay
	 * of the original request (for POST/PUT/DELETE) if log out occurs in the
	 * midst of the execution of the original request.
	 * 
	 * @param request
	 * @param targetHost
	 * @param context
	 * @param wrapIOException
	 * @param addComponentInformation
	 * @return the response
	 * @throws TeamServiceException
	 * @throws IOException
	 */
	private CloseableHttpResponse executePrimitiveRequest( final HttpRequest request, final HttpHost targetHost, final HttpClientContext context, boolean wrapIOException, boolean addComponentInformation )
		throws TeamServiceException, IOException {
		
		_logger.debug("Entering executePrimitiveRequest"); //$NON-NLS-1$

		try {
			if (addComponentInformation) {
				// Add component configuration headers
				addComponentConfigurationHeaders(request);
			}

			debug( "PRIOR REQUEST EXECUTION CONTEXT", context ); //$NON-NLS-1$

			//tag the request with the spnego-related user agent
			Header userAgent = request.getFirstHeader( HttpHeaders.USER_AGENT );
			// Only a User-Agent header already on the request is extended; requests without one
			// are sent with the client default, which already ends in the suffix.
			if( userAgent != null ) {
				String newUserAgent = userAgent.getValue() + SPNEGO_ENABLED;
				_logger.debug( "Adjusted user agent to: " + newUserAgent );  //$NON-NLS-1$
				request.setHeader( HttpHeaders.USER_AGENT, newUserAgent );
			}
			
			// Goes through the call handler, so a handler given to the constructor sees every send
			// made by this method, including provider requests and replays.
			final CloseableHttpResponse response = primitiveRequestCallHandler.execute(targetHost, request, context);
			
			debug( "AFTER REQUEST EXECUTION CONTEXT", context ); //$NON-NLS-1$
			
			return response;
		} catch (ClientProtocolException e) {
			// Except UnresolvedAddressException, which is unchecked, each caught type is an
			// IOException subclass and must stay above the final clause; protocol errors alone
			// copy response headers from the context.
			final TeamServiceException ex =new TeamServiceException(
					httpErrorMessage(NLS_HTTP_ERROR_SERVICE, context, e), e);
			ex.addHeaders(getHttp3ResponseHeaders(context));
			ex.setRequestUri(getRequestUri(context));
			_logger.debug("executePrimitiveRequest - Throwing HttpException");//$NON-NLS-1$
			throw ex;
		} catch (ConnectTimeoutException e) {
			final ConnectionException ex = new ConnectionException(httpErrorMessage(NLS_HTTP_ERROR_TIMEOUT, context,e), e);
			ex.setRequestUri(getRequestUri(context));
			_logger.debug("executePrimitiveRequest - Throwing ConnectTimeoutException");//$NON-NLS-1$
			throw ex;
		} catch (NoHttpResponseException e) {
			final NoResponseException ex = new NoResponseException(httpErrorMessage(NLS_HTTP_ERROR_NO_RESPONSE, context, e), e);
			ex.setRequestUri(getRequestUri(context));
			_logger.debug("executePrimitiveRequest - Throwing NoHttpResponseException");//$NON-NLS-1$
			throw ex;
		} catch (SocketException e) { //includes java.net.ConnectionReset, java.net.Connection refused, etc
			final ConnectionException c =new ConnectionException(httpErrorMessage( NLS_HTTP_ERROR_SOCKET, context, e), e);
			c.setRequestUri(getRequestUri(context));
			_logger.debug("executePrimitiveRequest - Throwing SocketException");//$NON-NLS-1$
			throw c;
		} catch( UnresolvedAddressException e ) {
			final HostUnknownException ex = new HostUnknownException(httpErrorMessage(NLS_HTTP_ERROR_INVALID, context, e), e);
			ex.setRequestUri(getRequestUri(context));
			_logger.debug("executePrimitiveRequest - Throwing UnresolvedAddressException");//$NON-NLS-1$
			throw ex;
		} catch (UnknownHostException e) {
			_logger.debug("Handling UnknownHostException");//$NON-NLS-1$
			final HostUnknownException ex = new HostUnknownException(httpErrorMessage(NLS_HTTP_ERROR_UNKNOWN_HOST, context, e), e);
			ex.setRequestUri(getRequestUri(context));
			_logger.debug("executePrimitiveRequest - Throwing UnknownHostException");//$NON-NLS-1$
			throw ex;
		} catch (IOException e) {
			// With wrapIOException false the caller receives any other IOException unchanged
			// instead of a TeamServiceException.
			if( wrapIOException ) {
				final TeamServiceException ex = new TeamServiceException(httpErrorMessage(NLS_HTTP_ERROR, context, e), e);
				ex.setRequestUri(getRequestUri(context));
				_logger.debug("executePrimitiveRequest - Throwing TeamServiceException");//$NON-NLS-1$
				throw ex;
			} else {
				_logger.debug("executePrimitiveRequest - Throwing catch-all IOException");//$NON-NLS-1$
				throw e;
			}
		}

	}
	
	private static String getRequestUri( HttpContext context ) {
		final HttpClientContext clientContext = HttpClientContext.adapt( context );
		final HttpRequest request = clientContext.getRequest();
		final HttpHost host = clientContext.getTargetHost();
		
		final URI requestUri;
		try {
			requestUri = URIUtils.rewriteURI( URI.create( request.getRequestLine().getUri() ), host );
		} catch( URISyntaxException exp ) {
			_logger.debug( "Error determining request Uri: %s", exp.getMessage() ); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		
		return requestUri.toString();
	}
	
	/**
	 * Copies the context's last response headers into the commons-httpclient Header type the
	 * exceptions accept; returns null when there is no response.
	 */
	private static org.apache.commons.httpclient.Header[] getHttp3ResponseHeaders( HttpContext context ) {
		final HttpClientContext clientContext = HttpClientContext.adapt( context );
		final HttpResponse response = clientContext.getResponse();
		
		if( response == null ) {
			return null;
		}
		
		final Header[] headers = response.getAllHeaders();
		if( headers == null ) {
			return null;
		}
		
		final org.apache.commons.httpclient.Header[] newHeaders = new org.apache.commons.httpclient.Header[ headers.length ];
		for( int i = 0; i < headers.length; ++i ) {
			newHeaders[i] = new org.apache.commons.httpclient.Header( 
				headers[i].getName(), 
				headers[i].getValue() 
			);
		}
		
		return newHeaders;
	}

	/**
	 * The template gets the exception message, or its class name when the message is null, then
	 * the request line URI, which is empty when the context has no request.
	 */
	private String httpErrorMessage(final String messageKey, final HttpContext context, final Exception e) {
		final HttpClientContext clientContext = HttpClientContext.adapt( context );
		final String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
		
		String uri = ""; //$NON-NLS-1$
		final HttpRequest request = clientContext.getRequest();
		if( request != null ) {
			uri = request.getRequestLine().getUri();
		}
		
		final String s = NLS.bind(Messages.getServerString(messageKey), msg, new Object[] { uri });
		
		return s;
	}

	/**
	 * Add component configuration headers to a request
	 * 
	 * @param request
	 */
	private static void addComponentConfigurationHeaders(HttpRequest request) {
		// NULL arguments
		if (request == null) {
			_logger.debug("addComponentConfigurations - null method argument"); //$NON-NLS-1$
			return;
		}

		// Check if the header value has already been set
		Header requestHeader = request.getFirstHeader("X-com-ibm-team-configuration-versions"); //$NON-NLS-1$

		// Header already present
		if (requestHeader != null) {
			_logger.debug("addComponentConfigurations - component configuration header present"); //$NON-NLS-1$
			return;
		}

		// Get a list of all the component configurations in this process
		List<ComponentConfiguration> componentConfigurations = ComponentConfigurationRegistry.INSTANCE.getComponentConfigurations();
		// The registry covers every component configuration in this process, not only the
		// caller's; an empty list adds no header.
		if (componentConfigurations.size() < 1) {
			_logger.debug("addComponentConfigurations - null component configuration"); //$NON-NLS-1$
			return;
		}

		// Serialize the header
		String headerValue = ComponentConfigurationRegistry.formatConfigurationsForHttpHeader(componentConfigurations);

		// Add the request header
		request.setHeader("X-com-ibm-team-configuration-versions", headerValue); //$NON-NLS-1$
		_logger.debug("addComponentConfigurations - component configuration header added"); //$NON-NLS-1$
	}
	
	/**
	 * For requests through the repository's proxy path, reports the target named in the uri query
	 * parameter instead of the proxy URL. A 401 is translated only when the proxy marked it with
	 * its header, and without that parameter the proxy URL is kept.
	 */
	private String getAppropriateRequestURL(HttpContext context) {
		URI u = URI.create( getRequestUri( context ) );
		if (!isProxyUri(u)) {
			return u.toString();
		}
		HttpResponse response = HttpClientContext.adapt(context).getResponse();
		if (response == null) {
			return u.toString();
		}
		int code = response.getStatusLine().getStatusCode();
		if (code == 401) {
			Header[] headers = response.getHeaders(FROM_WEBUI_PROXY_HEADER);
			if (headers == null || headers.length == 0) {
				return u.toString();
			}
		}
		Map<String, String[]> parms = UriUtil.parseQueryParameters(u.getQuery());
		String[] uriParm = parms.get(PROXY_URI_PARM);
		if (uriParm == null || uriParm.length == 0) {
			return u.toString();
		}
		return uriParm[0];
	}

	/**
	 * True when the request has the same authority as the proxy URI and its path starts with the
	 * proxy path; an unparseable proxy URI logs an error and counts as no match.
	 */
	private boolean isProxyUri(URI requestUri) {
		URI proxyUri = null;
		try {
			proxyUri = new URI(buildProxyUri());
		} catch (URISyntaxException e) {
			_logger.error("Error resolving proxy URI: %s", e.getMessage()); //$NON-NLS-1$
			return false;
		}
		if (!HostUtil.authorityEquiv(requestUri, proxyUri))
			return false;
		if (UriUtil.startsWithPath(proxyUri, requestUri))
			return true;
		return false;
	}

	/**
	 * Plain concatenation, so proxy forms its own segment only when the repository URL ends in a
	 * slash.
	 */
	private String buildProxyUri() {
		String repoUri = getRepositoryURL();
		return repoUri + PROXY_CONTEXT_SEGMENT;
	}

	// Must always throw an error. How the error is constructed depends on
	// whether the request is service request or a request to authenticate to
	// to other servers.

	private void throwHttpClientError(final HttpContext context, boolean decodeExceptions ) throws TeamServiceException {
		// The response and service are read back from the context that executeMethod filled.
		final HttpClientContext clientContext = HttpClientContext.adapt( context );
		final HttpResponse response = clientContext.getResponse();
		final RemoteTeamService service = (RemoteTeamService) clientContext.getAttribute(SERVICE_CONTEXT);
		
		// The reason phrase is URL-decoded with the platform default charset before it enters the
		// message.
		final String decodedStatusText = URLDecoder.decode( response.getStatusLine().getReasonPhrase() );
		
		final int statusCode = response.getStatusLine().getStatusCode();
		final String message;
		// Example: a service call answering 500 gets a message from the service's toString, 500
		// and the phrase; without a service only the code and phrase are bound.
		if (service == null) {
			final String template = Messages.getServerString(NLS_REMOTE_HTTP_ERROR);
			message = NLS.bind(template, statusCode, new Object[] { decodedStatusText });
		}
		else {
			final String template = Messages.getServerString(NLS_GENERAL_ERROR);
			message = NLS.bind(template, service.toString(), new Object[] { statusCode, decodedStatusText });
		}

		TeamServiceException exception = new TeamServiceException(message, statusCode);
		exception.setRequestUri(getAppropriateRequestURL(context));
		exception.addHeaders(getHttp3ResponseHeaders(clientContext));
		// Use service != null as a rough measure that this is a
		// request for a service (i.e., not user authentication)
		if (decodeExceptions) {
			// With decoding on, a JSON error body is decoded for non-service requests and a SOAP
			// fault for service requests, and attached as the cause.
			if (service == null) {
				appendReadException(exception, context);
			} else {
				appendNestedException(exception, context);
			}
		}

		// A decoded VersionMismatchException becomes the thrown type, with the original exception
		// as its cause, so callers can catch the mismatch directly.
		Throwable cause = exception.getCause();
		if (cause instanceof VersionMismatchException) {
			exception = new VersionMismatchException(cause.getMessage(), exception, statusCode);
		}
		throw exception;
	}

	/**
	 * Decodes a JSON error body only when Content-Type names exactly the JSON media type, falling
	 * back to the ISO8859 constant without a charset; a missing Content-Type still tries to
	 * decode. Any charset, read or parse failure leaves the exception unchanged.
	 */
	private static void appendReadException(TeamServiceException exp, HttpContext context) {
		final HttpClientContext clientContext = HttpClientContext.adapt( context );
		final HttpResponse response = clientContext.getResponse();

		Header responseHeader = response.getFirstHeader(CONTENT_TYPE_HEADER);
		String encoding = HttpUtil.CharsetEncoding.ISO8859.toString();
		if (responseHeader != null) {
			//only a single JSON content type is decoded
			HeaderElement[] elements = responseHeader.getElements();
			//sanity
			if( elements.length != 1 ) {
				return;
			}

			String type = elements[0].getName();
			if (!HttpUtil.MediaType.JSON.toString().equals(type)) {
				return;
			}
			NameValuePair nvp = elements[0].getParameterByName("charset"); //$NON-NLS-1$
			if (nvp != null) {
				encoding = nvp.getValue();
			}
		}

		HttpEntity entity = null;
		Throwable cause = null;
		try {
			entity = response.getEntity();
			if (entity == null) {
				return;
			}
			byte[] body = EntityUtils.toByteArray(entity);
			//reset the entity so that its content can be re-read later
			response.setEntity(new ByteArrayEntity(body));
			
			// Unknown or illegal charset names fail here and are caught below.
			final Charset cs = Charset.forName(encoding);
			//return value intentionally not closed - just becomes garbage.
			final Reader r = new InputStreamReader( new ByteArrayInputStream( body ), cs );
			final IDeserializer2 deserializer = IDeserializer2.FACTORY.newInstance(HttpUtil.MediaType.JSON, null);
			cause = deserializer.deserializeException(r, RemoteTeamServer.class.getClassLoader(), null);
		} catch( IllegalCharsetNameException e ) {
			//an unusable charset in the content type is silently ignored
			return;
		} catch (UnsupportedCharsetException e) {
			//an unusable charset in the content type is silently ignored
			return;
		} catch (IOException e) {
			return;
		} catch (SerializeException e) {
			return;
		}

		// Walks to the deepest throwable because initCause fails on one whose cause has already
		// been set.
		Throwable walker = exp;
		while (walker.getCause() != null) {
			walker = walker.getCause();
		}
		//attach the decoded exception as the root cause
		walker.initCause(cause);
	}

	/**
	 * Demarshals the body as a SOAP envelope and, when it holds a fault, rebuilds the server's
	 * exception as the cause and marks the exception as coming from the server. Any failure, such
	 * as a body that is not SOAP, is logged at debug and leaves it without a cause.
	 */
	private void appendNestedException(TeamServiceException exception, HttpContext context) {
		WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
		try {
			Envelope envelope = demarshallEnvelope(webServicesMarshaller, context);
			Body body = envelope.getBody();
			if (body != null) {
				Fault fault = body.getFault();
				if (fault != null) {
					Throwable throwable = constructExceptionFromFault(fault, context);

					if (throwable != null) {
						// initCause works here because throwHttpClientError creates the exception
						// without a cause.
						exception.initCause(throwable);
						exception.setFromServer(true);
					}
				}
			}
		} catch (Throwable e) {
			_logger.debug("Exception thrown during the marshalling of appendNestedException: %s", e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Decoding uses the class loader of the service stored in the context; throwHttpClientError
	 * only reaches this path when that service is non-null.
	 */
	private Throwable constructExceptionFromFault(Fault fault, HttpContext context) {
		RemoteTeamService service = (RemoteTeamService) context.getAttribute(SERVICE_CONTEXT);
		return MarshallerUtil.decodeFault(fault, service.getServiceClassLoader());
	}

	/**
	 * Buffers the whole body and puts a byte-array copy back so it can still be read afterwards;
	 * any Content-Encoding header equal to gzip, ignoring case, makes the bytes be read through
	 * GZIP. No entity throws a MarshallingException, which appendNestedException absorbs.
	 */
	private static Envelope demarshallEnvelope(WebServicesMarshaller webServicesMarshaller, HttpContext context) throws IOException, MarshallingException {
		final HttpClientContext clientContext = HttpClientContext.adapt( context );
		final HttpResponse response = clientContext.getResponse();
		final HttpRequest request = clientContext.getRequest();
		
		boolean gzipped = false;
		Header[] headers = response.getHeaders("Content-Encoding"); //$NON-NLS-1$
		if (headers == null) {
			headers = new Header[0];
		}
		for (int i = 0; i < headers.length; ++i) {
			if (headers[i].getValue().equalsIgnoreCase("gzip")) { //$NON-NLS-1$
				gzipped = true;
			}
		}
		final HttpEntity entity = response.getEntity();
		if (entity == null) {
			String message = NLS.bind(Messages.getServerString("ClientHttpUtil.EmptyResponse"), request.getRequestLine(), new Object[] {}); //$NON-NLS-1$
			throw new MarshallingException( MarshallingExceptionReasonCode.CANNOT_DEMARSHAL_LITERAL, message );
		}

		// consume the entire response, and restore the entity so it can be read again later
		byte[] content = EntityUtils.toByteArray(entity);
		response.setEntity(new ByteArrayEntity(content));
		
		InputStream responseStream = new ByteArrayInputStream(content);
		
		if (gzipped) {
			responseStream = new GZIPInputStream(responseStream, 8192);
		}
		
		return (Envelope) webServicesMarshaller.demarshalInputStreamToObject(responseStream);
	}

	/**
	 * Inspects the request, not the response: the header must be present and parse as true, so any
	 * other value such as yes gives false.
	 */
	private static boolean isResponseFromProxyTarget(HttpRequest request) {
		Header proxyHeader = request.getFirstHeader(VIA_PROXY_HEADER);
		boolean retVal = proxyHeader != null && Boolean.parseBoolean(proxyHeader.getValue());
		_logger.debug("isResponseFromProxyTarget - return = %s", retVal); //$NON-NLS-1$
		return retVal;
	}

	/**
	 * Is the response indicating that authentication requested?
	 * 
	 * @param response
	 * @return
	 */
	protected static boolean hasAuthRequiredHeader(HttpResponse response) {
		final Header formAuthMsg = response.getFirstHeader(FORM_AUTH_HEADER);
		// Exact, case-sensitive match; authfailed does not count as a login request.
		return (formAuthMsg != null) && (formAuthMsg.getValue().equals(FORM_AUTH_REQUIRED_MSG));
	}

	// Log into the server
	private void formBasedAuthenticate(String repoPath, HttpHost targetHost, CloseableHttpClient httpClient, UsernamePasswordCredentials storedCredentials, HttpClientContext context) throws AuthenticationException {
		_logger.debug("Entering formBasedAuthenticate");  //$NON-NLS-1$
		
		// Example: /ctx becomes /ctx/, so the form is posted to /ctx/j_security_check.
		if (!repoPath.endsWith(SLASH)) {
			repoPath += SLASH;
		}

		String formAuthURI = repoPath + FORM_AUTH_URI;

		_logger.debug( "formAuthURI: %s", formAuthURI ); //$NON-NLS-1$
		
		HttpPost postMethod = new HttpPost(formAuthURI);

		// Missing credentials post an empty user and password; the server's answer is then handled
		// by the header checks below.
		if (storedCredentials == null) {
			storedCredentials = new UsernamePasswordCredentials("", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		List<NameValuePair> parms = new ArrayList<>();
		parms.add(new BasicNameValuePair(FORM_AUTH_USER_FIELD, (storedCredentials.getUserName() != null ? storedCredentials.getUserName() : ""))); //$NON-NLS-1$
		parms.add(new BasicNameValuePair(FORM_AUTH_PASSWORD_FIELD, (storedCredentials.getPassword() != null ? storedCredentials.getPassword() : ""))); //$NON-NLS-1$
		CloseableHttpResponse response = null;
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parms, Consts.UTF_8);
			postMethod.setEntity(entity);
			
			RequestConfig oldConfig = context.getRequestConfig();
			// Redirects are off for the post so its 302 can be inspected; the previous config goes
			// back on the context in finally even when execute fails.
			RequestConfig newConfig = getRequestConfigBuilder().setRedirectsEnabled(false).build();
			context.setRequestConfig(newConfig);
			
			int rc;
			try {
				debug( "CONTEXT PRIOR TO EXECUTION: ", context ); //$NON-NLS-1$

				// Sent straight through the client, bypassing the call handler and the component
				// configuration header.
				response = httpClient.execute( targetHost, postMethod, context );

				debug( "CONTEXT AFTER EXECUTION: ", context ); //$NON-NLS-1$

				rc = response.getStatusLine().getStatusCode();
				_logger.debug( "statusCode: %d", rc ); //$NON-NLS-1$
			}
			finally {
				//cleanup
				context.setRequestConfig( oldConfig );
			}
			
			//see if this is a failed auth cycle
			Header authHeader = response.getFirstHeader("X-com-ibm-team-repository-web-auth-msg"); //$NON-NLS-1$
			// After the post, authrequired means the post itself was challenged and is reported as
			// a server configuration error, authfailed means wrong credentials, and any other
			// value is unexpected.
			if (authHeader != null) {
				if (authHeader.getValue().equals("authrequired")) { //$NON-NLS-1$
					throw new AuthenticationException(MessageFormat.format(Messages.getClientString(NLS_SERVER_CONFIG_ERROR), FORM_AUTH_URI));
				} else if (authHeader.getValue().equals("authfailed")) { //$NON-NLS-1$
					final AuthenticationException exp = new InvalidUserCredentialsException(Messages.getClientString(NLS_INVALID_CREDENTIALS));
					exp.setRequestUri(getAppropriateRequestURL(context));
					exp.addHeaders(getHttp3ResponseHeaders(context));
					throw exp;
				} else {
					throw new AuthenticationException(MessageFormat.format(Messages.getClientString(NLS_SERVLET_ERROR), "authrequired", "authfailed", authHeader.getValue())); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			
			// A 302 counts as success unless its Location contains /auth/authfailed; any status
			// other than 302 or 200 is an error whose message cites 302 as the expected code.
			if (rc == HttpStatus.SC_MOVED_TEMPORARILY) {
				String redirectURI = response.getFirstHeader("Location").getValue(); //$NON-NLS-1$
				if ( redirectURI.matches( "^.*/auth/authfailed.*$" ) ) { //$NON-NLS-1$
					final InvalidUserCredentialsException exp = new InvalidUserCredentialsException(Messages.getClientString(NLS_INVALID_CREDENTIALS));
					exp.setRequestUri(getAppropriateRequestURL(context));
					exp.addHeaders(getHttp3ResponseHeaders(context));
					throw exp;
				}
			} else if (rc != HttpStatus.SC_OK) {
				String msg = MessageFormat.format(Messages.getClientString(NLS_UNEXPECTED_STATUS), formAuthURI, HttpStatus.SC_MOVED_TEMPORARILY, rc);
				throw new AuthenticationException(msg);
			}
		}
		catch (ClientProtocolException e) {
			// Transport failures during login become AuthenticationException with the original
			// kept as cause.
			String msg = MessageFormat.format(Messages.getClientString(NLS_UNEXPECTED_LOGIN_ERROR), e.getMessage());
			_logger.trace("formBasedAuthenticate - throwing AuthenticationException - %s", msg); //$NON-NLS-1$
			throw new AuthenticationException(msg, e);
		} catch (IOException e) {
			String msg = MessageFormat.format(Messages.getClientString(NLS_UNEXPECTED_LOGIN_ERROR), e.getMessage());
			_logger.trace("formBasedAuthenticate - throwing AuthenticationException - %s", msg); //$NON-NLS-1$
			throw new AuthenticationException(msg, e);
		} finally {
			if( response != null ) {
				HttpClientUtils.closeQuietly( response );
			}
		}
	}
	
	// this is specific to the jazz authenticated servlet
	public static int visitAuthenticatedURL(String repoPath, HttpHost targetHost, CloseableHttpClient httpClient, HttpContext context) throws TransportAuthException {
		_logger.debug("Entering visitAuthenticatedUrl: repoPath=%s; targetHost=%s", repoPath, targetHost);  //$NON-NLS-1$
		
		// Example: /ctx gives a GET for /ctx/authenticated/identity; the status is returned for
		// the caller to judge, and any exception, runtime ones included, becomes
		// TransportAuthException.
		if (!repoPath.endsWith(SLASH)) {
			repoPath += SLASH;
		}
		HttpGet authenticatedURL = new HttpGet(repoPath + "authenticated/identity"); //$NON-NLS-1$

		_logger.debug("Path: %s", authenticatedURL.getURI().getPath() ); //$NON-NLS-1$
		
		int statusCode = 0;
		CloseableHttpResponse response = null;
		
		try {
			response = httpClient.execute( targetHost, authenticatedURL, context );
			statusCode = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			String msg = MessageFormat.format(Messages.getClientString(NLS_UNEXPECTED_LOGIN_ERROR), e.getMessage());
			_logger.trace("visitAuthenticatedURL - throwning TransportAuthException: %s", msg); //$NON-NLS-1$
			throw new TransportAuthException(msg, e);
		} finally {
			if( response != null ) {
				HttpClientUtils.closeQuietly( response );
			}
		}
		
		_logger.debug("HTTP status code after touching \"%s\": %d", authenticatedURL.getURI().getPath(), statusCode); //$NON-NLS-1$
		return statusCode;
	}

	/**
	 * True only when both user name and password contain non-whitespace text; null credentials
	 * count as undefined.
	 */
	protected static boolean credDefined( final UsernamePasswordCredentials storedCredentials ) {
		String storedUsername = null;
		String storedPassword = null;
		
		if( storedCredentials != null ) {
			storedUsername = storedCredentials.getUserName();
			storedPassword = storedCredentials.getPassword();
		}

		return !isBlank(storedUsername) && !isBlank(storedPassword);
	}

    private static boolean isBlank(String s) {
    	if( s == null || s.trim().isEmpty() ) {
    		return true;
    	}
    	
    	return false;
    }

	/**
	 * Check if Windows Integrated Authentication is available
	 */
	public static boolean isWindowsAuthAvailable() {
		// The domain check is on unless the property is set to something other than true (ignoring
		// case); with it on, a session without USERDNSDOMAIN is reported unavailable without
		// asking WinHttpClients.
		Boolean checkDomain = Boolean.valueOf(System.getProperty("integratedWinAuth.CheckDomain", "true")); //$NON-NLS-1$ //$NON-NLS-2$
		if (checkDomain && System.getenv("USERDNSDOMAIN") == null) { //$NON-NLS-1$
			return false;
		}
		return WinHttpClients.isWinAuthAvailable();
	}
	
	/**
	 * Follows redirects for the six listed methods, not only safe ones, and carries the original
	 * request's headers onto each redirected request.
	 */
	private static class AuthRedirectStrategy extends DefaultRedirectStrategy {
		private static String[] METHODS = new String[] {
			HttpDelete.METHOD_NAME, //
			HttpGet.METHOD_NAME, //
			HttpHead.METHOD_NAME, //
			HttpOptions.METHOD_NAME, //
			HttpPost.METHOD_NAME, //
			HttpPut.METHOD_NAME
		};
		
		/**
		 * Case-insensitive; a method outside the list, such as PATCH, is not redirected on 302 or
		 * 307.
		 */
		protected boolean isRedirectable( String method ) {
			_logger.debug( "Entering isRedirectable: %s", method ); //$NON-NLS-1$
			
			for( String name : METHODS ) {
				if( name.equalsIgnoreCase( method ) ) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Redirects 302 (unless it goes from http to https) and 307 for the methods in METHODS, and always redirects 303.
		 */
		public boolean isRedirected(
			final HttpRequest request, 
			final HttpResponse response,
			final HttpContext context
		) throws ProtocolException {
		
			final int statusCode = response.getStatusLine().getStatusCode();
			final String method = request.getRequestLine().getMethod();
			final Header locationHeader = response.getFirstHeader("location"); //$NON-NLS-1$
			
			_logger.debug( "Entering isRedirected: statusCode=%d; method=%s; locationHeader=%s", statusCode, method, locationHeader ); //$NON-NLS-1$
			
			switch (statusCode) {
	        case HttpStatus.SC_MOVED_TEMPORARILY:

	        	// The target host attribute is the host of the request being redirected; only an
	        	// http target is checked, so https-to-http redirects are still followed.
	        	HttpHost target_host = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);            	
	        	
				if (target_host != null && "http".equalsIgnoreCase(target_host.getSchemeName()) && locationHeader != null){ //$NON-NLS-1$
					//if http to https, don't handle it.
					URI redirectTarget = URI.create(locationHeader.getValue());
					if ("https".equalsIgnoreCase(redirectTarget.getScheme())) { //$NON-NLS-1$
						return false;
					}				
				}
	        	
	            // A 302 without a Location header is not followed.
	            return isRedirectable(method) && locationHeader != null;
	        // A 303 is followed for any method, even one not listed.
	        case HttpStatus.SC_SEE_OTHER:
	            return true;
	        case HttpStatus.SC_TEMPORARY_REDIRECT:
	        	return isRedirectable(method);
	        // 301, 308 and every other code are not followed; with 300 or more they reach
	        // executeMethod and become errors.
	        default:
	            return false;
	        } //end of switch
		}
		
		@Override
		public HttpUriRequest getRedirect( 
			HttpRequest request, 
			HttpResponse response, 
			HttpContext context 
		) throws ProtocolException {
		
			_logger.debug( "Entering getRedirect: locationHeader=%s", response.getFirstHeader( HttpHeaders.LOCATION ) ); //$NON-NLS-1$
			
			//preserve all original headers after the redirection
			final Header[] originalHeaders;
			// Headers come from the wrapped original, so those the client itself added while
			// executing the previous hop are not copied; it adds fresh ones for the new hop.
			if( request instanceof HttpRequestWrapper ) {
				originalHeaders = ( (HttpRequestWrapper)request ).getOriginal().getAllHeaders();
			}
			else{
				originalHeaders = request.getAllHeaders();
			}
			
			// super.getRedirect picks the method and target; for example a POST answered with 302
			// or 303 becomes a GET, the case handleAuthentication detects and replays.
			final HttpUriRequest redirectRequest = super.getRedirect( request, response, context );
			
			//replace the headers of the new request with the original ones
			redirectRequest.setHeaders( originalHeaders );
			
			//don't send the service version header over again now that we're going to someplace new
			final Header serviceVersionHeader = redirectRequest.getFirstHeader( "X-com-ibm-team-service-version" ); //$NON-NLS-1$
			if( serviceVersionHeader != null ) {
				redirectRequest.removeHeader( serviceVersionHeader );
			}
			
			// The flag and auth state come from handleAuthorizationServerChallenge; only after its
			// pre-cached Basic succeeded are the context's credentials removed, so they are not
			// sent to the next host in the chain.
			final Object retryingAuthServerChallenge = context.getAttribute( RETRYING_AUTH_SERVER_CHALLENGE );
			final Object authState = context.getAttribute( HttpClientContext.TARGET_AUTH_STATE );
			//once the flagged Basic authentication has succeeded, clear the credential information for the next step in the handshake
			if( retryingAuthServerChallenge != null
				&& ((Boolean)retryingAuthServerChallenge).booleanValue() == true
				&& authState != null
				&& ((AuthState)authState).getState() == AuthProtocolState.SUCCESS
			) {
				_logger.debug( "OIDC clearing credentials before redirecting to %s", redirectRequest.getURI() ); //$NON-NLS-1$
				clearCredentialsInContext( context );
			}
			
			return redirectRequest;
		}
		

	}

	/**
	 * Records every scheme it creates so dispose can release them all; the list is guarded by a
	 * lock because concurrent requests may create schemes.
	 */
	private static class RtsWindowsNegotiateSchemeFactory extends WindowsNegotiateSchemeFactory {
		ArrayList<WindowsNegotiateScheme> all = new ArrayList<WindowsNegotiateScheme>();
		Object lock = new Object();

		public RtsWindowsNegotiateSchemeFactory() {
			super( (String) null );
		}

		@Override
		public AuthScheme create( final HttpContext context ) {
			WindowsNegotiateScheme as = (WindowsNegotiateScheme) super.create( context );

			synchronized( lock ) {
				all.add( as );
			}

			return as;
		}

		/**
		 * Called from closeHttpClient; clearing the list lets the same factory serve the next
		 * client.
		 */
		public void dispose() {
			synchronized( lock ) {
				for( WindowsNegotiateScheme s :  all ) {
					s.dispose();
				}
				all.clear();
			}
		}
	}
	
	//this makes the Apache HttpClient 'debug' message much nicer to look 
	//  at, which is very helpful for a complex spnego handshake debug session
	private static class StringAdaptor {
		Header[] _headers;
		
		/**
		 * Text is only built in toString, so the header list is formatted only if the logger
		 * formats this argument.
		 */
		public StringAdaptor( Header[] headers ) {
			_headers = headers;
		}
		
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			
			for( Header header : _headers ) {
				builder.append( header );
				builder.append( '\n' );
			}
			
			return builder.toString();
		}
	}
	
	/**
	 * Also stores each request the client puts under HTTP_REQUEST as LAST_REQUEST, unless its URI
	 * is opaque; handleAuthentication reads it to find where a redirect chain ended.
	 */
	private static class RtsContext extends BasicHttpContext { 
		private static final String LAST_REQUEST = "rts.last.request"; //$NON-NLS-1$

		@Override
		public void setAttribute( String id, Object obj ) {
			if( id.equals( HttpCoreContext.HTTP_REQUEST ) && ( obj instanceof HttpRequest ) ) {
				final HttpRequest request = (HttpRequest)obj;

				//only remember requests with a hierarchical URI
				URI requestURI = URI.create(request.getRequestLine().getUri());
				if (!requestURI.isOpaque()) {
					super.setAttribute( LAST_REQUEST, request );
				}
			}

			// The standard attribute is always stored, so HttpClientContext.getRequest still
			// returns the latest request of any kind.
			super.setAttribute( id, obj );
		}
	}
}
