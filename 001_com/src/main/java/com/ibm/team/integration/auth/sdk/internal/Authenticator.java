/*
 * Authenticates servlet requests against an OpenID Connect authorization server and keeps the
 * resulting principals in caches and in a shared session store. authenticate tags the request as
 * browser or XHR and hands off to internalAuthenticate. That method reads the client parameters
 * from the servlet context and discovers the server endpoints once. processAuthentication then
 * tries, in order, an Authorization header (bearer introspection or basic credentials run through
 * an implicit flow), LTPA cookies for non-browser clients, and the identity cookie. If none of
 * these works, requestAuthorization answers with a 401 challenge. The auth code callbacks check
 * the state parameter and exchange the code. The other methods get tokens through client
 * credentials, impersonation or refresh, and cache the coverage map under coverageLock.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorUtil;
import com.ibm.team.integration.auth.sdk.IAuthenticator;
import com.ibm.team.integration.auth.sdk.IAuthenticatorResponseWriter;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.ISessionStateProvider;
import com.ibm.team.integration.auth.sdk.ISignoutAction;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.http.DateFormatterUtil;
import com.ibm.team.integration.core.common.http.JSONEntity;
import com.ibm.team.integration.core.common.http.UriUtil;
import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.integration.core.common.util.JWTTokenUtil;
import com.ibm.team.integration.core.common.util.JsaClaims;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;
import com.nimbusds.jose.JOSEException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * One instance serves a servlet context and is shared by concurrent requests. The caches, the
 * lazily built helper, the coverage map and the functional user token are the mutable state, each
 * with its own lock or volatile field. Nearly every method reaches the authorization server
 * through authenticatorHelper, so initializeParameters must have succeeded before they run.
 */
public final class Authenticator implements IAuthenticator {
	
	/**
	 * Simple system property which, when set to true, adds an extra debugger 
	 * trap to the generated page
	 */
	private static final String AUTHENTICATOR_JS_DEBUG = "com.ibm.team.integration.auth.sdk.authJsDebug";
	
	
	
	/**
	 * Set this system property to true
	 * to run the SDK in testing mode. 
	 * 
	 * The testing mode exposes a testing API that is not meant
	 * to be present in production runtimes!
	 */
	public static final boolean testMode = Boolean.getBoolean("com.ibm.team.integration.sdk.test");	
	
	
	/** request attribute used to store the redirect uri */
	public static final String REDIRECT_URI_ATTRIBUTE_NAME = "redirect_uri";
	
	
	/** Drives the loading of the correct sha 256 library */
	private static final String Sha256Parameter = "crypto_js=rollups/sha256.js".replace("/","%2F");
	/** Drives the loading of the correct base64 decoder code */
	private static final String EncBase64Parameter = "crypto_js=components/enc-base64-min.js".replace("/","%2F");
	
	
	/** 
	 * The boolean request attribute to store a boolean as to whether the request 
	 * is coming from a browser. 
	 */
	public static final String REQUEST_FROM_BROWSER = "interal_request_from_browser";
	
	/** 
	 * The boolean request attribute to store a boolean as to whether the request 
	 * is coming from an XMLHttpRequest in a browser. 
	 */
	public static final String REQUEST_FROM_XHR = "internal_request_from_xhr";
	
	private static final ILog _logger = Log.getLogger(Authenticator.class);
	private static final MessageBundle _messages = Messages.bundle;
	
	
	
	/* Member variables			*/
	
	private final CloseableHttpClient httpClient;
	/**
	 * Static, so every instance writes its JSON error bodies through the same writer. It is used
	 * only when a challenge or bad request response is produced.
	 */
	private final static IAuthenticatorResponseWriter responseWriter = AuthenticatorUtil.getAuthenticatorResponseWriter();
	/**
	 * Stays null until initializeEndpoints builds it from the discovery document. Methods such as
	 * requestAuthorization, checkBearerAccess and the token grants dereference it directly and
	 * rely on an earlier successful initializeParameters call.
	 */
	private AuthenticatorHelper authenticatorHelper = null;
	
	/**
	 * Node-local copy of the session state. getJsaPrincipalForIdentity looks here before asking
	 * sessionStateProvider. Entries carry the local session expiry passed to
	 * setJsaPrincipalForIdentity.
	 */
	private IdentityForStringCache identityForCookieCache; // key: identity cookie, value: identity
	/**
	 * Filled by checkBearerAccess after a successful introspection. Each entry lives until the
	 * expiry of the introspected token, so repeated requests with the same token skip the server
	 * call.
	 */
	private IdentityForStringCache identityForAccessTokenCache; // key: access token, value: identity
	/**
	 * The key is the encoded form produced by AuthenticatorUtil.createEncodedBasicCredentials, so
	 * two headers with the same user and password share one entry even when their percent-encoding
	 * differed.
	 */
	private IdentityForStringCache identityForBasicCredsCache; // key: base64 of user:password, value: identity
	/**
	 * Keyed by the "name=value" string built by LtpaCredentials, so cookies with the same value
	 * under different names are cached separately.
	 */
	private IdentityForStringCache identityForLtpaTokenCache; // key: ltpa token key=value, value: identity	

	/**
	 * True only when the constructor created the client itself. shutdown closes the client only in
	 * that case, leaving a caller-supplied client to its owner.
	 */
	private final boolean httpClientCloseable;
	private final ServletContext servletContext;
	/**
	 * Holds each principal as JSON under its identity cookie value. A cluster node without a local
	 * cache entry can rebuild the principal from it.
	 */
	private final ISessionStateProvider sessionStateProvider;
	
	/**
	 * Absolute expiry of the coverage map in epoch milliseconds. The value 0 makes the check now >
	 * coverageExpiryTime true, so the next read fetches a fresh map.
	 */
	private volatile long coverageExpiryTime = 0l;
	/**
	 * Normalized URIs that each end in '/'. The field is replaced as a whole by updateCoverageMap
	 * and is read or reset only while coverageLock is held.
	 */
	private volatile URI[] coverageMap = null;
	/**
	 * Serializes fetching and reading the coverage map, so a reader never sees an array that is
	 * only partly filled.
	 */
	private Object coverageLock = new Object();
	
	/**
	 * Obtained lazily through double-checked locking in accessTokenAsFunctionalUser; volatile
	 * makes the fully built token visible to threads that skip the lock. Reset to null whenever
	 * authentication state is cleared.
	 */
	private volatile AccessToken functionalUserAccessToken = null;
	private final Object functionalUserAccessTokenLock = new Object();
	/**
	 * Keyed by the impersonated user id. clearApplicationAuthenticationState leaves it untouched,
	 * unlike the functional user token.
	 */
	private AccessTokenForStringCache impersonatedUserAccessTokenCache;
	
	/**
	 * Makes sure that concurrent cache misses for impersonated tokens run one impersonation grant
	 * at a time. The cache is checked again inside the lock.
	 */
	private final Object impersonationLock = new Object();
	/**
	 * Guards the read of the old principal and its replacement by a new identity cookie, for both
	 * basic credentials and the auth code callback. Two callbacks for one browser therefore cannot
	 * interleave those steps.
	 */
	private final Object authCodeFlowSessionLock = new Object();
	/**
	 * getAndSet(true) returns false only on the first call, so the unprotected setup warning is
	 * logged once per instance.
	 */
	private AtomicBoolean printedSetupWarning = new AtomicBoolean(false);
	
	
	/**
	 * Form-style URL codec over UTF-8. It encodes a space as '+' and decodes '+' back to a space;
	 * state values, client ids and callback URIs all pass through it.
	 */
	private URLCodec codec = new URLCodec("UTF-8");
	
	
	
	/* Constructors and construction helpers		*/
	
	
	public Authenticator(ServletContext servletContext,
			CloseableHttpClient httpClient, ISessionStateProvider sessionStateProvider)
					throws AuthenticatorException 
	{
		// A null client means this instance builds its own client from the servlet context and
		// takes ownership of it.
		if(httpClient == null){
			this.httpClient = AuthenticatorHelper.createHttpClient(servletContext);
			this.httpClientCloseable = true;
		} else {
			this.httpClient = httpClient;
			this.httpClientCloseable = false;
		}
		
		this.servletContext = servletContext;
		
		// init caches
		this.identityForCookieCache = new IdentityForStringCache();
		this.identityForAccessTokenCache = new IdentityForStringCache();
		this.identityForBasicCredsCache = new IdentityForStringCache();
		this.identityForLtpaTokenCache = new IdentityForStringCache();
		this.impersonatedUserAccessTokenCache = new AccessTokenForStringCache();
		// Stored as given. cleanState later casts it to LocalSessionStateProvider, so test mode
		// assumes that implementation.
		this.sessionStateProvider = sessionStateProvider;
	}
	

	
	
	
	
	/* Authenticator API methods 			*/
	
	@Override
	public HttpServletRequest authenticate(HttpServletRequest request,
	        HttpServletResponse response, IAuthenticationConfiguration authConfig) throws AuthenticatorException
    {
		// A request that already carries a JsaPrincipal, for example one that has been wrapped
		// before, is returned unchanged and none of the request attributes below are set.
		java.security.Principal userPrincipal = request.getUserPrincipal();
		if( (userPrincipal!=null) && (userPrincipal instanceof JsaPrincipal) ){
			return request;
		}
		
		String userAgentHeader = request.getHeader("User-Agent");
		// Browser detection only looks at the User-Agent prefix. "Mozilla/5.0 (...)" gives true,
		// while a command-line client's "curl/..." or a missing header gives false.
		boolean browserRequest = (userAgentHeader!=null && ( userAgentHeader.startsWith("Mozilla") || userAgentHeader.startsWith("Opera")) );
		// processAuthentication and requestAuthorization read this attribute back and unbox it
		// with a cast, so it has to be set before internalAuthenticate runs.
		request.setAttribute(REQUEST_FROM_BROWSER, browserRequest);
		
		if(browserRequest){
			String xRequestedWithHeader = request.getHeader("X-Requested-With");
			boolean isXhrRequest = (xRequestedWithHeader != null && xRequestedWithHeader.equals("XMLHttpRequest"));
			request.setAttribute(REQUEST_FROM_XHR, isXhrRequest);
		} else {
			// The XHR flag is always stored, even for non-browser requests, because
			// requestAuthorization unboxes it and a missing attribute would yield null.
			request.setAttribute(REQUEST_FROM_XHR, false); // even when not set, this parameter should be set to false
		}
		
		IJsaPrincipal authenticatedUser = internalAuthenticate(request, response, authConfig);
		
		// A null result means no user was established, and a challenge or error response may
		// already have been written, so the caller should not process the request further.
		if(authenticatedUser != null){
			return new AuthenticatedHttpRequest(request, authenticatedUser);
		} else {
			return null;	
		}
    }
	
	
	@Override
	public void requestAuthenticationCheck(HttpServletRequest request, HttpServletResponse response, IAuthenticationConfiguration authConfig) throws AuthenticatorException {
		// Only requests already authenticated by this class are checked; any other principal or
		// none leaves the response untouched.
		Principal userPrincipal = request.getUserPrincipal();
		
		if ((userPrincipal == null) || (!(userPrincipal instanceof JsaPrincipal))) {
			return;
		}
		
		// If we have a setup user, we don't need to check for authentication
		if (((JsaPrincipal) userPrincipal).isSetupUser()) {
			// Setup users have no tokens to build a redirect from, so they are skipped.
			return;
		}
		
	    /*
	     * At this point, we know that we already have a valid JsaPrincipal, so we can build up a redirect URL
	     * 
	     * Template of OIDC parameters - note that security_token1 and security_token2 are included in the state parameter
	     * 
	     *  *	GET <authorization_endpoint>?
		 * 		response_type=code&
		 * 		prompt=none&
		 * 		client_id=<client_id>& 
		 *  	state=security_token1%3D<hashed_random_cookie_value>%26security_token2%3Dnone%26scope%3D<provided_scope>%26impersonation%3D<impersonation>&
		 *  	scope=<provided_scope>&
		 *  	redirect_uri=<servicesUri>&
		 *  	id_token_hint=<id_token>&
		 *  	nonce=<a_new_random_uuid>
		 *  HTTP/1.1
    	 */
	    final String clientId = ((JsaPrincipal) userPrincipal).getAccessToken().getClientId();
	    // The callback is the absolute context URI joined with the jsa service name.
	    // isJsaServiceWhichSkipsAuthentication lets the resulting code or error callback through.
	    final String signinCallBack = UriUtil.getAbsoluteContextUri(request, authConfig.getJsaServiceName());
	    final String idToken = ((JsaPrincipal) userPrincipal).getIdToken();
	    // A fresh nonce for each silent re-authentication redirect.
	    final String nonce = UUID.randomUUID().toString();
	    // Scopes come from the current token's boolean array, so the silent request asks for the
	    // same rights the user already holds.
	    final String scopes = AuthenticatorHelper.serializeScopes(((JsaPrincipal) userPrincipal).getAccessToken().getScope());
		final boolean impersonation = ((JsaPrincipal) userPrincipal).getAccessToken().isImpersonationPermitted();
		
	    // A new JSA_CSRF_ cookie goes onto the response, and only its SHA-256 base64 hash goes
	    // into the state. parseStateParameter later hashes each incoming JSA_CSRF_ cookie and
	    // looks for a match.
	    String csrfCookie = setCsrfCookie(response);
	    csrfCookie = hashValue(csrfCookie);
	    // security_token2 is the literal "none" and no return entry is present, so
	    // parseStateParameter yields a null returnUri and skips its return-URI hash comparison for
	    // this flow.
	    String state = String.format("security_token1=%s&security_token2=none&scope=%s&impersonation=%s", csrfCookie, scopes, String.valueOf(impersonation));
	    final String authorizeEndpoint = authenticatorHelper.getEndPoint("authorization_endpoint");
	    
	    try {
	    	// prompt=none asks the server not to show a login page. It answers at the callback
	    	// with either a code or error=login_required. Each value is URL-encoded, so the '&'
	    	// and '=' inside state stay inside one parameter.
	    	String authRequestUriValue = String.format("%s?response_type=code&prompt=none&client_id=%s&state=%s&scope=%s&redirect_uri=%s" +
	    			"&id_token_hint=%s&nonce=%s",
	    			 				authorizeEndpoint, codec.encode(clientId), codec.encode(state), 
	    			 						codec.encode(scopes), codec.encode(signinCallBack), codec.encode(idToken),
	    			 						codec.encode(nonce));
	    	// A 303 See Other makes the browser follow the Location with a GET.
	    	response.setStatus(HttpServletResponse.SC_SEE_OTHER);
	    	response.setHeader("Location", authRequestUriValue);
	    	
	    } catch (EncoderException e) {
			// The codec only throws for an unsupported charset, so this is reported as an internal
			// SDK error with status 500.
			IMessage msg = _messages.message("Authenticator.SdkError");
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500, e);
		}
	}
	
	
	/* Authenticate helpers			*/
	
	private IJsaPrincipal internalAuthenticate(HttpServletRequest request,
			HttpServletResponse response, IAuthenticationConfiguration authConfig)
			throws AuthenticatorException {
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Attempting to authenticate request \"%s\"",
					request.getRequestURL().toString());
		}
		
		// The service name is needed both for the callback skip check and for building callback
		// URIs, so a missing name is a configuration error.
		if (authConfig.getJsaServiceName() == null) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			throw new AuthenticatorException(msg,
					"missing_jsa_service_name", 500);
		}
		
		// Callbacks to the jsa service (crypto script, code, error or id_token) must not be
		// challenged again, or the login round-trip could never finish. They proceed as the setup
		// user.
		if (isJsaServiceWhichSkipsAuthentication(request, authConfig.getJsaServiceName())) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("The request \"%s\" is permitted through because it identified as accessing the jsa service in a certain capacity",
						request.getRequestURL().toString());				
			}
			return authConfig.getSetupUser();
		}
		
		// A null result means the client parameters are not configured yet. The setup user is
		// returned so that the setup service can be reached, and the warning is logged only once.
		String[] clientIdSecretAndAuthUrl = initializeParameters(true);
		if(clientIdSecretAndAuthUrl == null){
			if (!this.printedSetupWarning.getAndSet(true)) {
				IMessage unprotectedAccessToSetupService = _messages.message("Authenticator.UnprotectedAccessToSetup");
				_logger.warn(unprotectedAccessToSetupService);
			}
			return authConfig.getSetupUser();
		}
		
		// Read from the servlet context on each request and may be null; it is passed into every
		// principal built below.
		Map<String, String[]> groupRolesMap = getGroupRolesMap();
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Authenticating request \"%s\"",
					request.getRequestURL().toString());
		}
		
		// The array from initializeParameters holds client id, client secret and authorization
		// server URL at indexes 0, 1 and 2.
		IJsaPrincipal authenticatedUser = processAuthentication(request, response,
				authConfig,
				clientIdSecretAndAuthUrl[0],
				clientIdSecretAndAuthUrl[1],
				clientIdSecretAndAuthUrl[2],
				groupRolesMap);
		
		if (_logger.isDebugEnabled()) {
			if (authenticatedUser != null) {
				_logger.debug(
						"Request \"%s\" authenticated for user \"%s\"",
						new Object[] { request.getRequestURL().toString(),
								authenticatedUser.getUserId() });
			} else {
				_logger.debug("Request \"%s\" failed to authenticate",
						request.getRequestURL().toString());
			}
		}
		
		return authenticatedUser;
	}	
	
	
	/**
	 * setupPermitted decides whether missing configuration yields null (setup mode) or an
	 * AuthenticatorException with status 500. Only the main authenticate path passes true;
	 * confirmIdentity and setIdentityFromAuthCodeFlow pass false.
	 */
	@SuppressWarnings("unchecked")
	protected String[] initializeParameters(boolean setupPermitted)
			throws AuthenticatorException {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Initializing and verifying Authenticator client parameters ");
		}
		
		// The servlet context attribute must be a Map whose entries are Strings. The generic cast
		// below is not checked at runtime.
		Object clientParametersAsObject = servletContext.getAttribute("client_parameters");
		if (clientParametersAsObject == null) {
			if (setupPermitted) {
				return null;
			} else {
				String developerMessage = String
						.format("The servlet context is missing the required attribute \"%s\"",
								"client_parameters");
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				throw new AuthenticatorException(msg,
						"_missing_client_parameters", 500, null,
						developerMessage, false);
			}
		}

		// A value of the wrong type is rejected whether or not setup mode is permitted.
		if (!(clientParametersAsObject instanceof Map<?, ?>)) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			String devMessage = String
					.format("The servlet context has attribute \"%s\", but it does not have the type \"java.util.Map\"",
							"client_parameters");
			throw new AuthenticatorException(msg,
					"client_parameters_not_map", 500, devMessage);
		}

		Map<String, String> clientParameters = (Map<String, String>) clientParametersAsObject;

		final String clientId = clientParameters.get("client_id");
		final String clientSecret = clientParameters.get("client_secret");
		final String authUrl = clientParameters.get("auth_url");

		// The three required entries are checked in order, and the first missing one decides the
		// error code, for example "_client_parameters_without_client_id".
		if (clientId == null) {
			if (setupPermitted) {
				return null;
			} else {
				String developerMessage = String
						.format("The provided client parameters are missing an entry for \"%s\"",
								"client_id");
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				throw new AuthenticatorException(msg,
						"_client_parameters_without_client_id", 500, null,
						developerMessage, true);
			}
		}
		
		if (clientSecret == null) {
			if (setupPermitted) {
				return null;
			} else {
				String developerMessage = String
						.format("The provided client parameters are missing an entry for \"%s\"",
								"client_secret");
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				throw new AuthenticatorException(msg,
						"_client_parameters_without_client_secret", 500, null,
						developerMessage, true);
			}
		}
		
		if (authUrl == null) {
			if (setupPermitted) {
				return null;
			} else {
				String developerMessage = String
						.format("The provided client parameters are missing an entry for \"%s\"",
								"auth_url");
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				throw new AuthenticatorException(msg,
						"_client_parameters_without_auth_url", 500, null,
						developerMessage, true);
			}
		}
		
		// Discovery happens at most once per instance. Once the helper exists, a later call with a
		// different auth_url does not rediscover the endpoints.
		initializeEndpoints(authUrl);
		
		return new String[] {clientId, clientSecret, authUrl};
	}	
	
	
	private boolean isJsaServiceWhichSkipsAuthentication(HttpServletRequest request, String jsaServiceName) {
		_logger.debug("provided jsa service name: %s",jsaServiceName);

		String servletPath = request.getServletPath();
		_logger.debug("ServletPath: %s",servletPath);
		
		if (servletPath.isEmpty()) {
			servletPath = request.getPathInfo();
			_logger.debug("Adjusted ServletPath: %s",servletPath);
		}
		
		// The leading slash is removed and the rest trimmed, so "/jsa/signin" becomes
		// "jsa/signin", which startsWith matches for service name "jsa".
		String servletPathWithoutStartingSlash = servletPath.isEmpty() ? "" : servletPath.substring(1, servletPath.length()).trim();
		_logger.debug("ServletPath without slash: %s",servletPathWithoutStartingSlash);
		
		boolean isJsaService = (jsaServiceName!=null) && servletPathWithoutStartingSlash.startsWith( jsaServiceName );
		
		_logger.debug("Determined to be jsa service: %s",isJsaService);
		
		// Being under the jsa service is not enough. A plain request to it is still authenticated,
		// and only one of the four callback parameters lets it through.
		if (isJsaService) {
			String cryptoJsParameter = request.getParameter("crypto_js");
			if (cryptoJsParameter != null) {
				// the crypto js javascript code is sent (under the main jsa
				// endpoint)
				return true;
			}

			String errorParameter = request.getParameter("error");
			if (errorParameter != null) {
				// the authorization server is sending error codes
				return true;
			}

			String codeParameter = request.getParameter("code");
			if (codeParameter != null) {
				// the authorization server is sending back the code
				return true;
			}

			String idTokenParameter = request.getParameter("id_token");
			if (idTokenParameter != null) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * getEndpoints throws on any failure before the helper is assigned, so a failed discovery
	 * leaves the field null and the next call tries again.
	 */
	protected boolean initializeEndpoints(String authUrl)
			throws AuthenticatorException {
		AuthenticatorHelper _authenticatorHelper = this.authenticatorHelper;
		if (_authenticatorHelper == null) {
			// Double-checked locking on this instance ensures concurrent first requests perform
			// only one discovery.
			synchronized (this) {
				_authenticatorHelper = this.authenticatorHelper;
				if (_authenticatorHelper == null) {
					Map<String, String> endPointMap = getEndpoints(authUrl);
					_authenticatorHelper = this.authenticatorHelper = new AuthenticatorHelper(
							endPointMap);
				}
			}
		}
		if (_authenticatorHelper != null) {
			return true;
		}
		return false;
	}
		
	
	/**
	 * Every request gets a fresh BasicCookieStore, so cookies set by one exchange with the server
	 * are not sent on a later one. Each hop of the implicit flow is a separate execute call.
	 */
	private <T> T execute(HttpUriRequest uriRequest,
			IResponseHandler<T> responseHandler) throws AuthenticatorException {
		CloseableHttpResponse response = null;
		try {
			HttpClientContext httpClientContext = HttpClientContext.create();
			httpClientContext.setCookieStore(new BasicCookieStore());
			// The response is closed in finally right after the handler returns, so a handler must
			// read the entity fully before returning.
			response = this.httpClient.execute(uriRequest, httpClientContext);
			return responseHandler.handle(response);
		} catch (ClientProtocolException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");
			throw new AuthenticatorException(msg,
					"_http_client_protocol_exception", 500, e);
		} catch (IOException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");
			throw new AuthenticatorException(msg, "_http_client_io_exception",
					500, e);
		} finally {
			HttpClientUtils.closeQuietly(response);
		}
	}	
	
	
	/** 
	 * Uses the .well-known/openid-configuration endpoint of the authorization server
	 * to discover its endpoints. We use those later.
	 * 
	 * Throws an AuthenticatorException if the call generates an error.
	 */
	public Map<String, String> getEndpoints(String authUrl)
			throws AuthenticatorException {
		_logger.debug("Entering getEndpoints");

		if (authUrl == null) {
			IMessage msg = _messages.message("Authenticator.SdkError");
			String developerMessage = String
					.format("The authorization server url cannot possibly be null at this point");
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500,
					developerMessage);
		}
		
		URI discoveryUrl;
		try {
			// The discovery path is appended to the configured URL as is, so an authUrl of X
			// becomes X/.well-known/openid-configuration.
			discoveryUrl = new URI(authUrl + "/.well-known/openid-configuration");
		} catch (URISyntaxException e) {
			IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", authUrl);			
			String developerMessage = String.format("The authorization discovery url \"%s\" has syntactic problems", authUrl + "/.well-known/openid-configuration");
			throw new AuthenticatorException(msg, "_invalid_auth_server_url", 500, e, developerMessage);
		}
		HttpGet request = new HttpGet(discoveryUrl);
		request.setHeader(HttpHeaders.ACCEPT, "application/json");

		return execute(request, new IResponseHandler< Map <String, String > >() {
			@Override
			public Map<String, String> handle(HttpResponse response)
					throws AuthenticatorException {
		    	final int status = response.getStatusLine().getStatusCode();
				// A non-200 answer is read as a JSON error body, and its error and
				// error_description go into the developer message of a 502.
				if (status != HttpStatus.SC_OK) {
					IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", authUrl);			
					
					JSONObject errorResponse = AuthenticatorUtil.getJSONResponse(response);
					String _errorCode = (String) errorResponse.get("error");
					String _errorDescription = (String) errorResponse.get("error_description");
					String developerMessage = String.format("The authorization discovery url \"%s\" is not returning an expected response. It has error code %s and description \"%s\"", authUrl + "/.well-known/openid-configuration", _errorCode, _errorDescription);
			    	throw new AuthenticatorException(msg, "_invalid_auth_server_url", 502, developerMessage);
				}				
				JSONObject result;
		    	try {
					result = JSONEntity.getJSONObject(response);
				} catch (IOException e) {
					IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", authUrl);			
					String developerMessage = String.format("The authorization discovery url \"%s\" is producing an IOException", authUrl + "/.well-known/openid-configuration");
			    	throw new AuthenticatorException(msg, "_invalid_auth_server_url", 502, e, developerMessage);
				}
				// An empty discovery document is treated like an unreachable server, because no
				// endpoint could be looked up from it.
				if (result == null || result.size() == 0) { 
					IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", authUrl);			
					String developerMessage = String.format("The authorization discovery url \"%s\" is not returning entries", authUrl + "/.well-known/openid-configuration");
					throw new AuthenticatorException(msg, "_invalid_auth_server_url", 502, developerMessage);
				}
				_logger.debug("Result from discovery service \"%s\": %s", discoveryUrl, result);
				// The parsed JSONObject itself becomes the endpoint map that AuthenticatorHelper
				// is built from.
				return result; 
			}
		} );
	}
	
	/** Returns the discovered endpoint for the key, or null before the endpoints are discovered */
	public String getEndpoint(String key) {
		// Before initializeEndpoints has run there is no helper, so null is returned rather than
		// triggering discovery.
		if (this.authenticatorHelper == null) {
			return null;
		}
		return this.authenticatorHelper.getEndPoint(key);
	}	
	
	private IJsaPrincipal checkBearerAccess(final String accessToken, final HttpServletRequest incomingRequest, final HttpServletResponse incomingResponse,
			final IAuthenticationConfiguration authConfig, final String clientId, final String clientSecret, final String authUrl, final Map<String, String[]> groupRolesMap)
					throws AuthenticatorException {
		
		// A cache hit returns the earlier principal without contacting the server until the
		// token's cached expiry passes.
		IdentityCacheEntry identityCacheEntry = this.identityForAccessTokenCache.get(accessToken);
		if(identityCacheEntry != null){
			if (_logger.isDebugEnabled()) {
				_logger.debug("Found accessToken in the cache");
			}
			return identityCacheEntry.getIdentity();
		}
		
		// The introspection request carries the client id and secret, so the server can
		// authenticate this application as the caller.
		HttpGet introspectionRequest = this.authenticatorHelper.getIntrospectionRequest(clientId, clientSecret, accessToken);
		IJsaPrincipal authenticatedUser = this.execute(introspectionRequest, new IResponseHandler<IJsaPrincipal>() {
			
			@Override
			@SuppressWarnings({"unchecked"})
			public IJsaPrincipal handle(HttpResponse introspectionResponse)
					throws AuthenticatorException, IOException {
				final int status = introspectionResponse.getStatusLine().getStatusCode();
		    	// Any status other than 200 ends in throwUnexpectedResponseTypeError, which always
		    	// throws a 502.
		    	if(status == HttpStatus.SC_OK){
		    		JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(introspectionResponse.getEntity())));
		    		
		    		Object activeObject = jsonObject.get("active");
		    		// The introspection answer must contain a Boolean "active"; a missing field or
		    		// a String "true" is treated as a server protocol error.
		    		if( (activeObject == null) || (!(activeObject instanceof Boolean)) ){
		    			IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
		    			String devMessage = "The authorization server's introspection endpoint is not setting an 'active' parameter of type Boolean";
		    			throw new AuthenticatorException(msg, "unexpected_introspection_endpoint_response", 502, devMessage);
		    		}
		    		
		    		boolean active = ((Boolean)activeObject).booleanValue();
		    		// An inactive token is a client error, not a server error, so a 401
		    		// invalid_token challenge is sent and null is returned.
		    		if(!active){
		    			invalidBearerTokenRequest(incomingRequest, incomingResponse, authConfig, authUrl);
		    			return null;
		    		}
		    		
		    		
		    		final String bearerType = (String) jsonObject.get("token_type");
		    		// The token type is compared case-insensitively, so "Bearer" and "BEARER" both
		    		// pass; any other type gets the same 401 as an inactive token.
		    		if(!( bearerType!=null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH)) ) ){
		    			if (_logger.isDebugEnabled()) {
		    				_logger.debug("The bearer access request has an accessToken which is not of the bearer type, but instead of type %s",
		    						bearerType);
		    			}
		    			invalidBearerTokenRequest(incomingRequest, incomingResponse, authConfig, authUrl);
		    			return null;
		    		}		    		
		    		
					
					String subject = (String) jsonObject.get("sub");
					JSONArray groupIds = (JSONArray) jsonObject.get("groupIds");
					
					String grantType = (String) jsonObject.get("grant_type");
					boolean isFunctionalUser = false;
					// Tokens issued through the client_credentials grant are marked as functional
					// users. The functional_user_id and functional_user_groupIds fields, when
					// present, replace sub and groupIds.
					if (grantType != null && "client_credentials".equals(grantType)) {
						isFunctionalUser = true;
						String functionalUserId = (String) jsonObject
								.get("functional_user_id");
						JSONArray functionalUserGroups = (JSONArray) jsonObject
								.get("functional_user_groupIds");
						if(functionalUserId != null){
							subject = functionalUserId;
						}
						if(functionalUserGroups != null){
							groupIds = functionalUserGroups;
						}
					}
					
					String authorizingClientId = (String) jsonObject.get("client_id");

					// exp is in seconds since the epoch and the principal needs milliseconds, so
					// exp 100 becomes 100000.
					long expiryTimeInS = ((Long) jsonObject.get("exp")).longValue();
					long expiryTimeInMs = expiryTimeInS * 1000l;
					
					String scope = (String) jsonObject.get("scope");
					boolean[] retrievedScope = null;
					// Without a scope claim retrievedScope stays null, and the check below treats
					// that the same as a missing general scope.
					if(scope != null){
						retrievedScope = AuthenticatorHelper.parseScopes(scope);
					}
					
					
					// index 1 is the general scope
					if (retrievedScope == null || !retrievedScope[1]) {
						if (_logger.isDebugEnabled()) {
							_logger.debug("The accessToken is missing the general scope");
						}
						String devMessage = String.format("Your request is attempting to gain access to an application with a Bearer token, but the token has insufficient access rights.");
						String devExplanation = "If an application is using a Bearer token to gain access to an application, the token needs to have at least the \"general\" scope.";
						// When the configuration does not want responses on challenges, nothing is
						// written and the caller just receives null.
						if (authConfig.produceResponseOnAuthorizationChallenge()) {
							// Missing general scope is answered with 403 and insufficient_scope
							// rather than 401, because the token itself was valid.
							AuthenticatorHelper.setWWWAuthenticateHeaders(incomingResponse, "insufficient_scope", null, authUrl, authConfig, false);
							responseWriter.sendError(incomingRequest, incomingResponse, HttpStatus.SC_FORBIDDEN, "_missing_general_scope", 
									devMessage, devExplanation, null);
							if(_logger.isDebugEnabled()){
					    		StringBuilder msg = new StringBuilder();
					    		msg.append("Returned status ");
								msg.append(HttpStatus.SC_FORBIDDEN);
								msg.append("with WWW-Authenticate error code ");
								msg.append("insufficient_scope");
								msg.append(" and body (json) error code ");
					    		msg.append("_missing_general_scope");
								msg.append("\n");
					    		msg.append("message : ");
					    		msg.append(devMessage);
					    		msg.append("\n");
					    		msg.append("explanation : ");
					    		msg.append(devExplanation);
					    		msg.append("\n");
					    		_logger.debug(msg.toString());
							}
						} else {
							if(_logger.isDebugEnabled()){
								StringBuilder msg = new StringBuilder();
					    		msg.append("No Response has been written, but a 403 challenge is encountered");
					    		msg.append("message : ");
					    		msg.append(devMessage);
					    		msg.append("\n");
					    		msg.append("explanation : ");
					    		msg.append(devExplanation);
					    		msg.append("\n");
					    		_logger.debug(msg.toString());
							}
						}
						return null;
					}
					
					// The principal is cached under the raw token until the token's own expiry, as
					// computed above.
					JsaPrincipal principal = new JsaPrincipal(accessToken, expiryTimeInMs, subject, groupIds, Authenticator.this, clientId, clientSecret,
							authConfig.permitImpersonation(), retrievedScope, groupRolesMap, authorizingClientId, isFunctionalUser);
					identityForAccessTokenCache.put(accessToken, principal, new Date(principal.getAccessToken().getExpiryTime()), null);
					return principal;
		    	}
		    	else {
		    		throwUnexpectedResponseTypeError(introspectionResponse, "unexpected_introspection_endpoint_response");
		    	}
				return null;
			}
		});
		
		return authenticatedUser;
	}	
	
	
	/**
	 * Reads the error from the incoming callback parameters instead of an HTTP response, and
	 * always throws a 502.
	 */
	private void throwUnexpectedResponseTypeErrorForBearer(HttpServletRequest request, String errorCode) throws AuthenticatorException {
        final String error = request.getParameter("error");
        final String errorDescription = request.getParameter("error_description");    	
        final String developerMessage = String.format("Bearer response with ErrorCode: %s, ErrorDescription: %s", error, errorDescription);
		IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
        throw new AuthenticatorException(msg, errorCode , 502, developerMessage);    		
	}	
	
	
	private void throwUnexpectedResponseTypeError(HttpResponse response, String errorCode) throws AuthenticatorException {
		throwUnexpectedResponseTypeError(response, errorCode, null);
	}
	
	
	/**
	 * Always throws. Only the wording of the developer message depends on the content type. A
	 * provided JSON object is reused because the caller has already consumed the entity.
	 */
	private void throwUnexpectedResponseTypeError(HttpResponse response, String errorCode, JSONObject providedJsonObject) throws AuthenticatorException {
		Header contentTypeHeader = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
		String developerMessage = null;
		// startsWith lets "application/json; charset=UTF-8" count as JSON too.
		if (contentTypeHeader!=null && contentTypeHeader.getValue().startsWith(ContentType.APPLICATION_JSON.getMimeType())) {
			JSONObject jsonObject;
			if(providedJsonObject == null){
				try {
					jsonObject = JSONEntity.getJSONObject(response);
				} catch (IOException e) {
					IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");
					throw new AuthenticatorException(msg, "_http_client_io_exception",
							500, e);
				}
			} else {
				jsonObject = providedJsonObject;
			}
			
			if(jsonObject != null) {
				String _errorCode = (String) jsonObject.get("error");
				String _errorDescription = (String) jsonObject.get("error_description");
				developerMessage = String.format("Status: %s, ErrorCode: %s, ErrorDescription: %s",
						response.getStatusLine().getStatusCode(),  _errorCode, _errorDescription);
			} else {
				developerMessage = String.format("Status: %s,  ContentType: %s, No Json body", 
						response.getStatusLine().getStatusCode(), contentTypeHeader.getValue());			
			}
		} else if (contentTypeHeader!=null) {
			developerMessage = String.format("Status: %s, ContentType: %s", response.getStatusLine().getStatusCode(), contentTypeHeader.getValue());
		} else {
			developerMessage = String.format("Status: %s, No ContentType", response.getStatusLine().getStatusCode());
		}
		IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
		throw new AuthenticatorException(msg,  errorCode , 502, developerMessage);
	}	
	
	
	/**
	 * Marker for the credentials that checkImplicitAccess can run through the implicit flow,
	 * either basic credentials or an LTPA cookie.
	 */
	public static interface IImplicitCredentials {
		/* interface */
	}
	
	/**
	 * Called by execute while the HTTP response is still open. It may return null when it has
	 * already written a challenge, as checkBearerAccess does.
	 */
	public interface IResponseHandler<T> {
		T handle(HttpResponse response) throws AuthenticatorException, IOException;
	}
	
	public static final class BasicCredentials implements IImplicitCredentials {
		private final String userId;
		private final String password;
		private final String encodedBasicCreds;

		public BasicCredentials(String userId, String password) {
			this.userId = userId;
			this.password = password;
			// Encoded once, because the same string serves as the cache key and as the value of
			// the Authorization header sent to the identity provider.
			this.encodedBasicCreds = AuthenticatorUtil.createEncodedBasicCredentials(userId, password);
		}

		public String getUserId() {
			return this.userId;
		}
		
		public String getPassword() {
			return this.password;
		}
		
		public String getEncodedBasicCreds() {
			return this.encodedBasicCreds;
		}
	}
	
	public static final class LtpaCredentials implements IImplicitCredentials {
		private final String ltpaTokenPair;
		
		public LtpaCredentials(String tokenKey, String tokenPair) {
			// Stored as "name=value", which is both the LTPA cache key and the exact Cookie header
			// value forwarded to the identity provider.
			this.ltpaTokenPair = tokenKey + "=" + tokenPair;
		}
		
		public String getLtpaTokenPair() {
			return this.ltpaTokenPair;
		}
	}
	
	private JsaPrincipal setSessionForBasicCredentials(HttpServletRequest request, HttpServletResponse response, JsaPrincipal jsaPrincipal, 
			Date expiryTime, String clientSecret, Map<String, String[]> groupRolesMap) throws AuthenticatorException {
		// Checks and replaces the session under authCodeFlowSessionLock. If the request's identity
		// cookie already maps to the same user id, the old principal and cookie are kept.
		// Otherwise a new cookie is issued with the given expiry. For example, a cookie for user a
		// and new credentials for user b clear a's state and set a new cookie.
		synchronized (this.authCodeFlowSessionLock) {
			String identityCookie = getIdentityCookieValue(request);
			JsaPrincipal oldJsaPrincipal = (identityCookie == null) ? null : getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap);
			if (oldJsaPrincipal==null || !oldJsaPrincipal.getUserId().equals(jsaPrincipal.getUserId())) {
				if (identityCookie != null) {
					// The old cookie is not deleted here because setIdentityCookie adds a
					// replacement cookie with the same name to the same response.
					clearApplicationAuthenticationState(response, identityCookie, false);
				}
				identityCookie = setIdentityCookie(response);
				setJsaPrincipalForIdentity(identityCookie, jsaPrincipal, null, expiryTime);				
				return jsaPrincipal;
			} else {
				return oldJsaPrincipal;
			}	
		}
	}
	

	private IJsaPrincipal checkImplicitAccess(IImplicitCredentials implicitCredentials, HttpServletRequest incomingRequest, HttpServletResponse incomingResponse,
			IAuthenticationConfiguration authConfig, String clientId, String clientSecret, final String authUrl, final Map<String, String[]> groupRolesMap) 
					throws AuthenticatorException {
		if (implicitCredentials instanceof BasicCredentials) {
			BasicCredentials basicCredentials = (BasicCredentials) implicitCredentials;
			
			// before doing anything else, let us take care of the case where we already have
			// a jsa identity value. The supplied user id and password may differ from the 
			// user id and password sent in earlier.
			String identityCookie = getIdentityCookieValue(incomingRequest);
			// If an identity cookie exists, it is checked first so that a browser session opened
			// through the auth code flow is not replaced by basic credentials.
			if(identityCookie != null){
				JsaPrincipal existingPrincipal = getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap);
				if(existingPrincipal != null && existingPrincipal.getUserAuthenticationType().equals(IJsaPrincipal.AuthenticationType.AUTH_CODE)){
					// a problem, this is not permitted
					IMessage msg = _messages.message("SSOSDK.ApplicationError");				
					String devMessage = String.format("There was an auth code web session in progress, but somehow the same agent with the session cookie is now wanting to bypass this session with basic authentication. This mix of authentication flows is not permitted.");
					throw new AuthenticatorException(msg,"mixing_auth_code_and_implicit_flow", 500, devMessage);
				}
				// Any other existing session is cleared. setSessionForBasicCredentials then finds
				// no principal for the old cookie and always issues a new one.
				clearApplicationAuthenticationState(incomingResponse, identityCookie, false);
			}
			
			IdentityCacheEntry identityCacheEntry = this.identityForBasicCredsCache.get(basicCredentials.getEncodedBasicCreds());
			if(identityCacheEntry != null){
				if (_logger.isDebugEnabled()) {
					_logger.debug("Found basic creds for user %s in the cache", basicCredentials.getUserId());
				}
				
				JsaPrincipal jsaPrincipal = identityCacheEntry.getIdentity();
				// A cached principal keeps its access token expiry as the session expiry of the
				// new identity cookie.
				Date expiryDate = new Date(jsaPrincipal.getAccessToken().getExpiryTime());
				
				// set the session for the jsa principal to the user
				jsaPrincipal = setSessionForBasicCredentials(incomingRequest, incomingResponse, jsaPrincipal, expiryDate, clientSecret, groupRolesMap);
				
				return jsaPrincipal;
			}
			
		} else if (implicitCredentials instanceof LtpaCredentials) {
			LtpaCredentials ltpaCredentials = (LtpaCredentials) implicitCredentials;
			
			// LTPA cache hits are returned directly; unlike basic credentials, no identity cookie
			// or session is created for them.
			IdentityCacheEntry identityCacheEntry = this.identityForLtpaTokenCache.get(ltpaCredentials.getLtpaTokenPair());
			if(identityCacheEntry != null){
				if (_logger.isDebugEnabled()) {
					_logger.debug("Found ltpa token in the cache for user %s", 
							identityCacheEntry.getIdentity().getUserId());
				}
				return identityCacheEntry.getIdentity();
			}
		}
		
		// On a cache miss the implicit flow is run from the server side and ends at the jsa
		// callback URI.
		String[] askingScope = authConfig.getScopes();
		String nonce = UUID.randomUUID().toString();
		String signinCallBack = UriUtil.getAbsoluteContextUri(incomingRequest, authConfig.getJsaServiceName());
		
		String identityProviderPrefix = this.authenticatorHelper.getIdentityProviderPrefix();
		HttpGet implicitAuthRequest;
		// Without an identity provider prefix the credentials go with the first authorization
		// request. With a prefix they are attached only to redirect hops that lead into the
		// identity provider.
		if(identityProviderPrefix == null) {
			implicitAuthRequest = this.authenticatorHelper.getImplicitAuthRequest(clientId, signinCallBack, askingScope, nonce, implicitCredentials);	
		} else {
			implicitAuthRequest = this.authenticatorHelper.getImplicitAuthRequest(clientId, signinCallBack, askingScope, nonce, null);
		}
		
		// Automatic redirects are off so that followRedirectsConditionally can inspect each
		// Location and decide where credentials are attached.
		RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
		implicitAuthRequest.setConfig(requestConfig);
		
		String finalLocation = followRedirectsConditionally(implicitAuthRequest, identityProviderPrefix, implicitCredentials, signinCallBack, incomingRequest, new HashSet<URI>());
		
		URI finalLocationAsUri = URI.create(finalLocation);
		// The implicit flow returns its results in the URI fragment, so the fragment is parsed
		// like a query string.
		String rawFragment = finalLocationAsUri.getRawFragment();
		Map<String, String []> parameters = UriUtil.parseQueryParameters(rawFragment, true);
		
		
		String[] errorValues = parameters.get("error");
		if(errorValues != null){
			for(String error: errorValues){
				// login_required means the server rejected the credentials, which is a client
				// error: a 401 challenge is written for the credential type and null is returned.
				if("login_required".equals(error)){
					if(implicitCredentials instanceof BasicCredentials){
						invalidBasicCredsRequest(incomingRequest, incomingResponse, authConfig, authUrl);
					} else {
						invalidLtpaTokenRequest(incomingRequest, incomingResponse, authConfig, authUrl);
					}
					return null;
				}
			}
			
			// Any other error becomes a 502 that reports only the first error code and the first
			// description, if any.
			final String[] errorDescription = parameters.get("error_description");
			final String error_description = errorDescription != null ? errorDescription[0] : "";
			IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
	    	String developerMessage = String.format("The call to the AS with implicit flow returned error code \"%s\" with description \"%s\"", errorValues[0], error_description);
	    	throw new AuthenticatorException(msg,  "unexpected_auth_endpoint_response", 502, developerMessage);
		} 
		
		// The token_type, access_token, id_token, session_state and expires_in parameters are read
		// with [0] and so are expected to be present in a successful fragment.
		final String bearerType = parameters.get("token_type")[0];
    	if ( !( bearerType!=null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH)) ) ) {
			IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
			String devMessage = "The AS is returning something other than the bearer type";
			throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", 502, devMessage);
    	}
    	final String accessToken = parameters.get("access_token")[0];
    	final String idToken = parameters.get("id_token")[0];
    	final String sessionState = parameters.get("session_state")[0];
    	final String[] scope = parameters.get("scope");
    	
    	boolean[] retrievedScope = null;
    	// Without a scope parameter the requested scopes are taken as granted.
    	if(scope == null){
    		retrievedScope = AuthenticatorHelper.parseScopes(askingScope);
    	} else {
    		retrievedScope = AuthenticatorHelper.parseScopes(scope[0]);
    	}
    	
    	final String expiresInString = parameters.get("expires_in")[0];
		// expires_in is relative and in seconds, so "3600" gives an expiry of the current time
		// plus 3600000 ms.
		long expiryTimeInMs = System.currentTimeMillis() + Long.valueOf(expiresInString) * 1000l;		
    	JsaPrincipal userIdentity = new JsaPrincipal(idToken, accessToken, expiryTimeInMs, sessionState, this, clientId, clientSecret, 
    			authConfig.permitImpersonation(), retrievedScope, implicitCredentials instanceof BasicCredentials, groupRolesMap);
    	String idTokenNonce = userIdentity.getNonce();
    	// The id token must echo the nonce sent above; otherwise the result is rejected with 503
    	// _replay_attack and nothing is cached.
    	if(idTokenNonce != null && nonce.equals(idTokenNonce)){
    		
    		long expiryTime = userIdentity.getAccessToken().getExpiryTime();
    		Date expiryDate = new Date(expiryTime);
    		if(implicitCredentials instanceof BasicCredentials){
        		// Basic credentials are cached and also get an identity cookie session, while LTPA
        		// results are only cached.
        		this.identityForBasicCredsCache.put(((BasicCredentials)implicitCredentials).getEncodedBasicCreds(), 
        				userIdentity, expiryDate, null);
        		
				setSessionForBasicCredentials(incomingRequest, incomingResponse, userIdentity, expiryDate, clientSecret, groupRolesMap);
	    	} else if(implicitCredentials instanceof LtpaCredentials){
	    		this.identityForLtpaTokenCache.put(((LtpaCredentials)implicitCredentials).getLtpaTokenPair(), 
	    				userIdentity, expiryDate, null);
	    	}
    		return userIdentity;
    	} else {
    		IMessage msg = _messages.message("Authenticator.ReplayAttack");
    		throw new AuthenticatorException(msg, "_replay_attack", HttpStatus.SC_SERVICE_UNAVAILABLE);
    	}
    	
	}		
	
	private String followRedirectsConditionally(HttpGet implicitAuthRequest, 
			final String identityProviderPrefix,
			final IImplicitCredentials credentials,
			final String redirectUri, 
			final HttpServletRequest incomingRequest,
			final Set<URI> seenRedirectUris) throws AuthenticatorException {
		
		// add returns false for a URI already requested in this chain, so a server that loops
		// between URIs is stopped with a 502 instead of recursing forever.
		final boolean addedNewUri = seenRedirectUris.add(implicitAuthRequest.getURI());
		if(!addedNewUri){
			IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
			String devMessage = String.format("The authorization server is causing a circular return to the uri %s", implicitAuthRequest.getURI());
			throw new AuthenticatorException(msg, "unexpected_implicit_flow_circular_response", 502, devMessage);
		}
		
		String location = this.execute(implicitAuthRequest, new IResponseHandler<String>() {
			@Override
			public String handle(HttpResponse response)
					throws AuthenticatorException, IOException {
		    	final int statusCode = response.getStatusLine().getStatusCode();
		    	switch(statusCode){
		    	// 302, 303 and 307 all continue the chain with the Location header.
		    	case HttpStatus.SC_MOVED_TEMPORARILY :
		    	case HttpStatus.SC_SEE_OTHER :
		    	case 307 :
		    		return response.getFirstHeader(HttpHeaders.LOCATION).getValue();
		    	// A 200 means a page was served instead of a redirect. A callback URI with
		    	// error=invalid_client and the URL-encoded body is built, so checkImplicitAccess
		    	// reports it like any other error.
		    	case HttpStatus.SC_OK:
		    		// log in with the basic authentication did not work, return invalid_client
		    		String errorDescription = EntityUtils.toString(response.getEntity());
		    		errorDescription = URLEncoder.encode(errorDescription, "UTF-8");
		    		
		    		URI redirectUriAsURI = URI.create(redirectUri);
		    		// '#' starts the fragment unless the callback already has one, in which case
		    		// '&' extends it; callback C gives C#error=....
		    		final String separator = redirectUriAsURI.getFragment() != null ? "&" : "#";
		    		
		    		return redirectUri + separator + "error" + "=" + "invalid_client" + "&error_description" + "=" + errorDescription;
		    	case HttpStatus.SC_UNAUTHORIZED :
		    		// return a login_required error
		    		redirectUriAsURI = URI.create(redirectUri);
		    		final String separator2 = redirectUriAsURI.getFragment() != null ? "&" : "#";
		    		
		    		// A 401 turns into C#error=login_required, which checkImplicitAccess answers
		    		// with a 401 challenge of its own.
		    		return redirectUri + separator2 + "error" + "=" + "login_required";
		    	default:
		    		throwUnexpectedResponseTypeError(response, "unexpected_auth_endpoint_response");		    		
		    	}
				return null;
			}
		});    		
		
		// A plain string prefix check on the callback URI ends the chain; the callback itself is
		// never requested.
		if(location.startsWith(redirectUri)){
			return location;
		} else {
			HttpGet newImplicitAuthRequest = new HttpGet(location);
			RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
			newImplicitAuthRequest.setConfig(requestConfig);
			
			// Credentials go only to hops under the identity provider prefix: basic credentials as
			// an Authorization header, LTPA as a Cookie header.
			if(identityProviderPrefix != null && location.startsWith(identityProviderPrefix)){
				if(credentials instanceof BasicCredentials){
					BasicCredentials basicCreds = (BasicCredentials) credentials;
					BasicHeader basicAuthorization = new BasicHeader(HttpHeaders.AUTHORIZATION, 
							String.format("Basic %s",  basicCreds.getEncodedBasicCreds()));
					newImplicitAuthRequest.addHeader(basicAuthorization);
				} else if ( credentials instanceof LtpaCredentials ){
					LtpaCredentials ltpaToken = (LtpaCredentials) credentials;
					BasicHeader basicCookieHeader = new BasicHeader(HttpHeaders.COOKIE, ltpaToken.getLtpaTokenPair());
					newImplicitAuthRequest.addHeader(basicCookieHeader);
				}
			}
			
			// Each recursion adds one URI to the shared set, so the depth is bounded by the number
			// of distinct URIs the server returns.
			return followRedirectsConditionally(newImplicitAuthRequest, identityProviderPrefix, credentials, redirectUri, incomingRequest, seenRedirectUris);
		}
	}
	
	/**
	 * Writes a 401 invalid_token challenge with a JSON body when the configuration asks for
	 * responses, and otherwise only logs at debug level. invalidBasicCredsRequest and
	 * invalidLtpaTokenRequest follow the same pattern with their own codes.
	 */
	private void invalidBearerTokenRequest(HttpServletRequest request, HttpServletResponse response, 
			IAuthenticationConfiguration authConfig, String authUrl) {
		String devMessage = String.format("Your request is attempting to gain access to an application with a Bearer token, but the token is either invalid or is no longer active.");
		String devExplanation = "If an application is using a Bearer token to gain access to an application, the token is validated with an authorization server which may reject it, for example because the access token has expired.";
		if (authConfig.produceResponseOnAuthorizationChallenge()) {
			AuthenticatorHelper.setWWWAuthenticateHeaders(response, "invalid_token", null, authUrl, authConfig, false);
			responseWriter.sendError(request, response, HttpStatus.SC_UNAUTHORIZED, "_invalid_access_token", 
					devMessage, devExplanation, null);
			if(_logger.isDebugEnabled()){
	    		StringBuilder msg = new StringBuilder();
	    		msg.append("Returned status ");
				msg.append(HttpStatus.SC_UNAUTHORIZED);
				msg.append("with WWW-Authenticate error code ");
				msg.append("invalid_token");
				msg.append(" and body (json) error code ");
	    		msg.append("_invalid_access_token");
				msg.append("\n");
	    		msg.append("message : ");
	    		msg.append(devMessage);
	    		msg.append("\n");
	    		msg.append("explanation : ");
	    		msg.append(devExplanation);
	    		msg.append("\n");
	    		_logger.debug(msg.toString());
			}
		} else {
			if(_logger.isDebugEnabled()){
				StringBuilder msg = new StringBuilder();
	    		msg.append("No Response has been written, but a 401 challenge is encountered");
	    		msg.append("message : ");
	    		msg.append(devMessage);
	    		msg.append("\n");
	    		msg.append("explanation : ");
	    		msg.append(devExplanation);
	    		msg.append("\n");
	    		_logger.debug(msg.toString());
			}
		}		
	}

	private void invalidBasicCredsRequest(HttpServletRequest request, HttpServletResponse response, 
			IAuthenticationConfiguration authConfig, String authUrl) {
		String devMessage = String.format("Your request is attempting to gain access to an application with Basic credentials, but the credentials are invalid.");
		String devExplanation = "If an application is using a Basic authorization header to gain access to an application, the credentials are validated with an authorization server which may reject them.";
		if (authConfig.produceResponseOnAuthorizationChallenge()) {
			// Unlike the bearer and LTPA variants, this passes true as the last argument of
			// setWWWAuthenticateHeaders.
			AuthenticatorHelper.setWWWAuthenticateHeaders(response, "login_required", null, authUrl, authConfig, true);
			responseWriter.sendError(request, response, HttpStatus.SC_UNAUTHORIZED, "_invalid_basic_credentials", 
					devMessage, devExplanation, null);
			if(_logger.isDebugEnabled()){
	    		StringBuilder msg = new StringBuilder();
	    		msg.append("Returned status ");
				msg.append(HttpStatus.SC_UNAUTHORIZED);
				msg.append("with WWW-Authenticate error code ");
				msg.append("login_required");
				msg.append(" and body (json) error code ");
	    		msg.append("_invalid_basic_credentials");
				msg.append("\n");
	    		msg.append("message : ");
	    		msg.append(devMessage);
	    		msg.append("\n");
	    		msg.append("explanation : ");
	    		msg.append(devExplanation);
	    		msg.append("\n");
	    		_logger.debug(msg.toString());
			}
		} else {
			if(_logger.isDebugEnabled()){
				StringBuilder msg = new StringBuilder();
	    		msg.append("No Response has been written, but a 401 challenge is encountered");
	    		msg.append("message : ");
	    		msg.append(devMessage);
	    		msg.append("\n");
	    		msg.append("explanation : ");
	    		msg.append(devExplanation);
	    		msg.append("\n");
	    		_logger.debug(msg.toString());
			}
		}	
	}

	private void invalidLtpaTokenRequest(HttpServletRequest request, HttpServletResponse response, 
			IAuthenticationConfiguration authConfig, String authUrl) {
		String devMessage = String.format("Your request is attempting to gain access to an application with an LTPA token, but the token is invalid.");
		String devExplanation = "If an application is using an LTPA token to gain access to an application, the token is validated with an LTPA-accepting authorization server which may reject them.";
		if (authConfig.produceResponseOnAuthorizationChallenge()) {
			AuthenticatorHelper.setWWWAuthenticateHeaders(response, "login_required", null, authUrl, authConfig, false);
			responseWriter.sendError(request, response, HttpStatus.SC_UNAUTHORIZED, "_invalid_ltpa_token_credentials", 
					devMessage, devExplanation, null);
			if(_logger.isDebugEnabled()){
	    		StringBuilder msg = new StringBuilder();
	    		msg.append("Returned status ");
				msg.append(HttpStatus.SC_UNAUTHORIZED);
				msg.append("with WWW-Authenticate error code ");
				msg.append("login_required");
				msg.append(" and body (json) error code ");
	    		msg.append("_invalid_ltpa_token_credentials");
				msg.append("\n");
	    		msg.append("message : ");
	    		msg.append(devMessage);
	    		msg.append("\n");
	    		msg.append("explanation : ");
	    		msg.append(devExplanation);
	    		msg.append("\n");
	    		_logger.debug(msg.toString());
			}
		} else {
			if(_logger.isDebugEnabled()){
				StringBuilder msg = new StringBuilder();
	    		msg.append("No Response has been written, but a 401 challenge is encountered");
	    		msg.append("message : ");
	    		msg.append(devMessage);
	    		msg.append("\n");
	    		msg.append("explanation : ");
	    		msg.append(devExplanation);
	    		msg.append("\n");
	    		_logger.debug(msg.toString());
			}
		}	
	}

	/**
	 * Has three states: error (a response has already been written), basic and bearer. isBasic is
	 * also true for an error value because bearer is false, so callers check isError first, as
	 * processAuthentication does.
	 */
	public static class AuthorizationHeaderValue {
		private final boolean error;
		private boolean bearer;
		private final String value;
		
		public static AuthorizationHeaderValue error(){
			return new AuthorizationHeaderValue(true, false, null);
		}
		
		public static AuthorizationHeaderValue basic(String basicCredsEncoded) {
			return new AuthorizationHeaderValue(false, false, basicCredsEncoded);
		}
		
		public static AuthorizationHeaderValue bearer(String accessToken) {
			return new AuthorizationHeaderValue(false, true, accessToken);
		}
		
		private AuthorizationHeaderValue(boolean error, boolean bearer, String value){
			this.bearer = bearer;
			this.error = error;
			this.value = value;
		}
		
		public String getValue(){
			return this.value;
		}
		
		public boolean isError() {
			return this.error;
		}
		
		public boolean isBasic() {
			return !this.bearer;
		}
		
		public boolean isBearer() {
			return bearer;
		}
	}

	private AuthorizationHeaderValue parseAuthorizationHeader(final HttpServletRequest request,
			final HttpServletResponse response, final IAuthenticationConfiguration authConfig, final String authUrl) {
		// getHeaders may return null in containers that do not allow header access, which is
		// treated the same as no header.
		final List<String> authHeaders = (request.getHeaders("Authorization") == null) ? null
				: Collections.list(request.getHeaders("Authorization"));

		if (authHeaders != null && authHeaders.size() > 0) {

			// More than one Authorization header is always answered with 400, whatever
			// produceResponseOnAuthorizationChallenge says.
			if (authHeaders.size() != 1) {
				String devMessage = String
						.format("Your request is attempting to gain access to an application with more than one authorization header.");
				String devExplanation = "Applications need to provide a form of authorization via an HTTP authorization header. However, only one such header is acceptable per incoming request.";
				AuthenticatorHelper.setWWWAuthenticateHeaders(response, "invalid_request", null, authUrl, authConfig, false);
				responseWriter.sendError(request, response, HttpStatus.SC_BAD_REQUEST,
								"_multiple_authorization_headers", devMessage, devExplanation, null);
				if(_logger.isDebugEnabled()){
		    		StringBuilder msg = new StringBuilder();
		    		msg.append("Returned status ");
					msg.append(HttpStatus.SC_BAD_REQUEST);
					msg.append("with WWW-Authenticate error code ");
					msg.append("invalid_request");
					msg.append(" and body (json) error code ");
		    		msg.append("_multiple_authorization_headers");
					msg.append("\n");
		    		msg.append("message : ");
		    		msg.append(devMessage);
		    		msg.append("\n");
		    		msg.append("explanation : ");
		    		msg.append(devExplanation);
		    		msg.append("\n");
		    		_logger.debug(msg.toString());
				}				
				return AuthorizationHeaderValue.error();
			}

			// there is just one authorization header...
			String authHeader = authHeaders.get(0);
			// A space is appended to the lowercased, trimmed value, so a bare "Bearer" still
			// matches "bearer ". The length check below then rejects it: "Bearer" has length 6,
			// not more than 7, so the result is 400 _missing_bearer_token.
			String _authHeaderValueLowerCase = authHeader.toLowerCase(Locale.ENGLISH).trim() + " ";
			// A scheme is honoured only when the configuration protects it. Otherwise control
			// falls through to null and cookie-based processing.
			if (_authHeaderValueLowerCase.startsWith("bearer ") && authConfig.protectBearer()) {
				// bearer authentication
	            if(authHeader.length() <= ("bearer".length() + 1)){
					String devMessage = String.format("Your request is attempting to gain access to an application with a Bearer token authorization header, but the actual token is missing from the authorization header.");
					String devExplanation = "If an application is using a Bearer authorization header, it needs to provide the Bearer token as specified in IETF RFC 6750.";
					AuthenticatorHelper.setWWWAuthenticateHeaders(response, "invalid_request", null, authUrl, authConfig, false);
					responseWriter.sendError(request, response, HttpStatus.SC_BAD_REQUEST, "_missing_bearer_token", 
							devMessage, devExplanation, null);
					if(_logger.isDebugEnabled()){
			    		StringBuilder msg = new StringBuilder();
			    		msg.append("Returned status ");
						msg.append(HttpStatus.SC_BAD_REQUEST);
						msg.append("with WWW-Authenticate error code ");
						msg.append("invalid_request");
						msg.append(" and body (json) error code ");
			    		msg.append("_missing_bearer_token");
						msg.append("\n");
			    		msg.append("message : ");
			    		msg.append(devMessage);
			    		msg.append("\n");
			    		msg.append("explanation : ");
			    		msg.append(devExplanation);
			    		msg.append("\n");
			    		_logger.debug(msg.toString());
					}						
					return AuthorizationHeaderValue.error();
	            }
				// The token is cut from the original header, so its case is kept; "Bearer abc"
				// yields "abc".
				String authorizationValue = authHeader.substring("bearer".length() + 1);
				if (_logger.isDebugEnabled()) {
					_logger.debug(
							"Perform bearer authentication with access token \"*****\"");
				}
				return AuthorizationHeaderValue.bearer(authorizationValue);

			} else if (_authHeaderValueLowerCase.startsWith("basic ") && authConfig.protectBasic()){
				// basic auth 
	            if(authHeader.length() <= ("basic".length() + 1)){
					String devMessage = String.format("Your request is attempting to gain access to an application with Basic credentials, but the actual credentials are missing from the Basic authorization header.");
					String devExplanation = "If an application is using a Basic authorization header, it needs to provide the actual credentials as specified in IETF RFC 2617.";
					AuthenticatorHelper.setWWWAuthenticateHeaders(response, "invalid_request", null, authUrl, authConfig, true);
					responseWriter.sendError(request, response, HttpStatus.SC_BAD_REQUEST, "_missing_basic_authorization_value", 
							devMessage, devExplanation, null);
					if(_logger.isDebugEnabled()){
			    		StringBuilder msg = new StringBuilder();
			    		msg.append("Returned status ");
						msg.append(HttpStatus.SC_BAD_REQUEST);
						msg.append("with WWW-Authenticate error code ");
						msg.append("invalid_request");
						msg.append(" and body (json) error code ");
			    		msg.append("_missing_basic_authorization_value");
						msg.append("\n");
			    		msg.append("message : ");
			    		msg.append(devMessage);
			    		msg.append("\n");
			    		msg.append("explanation : ");
			    		msg.append(devExplanation);
			    		msg.append("\n");
			    		_logger.debug(msg.toString());
					}						
					return AuthorizationHeaderValue.error();
	            }
				// "Basic xyz" yields "xyz", which parseBasicAuthorization base64-decodes.
				String authorizationValue = authHeader.substring("basic".length() + 1);
				return AuthorizationHeaderValue.basic(authorizationValue);
			}
		}
			
		// null means no usable header: none at all, or a scheme this configuration does not
		// protect.
		return null;
	}

	/**
	 * Tries the Authorization header, then LTPA cookies for non-browser clients, then the identity
	 * cookie, and finally challenges. The first applicable mechanism decides the outcome without
	 * falling back to later ones.
	 */
	private IJsaPrincipal processAuthentication(HttpServletRequest request,
			HttpServletResponse response,
			IAuthenticationConfiguration authConfig, String clientId,
			String clientSecret, String authUrl,
			Map<String, String[]> groupRolesMap) throws AuthenticatorException {

		if (_logger.isDebugEnabled()) {
			_logger.debug("Processing authentication");
		}

		AuthorizationHeaderValue authorizationHeaderValue = parseAuthorizationHeader(request, response, authConfig,
				authUrl);
		if (authorizationHeaderValue != null) {
			if (authorizationHeaderValue.isError()) {
				return null;
			} else if (authorizationHeaderValue.isBearer()) {
				String authorizationValue = authorizationHeaderValue.getValue();
				if (_logger.isDebugEnabled()) {
					_logger.debug(
							"Perform bearer authentication with access token \"*****\"");
				}
				
				return checkBearerAccess(authorizationValue, request, response, authConfig, clientId, clientSecret, authUrl, groupRolesMap);
			} else if (authorizationHeaderValue.isBasic()) {
				String authorizationValue = authorizationHeaderValue.getValue();
				
				BasicCredentials basicCredentials = parseBasicAuthorization(authorizationValue);
				// A decoded value without a colon cannot hold a user id and password, so it gets
				// the same 401 as rejected credentials.
				if (basicCredentials == null) {
					invalidBasicCredsRequest(request, response, authConfig, authUrl);
					return null;
				}
				if (_logger.isDebugEnabled()) {
					_logger.debug(
							"Perform basic authentication with user id \"%s\" and password \"*****\" ",
							basicCredentials.getUserId());
				}
				return checkImplicitAccess(basicCredentials, request, response, authConfig, 
						clientId, clientSecret, authUrl, groupRolesMap);
			}
		}		
		
		// LTPA-based auth
		boolean browserRequest = (Boolean) request.getAttribute(Authenticator.REQUEST_FROM_BROWSER);
		// LTPA is used only when the configuration returns a set of cookie names and the client is
		// not a browser. Browsers go through the identity cookie and the interactive flow instead.
		if( (authConfig.protectLtpa() != null) && !browserRequest) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Ltpa token-based authentication");
			}
			
			final Set<String> relevantCookieKeys = authConfig.protectLtpa();
			Cookie[] cookies = request.getCookies();
			if(cookies != null){
				for(int i = 0; i < cookies.length; i++){
					Cookie cookie = cookies[i];
					
					// Names are lowercased before the lookup, so the configured set must hold
					// lowercase names. The first matching cookie is used and the others are
					// ignored.
					if(relevantCookieKeys.contains(cookie.getName().toLowerCase(Locale.ENGLISH))){
						LtpaCredentials ltpaCredentials = new LtpaCredentials(cookie.getName(), cookie.getValue());
						return checkImplicitAccess(ltpaCredentials, request, response, authConfig, clientId, clientSecret, authUrl, groupRolesMap);
					}
				}
			}
			
			// if no such cookie, then fall through to the usual processing of the web auth flow cookie
			// this automatically would result in a challenge for authentication.
		}

		String identityCookie = getIdentityCookieValue(request);
		
		if (identityCookie != null) {
			_logger.debug("Identity cookie found");
			// A present identity cookie may still have no state, for example after expiry or
			// signout on another node.
			JsaPrincipal principal = getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap);
			
			// delete all layers of csrf cookies since we shall have a valid session...
            deleteCsrfCookieValues(request, response);

			if (principal != null) {
				_logger.debug("The authentication type is %s", principal.getUserAuthenticationType());

				String userId = principal.getUserId();
				
				_logger.debug("The user_id for found identity is: %s",userId);

				// A principal bound to a different client id cannot be used by this application.
				// Its state is cleared, the cookie deleted and a new authorization requested.
				if (clientId.equals(principal.getAccessToken().getClientId())) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("RP principal usable and returned.");
					}
					
					return principal;
				} else {
					if (_logger.isDebugEnabled()) {
						_logger.debug(
								"Provided client id (%s) was different from client id in locally stored RP principal (%s). Forced re-authentication",
								clientId,
								principal.getAccessToken().getClientId());
					}
					
					clearApplicationAuthenticationState(response, identityCookie, true);
					requestAuthorization(request, response, authConfig, clientId, authUrl);
					
					return null;
				}
			} else {
				_logger.debug("No RP state present for identity cookie - challenge");
				
				// The stale cookie is deleted so that the next request does not look it up again
				// before the challenge runs.
				deleteIdentityCookie(response);
				requestAuthorization(request, response
						, authConfig, clientId, authUrl);
				
				return null;
			}
		} else {
			if (_logger.isDebugEnabled()) {
				_logger.debug("No identity cookie present - challenge");
			}			
			
			requestAuthorization(request, response, authConfig, clientId, authUrl);
			return null;
		}
	}

	/**
	 * sessionLength is in seconds, so 1800 gives an expiry of the current time plus 1800000 ms.
	 */
	private void setJsaPrincipalForIdentity(String identityCookie, JsaPrincipal jsaPrincipal, ISignoutAction signoutAction, long sessionLength) throws AuthenticatorException {
		Date localSessionExpiryTime = new Date(System.currentTimeMillis() + sessionLength * 1000l);
		setJsaPrincipalForIdentity(identityCookie, jsaPrincipal, signoutAction, localSessionExpiryTime);
	}
	
	/**
	 * Writes the principal's JSON to the shared provider and then to the local cache, with the
	 * same key and expiry, so other nodes and this node agree.
	 */
	private void setJsaPrincipalForIdentity(String identityCookie, JsaPrincipal jsaPrincipal, ISignoutAction signoutAction, Date localSessionExpiryTime) throws AuthenticatorException {
		if (_logger.isDebugEnabled()) {
			_logger.debug("The expiry time is ", DateFormatterUtil.formatTimeISO8601(localSessionExpiryTime));
		}
		
        String jsonSerialization;
        try {
            StringWriter sw = new StringWriter();
            // Serialization failure is an internal error with status 500; the cookie already
            // issued has no state then.
            jsaPrincipal.toJson().serialize(sw);
            jsonSerialization = sw.toString();
        }
        catch (IOException e) {
            throw new AuthenticatorException(_messages.message("Authenticator.SdkError"), "sso_sdk_bug", 500, e);
        }
        
		if (_logger.isDebugEnabled()) {
			_logger.debug("Setting local and shared identity token (hashed %s): \n %s ",
					hashValue(identityCookie),
					jsaPrincipal);        
		}
        
        this.sessionStateProvider.setSessionState(identityCookie, jsonSerialization, localSessionExpiryTime);
        
        this.identityForCookieCache.put(identityCookie, jsaPrincipal, localSessionExpiryTime, signoutAction);
	}

	/**
	 * Looks in the local cache first and then in the shared session state. A principal rebuilt
	 * from JSON is returned directly, because only setJsaPrincipalForIdentity fills the local
	 * cache.
	 */
	private JsaPrincipal getJsaPrincipalForIdentity(String identityToken, String clientSecret, Map<String, String[]> groupRolesMap) throws AuthenticatorException {
		IdentityCacheEntry identityCacheEntry = this.identityForCookieCache.get(identityToken);
		if (identityCacheEntry != null) {
			_logger.debug("Local session state present for identity cookie.");
			return identityCacheEntry.getIdentity();
		}
		
		String sharedSessionState = this.sessionStateProvider.getSessionState(identityToken);
		if (sharedSessionState != null) {
			_logger.debug("Shared session state present for identity cookie. Cluster node initializes local cache.");
			JSONObject identityAsJson;
			try {
	            identityAsJson = JSONObject.parse(new StringReader(sharedSessionState));
            }
			catch (IOException e) {
				IMessage msg = _messages.message("Authenticator.SdkError");
				String devMessage = String.format("The json object in the shared state failed to parse as valid json:%n %s", sharedSessionState);
				throw new AuthenticatorException(msg, "sso_sdk_bug", 500, e, devMessage);
            }
			// Rebuilding needs the current client secret and group roles map, which are not part
			// of the serialized JSON passed in here.
			JsaPrincipal jsaPrincipal = new JsaPrincipal(identityAsJson, this, clientSecret, groupRolesMap);
			_logger.debug("Node synchronized principal is %n: %s", jsaPrincipal);
			
			return jsaPrincipal;
		}		
		
		return null;
	}
	
	/**
	 * Removes the state from the shared provider and from the local cache. The return value
	 * reports only whether a local entry existed.
	 */
	private boolean removeJsaPrincipalForIdentityToken(String identityToken) {
		_logger.debug("Removing local session state for identity cookie");
		this.sessionStateProvider.removeSessionState(identityToken);
		IdentityCacheEntry entry = this.identityForCookieCache.remove(identityToken);
		if(entry != null){
			return true;
		} else {
			return false;
		}
	}
	
	private BasicCredentials parseBasicAuthorization(
			String authorizationValue) throws AuthenticatorException {
		// Base64-decodes the value and splits it at the first colon, so a password may itself
		// contain colons. Both halves are then URL-decoded: "alice:p%40ss" gives user alice and
		// password p@ss, and a '+' becomes a space.
		byte[] decodedBytes = Base64.decodeBase64(authorizationValue);
		try {
			String userIdPasswordPair = new String(decodedBytes, "UTF-8");
			int indexOfColon = userIdPasswordPair.indexOf(':');
			if(indexOfColon < 0){
				return null;
			} else {
				
				String userIdUrlEncoded = userIdPasswordPair.substring(0, indexOfColon);
				String passwordUrlEncoded = userIdPasswordPair.substring(indexOfColon + 1);
				
				// Empty halves skip decoding, so ":secret" gives an empty user id rather than an
				// error.
				String userId = userIdUrlEncoded.isEmpty() ? userIdUrlEncoded : codec.decode(userIdUrlEncoded);
				String password = passwordUrlEncoded.isEmpty() ? passwordUrlEncoded : codec.decode(passwordUrlEncoded);
				
				return new BasicCredentials(userId, password);
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support.
			throw new RuntimeException(e);
		} catch (DecoderException e) {
			IMessage msg = _messages.message("Authenticator.SdkError");
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500, e);
		}
	}
	
	
	/**
	 * Before calling this method, all signout actions that are registered for the
	 * identity cookie should be executed.
	 */
	@Override
	public void clearApplicationAuthenticationState(HttpServletRequest request, HttpServletResponse response) {
		// Deletes the identity cookie, removes its state and also deletes the identity-provider
		// cookie at path "/". Registered signout actions are not run here.
		String identityCookie = getIdentityCookieValue(request);
		clearApplicationAuthenticationState(response, identityCookie, true);
        String idpCookie = getCookieValue(request, "jazzop_sso_cookie_idp");
        if (idpCookie != null) {
            deleteCookie(response, "jazzop_sso_cookie_idp", "/");
        }
		
	}
	
	
	/**
	 * Besides the identity state, each call resets the coverage map and the functional user token,
	 * even when no identity cookie value is given.
	 */
	private void clearApplicationAuthenticationState(HttpServletResponse response, String identityCookieValue, boolean deleteIdentityCookie) {
		if(identityCookieValue != null){
			if(deleteIdentityCookie){
				deleteIdentityCookie(response);
			}
			removeJsaPrincipalForIdentityToken(identityCookieValue);
		}
		
		// clear coverage map
		synchronized(this.coverageLock){
			this.coverageExpiryTime = 0l;
			this.coverageMap = null;
		}
		
		// clear functional user access token
		this.functionalUserAccessToken = null;
		
		// impersonated user access tokens stay 
		// since they are per impersonated user
	}

	
	/**
	 * Synchronized so that concurrent shutdown calls close the owned client only one at a time. A
	 * close failure is logged, not thrown.
	 */
	public synchronized void shutdown(){
		try {
			if(this.httpClientCloseable){
				this.httpClient.close();
			}
		} catch (IOException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");
			_logger.fatal(msg, e);
		}
	}
	
	
	/**
	 * A random UUID is the only link between the browser and the stored principal. The cookie is
	 * HttpOnly on Servlet 3 and later, scoped to the context path when there is one, and lives
	 * only for the browser session.
	 */
	private String setIdentityCookie(HttpServletResponse response) {
		String value = UUID.randomUUID().toString();
		_logger.debug("Setting identity cookie value");
		
		Cookie identityCookie = new Cookie("JSA_SESSION_IDENTITY", value);

		identityCookie.setSecure(shouldUseSecureCookies());
		if (this.servletContext.getMajorVersion() >= 3) {
			setHttpOnly(identityCookie, true);
		}
		if (!AuthenticatorUtil.isEmpty(this.servletContext.getContextPath())) {
			identityCookie.setPath(this.servletContext.getContextPath());
		}
		
		// let us not have the cookies persist for long
		// -1 implies that it is a session cookie
		identityCookie.setMaxAge(-1);
		response.addCookie(identityCookie);
		
		return value;
	}
	
	/**
	 * Uses the same name and context path as setIdentityCookie, because a browser only removes a
	 * cookie whose path matches.
	 */
	private void deleteIdentityCookie(HttpServletResponse response) {
		deleteCookie(response, "JSA_SESSION_IDENTITY", this.servletContext.getContextPath());
	}
	
	/**
	 * An empty value with max-age 0 tells the browser to drop the cookie. The secure and HttpOnly
	 * flags repeat those of the cookie being replaced.
	 */
	private void deleteCookie(HttpServletResponse response, String cookieName, String path) {
		_logger.debug("Deleting " + cookieName + " cookie");

		Cookie flushedCookie = new Cookie(cookieName, "");

		flushedCookie.setSecure(shouldUseSecureCookies());
		if (this.servletContext.getMajorVersion() >= 3) {
			setHttpOnly(flushedCookie, true);
		}
		if (!AuthenticatorUtil.isEmpty(path)) {
			flushedCookie.setPath(path);
		}
		flushedCookie.setMaxAge(0);
		response.addCookie(flushedCookie);		
	}

	private String getIdentityCookieValue(HttpServletRequest request) {
		return getCookieValue(request, "JSA_SESSION_IDENTITY");
	}	
	
	/** Return a String representing the cookie value based on the name or null
	 * if the cookie with the given name is not present
	 */
	private String getCookieValue(HttpServletRequest request, String cookieName) {
		_logger.debug("Getting " + cookieName + " cookie");
		if (request.getCookies() != null) {
			for (final Cookie cookie : request.getCookies()) {
				if (cookieName.equals(cookie.getName())) {
					String value = cookie.getValue();
					_logger.debug(cookieName + " cookie found");
					return value;
				}
			}
		}

		_logger.debug("Cookie " + cookieName + " not found");
		return null;
	}	
	
	/**
	 * The idea of being able to set more than cookie is to support multiple requests coming 
	 * in from the same browser and termination at the client of the csrf protection cookie names.
	 * This is easily break down with just one csrf protection cookie name, and thus we allow
	 * for more. 
	 */
	private String setCsrfCookie(HttpServletResponse response) {
		// Both the name and the value are random, so each challenge adds its own JSA_CSRF_ cookie,
		// and parallel logins from one browser do not overwrite each other. HttpOnly is explicitly
		// turned off for this cookie.
		String value = UUID.randomUUID().toString();
		String cookieName = "JSA_CSRF_" +  UUID.randomUUID().toString();
		_logger.debug("Setting csrf cookie %s", cookieName);
		
		Cookie csrfCookie = new Cookie(cookieName, value);

		csrfCookie.setSecure(shouldUseSecureCookies());
		
		if (this.servletContext.getMajorVersion() >= 3) {
			setHttpOnly(csrfCookie, false);
		}
		if (!AuthenticatorUtil.isEmpty(this.servletContext.getContextPath())) {
			csrfCookie.setPath(this.servletContext.getContextPath());
		}
		
		// let us not have the cookies persist for long
		// -1 implies that it is a session cookie
		csrfCookie.setMaxAge(-1);
		
		response.addCookie(csrfCookie);
		
		return value;
	}	
	
	
	/**
	 * Collects the names of all JSA_CSRF_ cookies so that deleteCsrfCookieValues can expire each
	 * of them.
	 */
	private List<String> getCsrfCookieNames(HttpServletRequest request) {
		_logger.debug("Getting csrf cookie names");
		
		List<String> csrfNames = new ArrayList<String>();
		if (request.getCookies() != null) {
			for (final Cookie cookie : request.getCookies()) {
				if (cookie.getName().startsWith("JSA_CSRF_")) {
					String csrfName = cookie.getName();
					_logger.debug("Csrf cookie name found: " + csrfName);
					csrfNames.add(csrfName);
				}
			}
		}

		if(csrfNames.isEmpty()){
			_logger.debug("No csrf cookie names not found");
		}
		
		return csrfNames;
	}


	/**
	 * Returns every JSA_CSRF_ value. parseStateParameter accepts the state if the hash of any one
	 * of them matches.
	 */
	private List<String> getCsrfCookieValues(HttpServletRequest request) {
		_logger.debug("Getting csrf cookies");
		
		List<String> csrfValues = new ArrayList<String>();
		if (request.getCookies() != null) {
			for (final Cookie cookie : request.getCookies()) {
				if (cookie.getName().startsWith("JSA_CSRF_")) {
					String csrfValue = cookie.getValue();
					_logger.debug("Csrf cookie found");
					csrfValues.add(csrfValue);
				}
			}
		}

		if(csrfValues.isEmpty()){
			_logger.debug("No csrf cookies not found");
		}
		
		return csrfValues;
	}


    /**
     * We want to delete all orphaned csrf cookies. Such cookies are orphaned when there is a valid
     * JsaCookie session. So, there is no need to track them any longer.
     */
    private void deleteCsrfCookieValues(HttpServletRequest request, HttpServletResponse response) {
        _logger.debug("Deleting csrf cookies");        
        List<String> currentCsrfCookieNames = getCsrfCookieNames(request);
        for(String currentCsrfCookieName: currentCsrfCookieNames){
            Cookie flushedCsrfCookie = new Cookie(currentCsrfCookieName, "");
    
            flushedCsrfCookie.setSecure(shouldUseSecureCookies());
            if (this.servletContext.getMajorVersion() >= 3) {
                setHttpOnly(flushedCsrfCookie, false);
            }
            if (!AuthenticatorUtil.isEmpty(this.servletContext.getContextPath())) {
                flushedCsrfCookie.setPath(this.servletContext.getContextPath());
            }
            flushedCsrfCookie.setMaxAge(0);
            response.addCookie(flushedCsrfCookie);
        }
    }
	
	
	/**
	 * Called only when the container reports Servlet major version 3 or higher, because
	 * Cookie.setHttpOnly first appeared in Servlet 3.0.
	 */
	private void setHttpOnly(Cookie cookie, boolean value) {
		cookie.setHttpOnly(value);
	}

	/** Let us presume that cookies are secure by default unless there is a provided
	 * servletContext attribute named "disable_secure_cookies" that can configure that otherwise.
	 */
	private boolean shouldUseSecureCookies(){
		Object disableSecureCookiesAttribute = this.servletContext.getAttribute("disable_secure_cookies");
		if(disableSecureCookiesAttribute == null){
			return true;
		} else if ( disableSecureCookiesAttribute instanceof Boolean ){
			return !(Boolean)disableSecureCookiesAttribute;
		} else if ( Boolean.parseBoolean(disableSecureCookiesAttribute.toString()) ){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * When challenges should not produce a response, nothing is written and the caller just
	 * returns null.
	 */
	private void requestAuthorization(HttpServletRequest request,
			HttpServletResponse response, IAuthenticationConfiguration authConfig,
			String clientId, String authUrl) throws AuthenticatorException {
		if (authConfig.produceResponseOnAuthorizationChallenge()) {
			requestAuthorization(request, response, authConfig, clientId, authUrl, null, null);
		}
	}

	/** 
	 * This is a called to handle a 401 response caused by the lack of identification. 
	 */
	public void requestAuthorization(HttpServletRequest request,
			HttpServletResponse response, IAuthenticationConfiguration authConfig,
			String clientId, String authUrl, String idTokenHint, String explicitRedirectUri) throws AuthenticatorException {
		
		// Writes the 401 challenge. Non-XHR requests get a CSRF cookie and the authorization URI
		// in X-JSA-AUTHORIZATION-REDIRECT. Browsers also get an HTML page that computes the state
		// hashes and redirects through location.replace.
		_logger.debug("Entering requestAuthorization");
		
		// Checks that the authorization server is running before any 401 is written, so a setup
		// scenario reports that error instead of a login challenge.
		if(authUrl != null){
			// we might be in a setup scenario, so as to avoid having an error response rendered
			// as if 401 authorization was rendered, we will check here that the auth server is hosted
			// and running
			AuthenticatorUtil.checkForValidAndRunningAuthorizationServer(
					AuthenticatorHelper.createInternalHttpClientSecurityConfiguration(this.servletContext),
					authUrl);
		}
		
		boolean browserRequest = (Boolean) request.getAttribute(Authenticator.REQUEST_FROM_BROWSER);
		boolean xhrRequest = (Boolean) request.getAttribute(Authenticator.REQUEST_FROM_XHR);

		response.setStatus(HttpStatus.SC_UNAUTHORIZED);
		
		// Every caller gets the 401 and WWW-Authenticate headers; the last argument is true only
		// for non-browser clients.
		AuthenticatorHelper.setWWWAuthenticateHeaders(response, null, null, authUrl, authConfig, !browserRequest);
		
		
		String csrfValue = null;	
		
		// XHR clients get no CSRF cookie, no redirect header and no body, just the 401 and its
		// headers.
		if (!xhrRequest) { // ajax calls don't get redirects, we don't want this result treated specially by the client
			
			// determine security token and set cookie
			csrfValue = setCsrfCookie(response);
	
			String scopes = AuthenticatorHelper.serializeScopes(authConfig.getScopes());
			
			// get authorization endpoint
			String authorizeEndpoint = authenticatorHelper
					.getEndPoint("authorization_endpoint");
			
			String jsaCallBackBase = getJsaUri(request, authConfig.getJsaServiceName());
			
			int indexOfQuestion = jsaCallBackBase.indexOf('?');
			String paramDelimiter;
			// The callback is absolute and so never starts with '?', which makes > 0 and >= 0
			// agree here; "B?x=1" takes '&' and "B" takes '?'.
			if (indexOfQuestion > 0) {
				paramDelimiter = "&";
			}
			else {
				paramDelimiter = "?";
			}
			String jsaCallBack = jsaCallBackBase;
			// With an id token hint the callback gets confirm=true, and the same hint later adds
			// prompt=login to the authorization URI.
			if (idTokenHint != null) {
				jsaCallBack = jsaCallBackBase + paramDelimiter + "confirm=true";
			}
	
			try {
				String originalRequestUrl;
				if(explicitRedirectUri == null){
					originalRequestUrl = getRequestUrl(request);
				} else {
					originalRequestUrl = explicitRedirectUri;
				}
				String hashedSecurityToken1 = hashValue(csrfValue);
				// security_token2 is the hash of the return URI. parseStateParameter recomputes it
				// from the decoded return value and rejects a mismatch as an open redirect.
				String hashedSecurityToken2 = hashValue(originalRequestUrl);
								
				// For return URI R the state reads
				// "security_token1=H(csrf)&security_token2=H(R)&return=enc(R)&...". Encoding R
				// keeps its own '&' from splitting the state, and the whole state is encoded once
				// more inside the authorization URI.
				String state = String.format("security_token1=%s&security_token2=%s&return=%s&scope=%s&impersonation=%s", hashedSecurityToken1, 
						hashedSecurityToken2, codec.encode(originalRequestUrl), codec.encode(scopes), String.valueOf(authConfig.permitImpersonation()));
				String authRequestUriValue = String.format("%s?client_id=%s&response_type=code&state=%s&scope=%s&redirect_uri=%s", authorizeEndpoint,
						codec.encode(clientId), codec.encode(state), codec.encode(scopes), codec.encode(jsaCallBack));
				
				if(idTokenHint != null){
					authRequestUriValue = authRequestUriValue + "&prompt=login&id_token_hint=" + idTokenHint;
				}
				
				// Non-browser clients can follow this header to start the login themselves.
				response.addHeader("X-JSA-AUTHORIZATION-REDIRECT", authRequestUriValue);
			} catch (EncoderException e) {
				IMessage msg = _messages.message("Authenticator.SdkError");
				throw new AuthenticatorException(msg, "sso_sdk_bug", 500, e);
			}

			// Browsers get a page whose onload uses window.location.href as the return URI, which
			// can differ from the server-built URL, for example by a fragment. Both hashes are
			// therefore recomputed in the browser with CryptoJS.
			if (browserRequest) {
				response.setContentType(MessageFormat.format("{0};charset={1}", "text/html", "UTF-8"));
				
				// This is JavaScript source text, not a value: the hashes and return URI are
				// joined in the browser, and only scopes and the impersonation flag are fixed
				// here.
				String js_state = String
						.format("'security_token1=' + securityTokenHashed1 + '&security_token2=' + securityTokenHashed2 + '&return=' + encodeURIComponent(returnUri) + '&scope=' +  encodeURIComponent('%s') + '&impersonation=' +  encodeURIComponent('%s')",
								escapeJavaScriptString(scopes), String.valueOf(authConfig.permitImpersonation()));
				String js_authRequestUriValue = String
						.format("'%s?client_id=%s&response_type=code&state=' + encodeURIComponent(%s) + '&scope=' + encodeURIComponent('%s') + '&redirect_uri=' + encodeURIComponent(redirectUri)",
								escapeJavaScriptString(authorizeEndpoint), escapeJavaScriptString(clientId), js_state, escapeJavaScriptString(scopes));
				if(idTokenHint != null){
					js_authRequestUriValue = js_authRequestUriValue + "+'&prompt=login&id_token_hint=" + escapeJavaScriptString(idTokenHint) + "'";
				}
				
				// note that we must return some base64 algorithm in the form of the "enc-base64-min.js" which
				// has an internal reference to the CryptoJS.enc.Base64 variable that it needs...
				String sha256Script = jsaCallBackBase + paramDelimiter + Sha256Parameter;
				// With callback B and no query, the script URI becomes
				// "B?crypto_js=components%2Fenc-base64-min.js", a request that
				// isJsaServiceWhichSkipsAuthentication lets through without authentication.
				String encBase64Script = jsaCallBackBase + paramDelimiter + EncBase64Parameter;
				
				IMessage titleMsg = _messages.message("Authenticator.ContactingAuthorizationServer");
				final java.lang.String titleAsClientString = titleMsg.getClientString(request);
				final String useValue = titleAsClientString;
				// Dynamic values go through escapeJavaScriptString inside script code and through
				// escapeHtmlAttribute in src attributes. The debugger statement is added only when
				// the system property is set to true.
				final String content = 
"<html>" +
"    <head>" +
"      <title>" + useValue + "</title>" +
"    </head>" +
" <script src=\"" + escapeHtmlAttribute(sha256Script) + "\"></script>" +
" <script src=\"" + escapeHtmlAttribute(encBase64Script) + "\"></script>" +
"    <body onload=\"" +
"       var sessionIdentityValue='" + escapeJavaScriptString(csrfValue) + "';" +
(( explicitRedirectUri != null  ) ? "       var returnUri='" + escapeJavaScriptString(explicitRedirectUri) + "';" : "       var returnUri=window.location.href;" ) +
"       var securityTokenHashed1 = CryptoJS.SHA256(sessionIdentityValue).toString(CryptoJS.enc.Base64);" +
"       var securityTokenHashed2 = CryptoJS.SHA256(returnUri).toString(CryptoJS.enc.Base64);" +
"       var redirectUri = '" + escapeJavaScriptString(jsaCallBack) + "';" +
"       var authRequestUri = " + js_authRequestUriValue + ";" +
(Boolean.getBoolean(AUTHENTICATOR_JS_DEBUG) ? " debugger;" : "" ) +
"       location.replace(authRequestUri);\">" +
"      <h1>" + useValue + "</h1>\n" +
"    </body>" +
"</html>";

				// Failing to write the page is a container error reported with status 500.
				try {
					response.getWriter().write(
							content);
				} catch (IOException e) {
					IMessage msg = _messages.message("SSOSDK.ContainerError");
					throw new AuthenticatorException(msg, "_container_io_exception",
							HttpStatus.SC_INTERNAL_SERVER_ERROR, e);
				}
			}
			return;			
		}
	}

	/**
	 * Encodes a value for use inside a single-quoted JavaScript string literal
	 * that itself is placed inside a double-quoted HTML attribute.
	 */
	private static String escapeJavaScriptString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == ':' || c == '/' || c == '?' || c == '=' || c == '%' || c == '~') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	/** Encodes a value for use inside a double-quoted HTML attribute. */
	private static String escapeHtmlAttribute(String value) {
		// Escapes the five characters that can end or alter a quoted attribute, so "a&b" becomes
		// "a&amp;b" and everything else is copied as is.
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * SHA-256 over the UTF-8 bytes, encoded as standard base64. The browser computes
	 * CryptoJS.SHA256(...).toString(CryptoJS.enc.Base64) over the same string, and the two results
	 * must be identical for parseStateParameter to match them.
	 */
	private String hashValue(String value){
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] digestBytes = digest.digest(value.getBytes("UTF-8"));  
			return Base64.encodeBase64String(digestBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Rebuilds the URL the client requested with its query string. A fragment never reaches the
	 * server, so it is not part of the result.
	 */
	private String getRequestUrl(HttpServletRequest request) {
	    StringBuffer servletRequestUrlWithoutQueryParameters = request.getRequestURL();
	    String servletRequestUrlQueryParameters = request.getQueryString();
		if (servletRequestUrlQueryParameters == null) {
			return servletRequestUrlWithoutQueryParameters.toString();
		}
		else {
			return servletRequestUrlWithoutQueryParameters.append('?').append(servletRequestUrlQueryParameters).toString();
		}
    }
	
	/**
	 * Returns [returnUri, csrf error message or null, scope, impersonation]. Missing tokens, scope
	 * or impersonation throw. A CSRF mismatch is returned rather than thrown, so each caller
	 * decides when to reject it.
	 */
	private String[] parseStateParameter(HttpServletRequest request) throws AuthenticatorException {
		String state = request.getParameter("state");
		if (state == null) {
			IMessage msg = _messages.message("Authenticator.SdkError");
			String contextUri = UriUtil.getAbsoluteContextUri(request);
			String params = request.getQueryString();
			String devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing a \"state\" parameter. Provided parameters are %s", contextUri, params);
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500, devMessage);
		}
		
		// The state is split at '&', and each element is matched by its key prefix. Return and
		// scope values were URL-encoded when the state was built, so their inner '&' arrive as %26
		// and do not split the state.
		StringTokenizer st = new StringTokenizer(state, "&");

		String hashedSecurityTokenValue1 = null;
		String hashedSecurityTokenValue2 = null;
		String returnUri = null;
		String scope = null;
		String impersonation = null;
		while (st.hasMoreTokens()) {
			String stateElement = st.nextToken();
			try {
				if (stateElement.startsWith("security_token1")) {
					// Security tokens are not URL-decoded, so the base64 hashes are compared
					// exactly as they were placed in the state.
					hashedSecurityTokenValue1 = stateElement.substring("security_token1".length() + 1);
				}
				else if (stateElement.startsWith("security_token2")) {
					hashedSecurityTokenValue2 = stateElement.substring("security_token2".length() + 1);
				}
				else if (stateElement.startsWith("return")) {
					returnUri = codec.decode(stateElement.substring("return".length() + 1));
				}
				else if (stateElement.startsWith("scope")) {
					scope = codec.decode(stateElement.substring("scope".length() + 1));
				}
				else if (stateElement.startsWith("impersonation")) {
					impersonation = codec.decode(stateElement.substring("impersonation".length() + 1));
				}
			} catch (DecoderException e) {
				IMessage msg = _messages.message("SSOSDK.SdkError");
				throw new AuthenticatorException(msg, "sso_sdk_bug", 500, e);
			}
		}

		// An empty token such as "security_token1=" counts as missing.
		boolean missingSecurityToken1 = (hashedSecurityTokenValue1 == null) || (hashedSecurityTokenValue1.length() == 0);
		boolean missingSecurityToken2 = (hashedSecurityTokenValue2 == null) || (hashedSecurityTokenValue2.length() == 0);
		if (missingSecurityToken1 || missingSecurityToken2) {
			IMessage msg = _messages.message("Authenticator.SdkError");
			String contextUri = UriUtil.getAbsoluteContextUri(request);
			String params = request.getQueryString();			
			String devMessage;
			if(missingSecurityToken1){
				devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing a \"security_token1\" parameter. Provided parameters are %s", contextUri, params);				
			} else {
				devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing a \"security_token2\" parameter. Provided parameters are %s", contextUri, params);								
			}
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500, devMessage);
		}
		
		if (scope == null) {
			IMessage msg = _messages.message("SSOSDK.SdkError");
			String contextUri = UriUtil.getAbsoluteContextUri(request);
			String params = request.getQueryString();
			String devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing a \"scope\" parameter. Provided parameters are %s", contextUri, params);
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500, devMessage);
		}
		
		if(impersonation == null){
			IMessage msg = _messages.message("SSOSDK.SdkError");
			String contextUri = UriUtil.getAbsoluteContextUri(request);
			String params = request.getQueryString();
			String devMessage = String.format("The call to the signin or confirm service (%s) is unexpectedly missing an \"impersonation\" parameter. Provided parameters are %s", contextUri, params);
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500, devMessage);
		}
		
		// Protecting about open redirect attacks
		if (returnUri != null && !hashValue(returnUri).equals(hashedSecurityTokenValue2)) {
			String devMessage = String.format("A possible open Redirect Attack has been detected where the hashed redirection URI is %s and the returned hashed value is %s", hashValue(returnUri), hashedSecurityTokenValue2);
			IMessage msg = _messages.message("Authenticator.OpenRedirectAttack");
			throw new AuthenticatorException(msg, "_open_redirect_attack", 503, devMessage);
		}
		
		boolean foundMatchingCsrfCookie =  false;
		List<String> csrfCookies = getCsrfCookieValues(request);
		

		// Checks every JSA_CSRF_ cookie, because a browser may hold several from parallel login
		// attempts; one matching hash is enough.
		for(String csrfCookie: csrfCookies){
			String hashedCsrfCookie = hashValue(csrfCookie);
			foundMatchingCsrfCookie = hashedCsrfCookie.equals(hashedSecurityTokenValue1);
			if(foundMatchingCsrfCookie){
				break;
			}
		}

		String csrfErrorDeveloperMessage = null;
		// No JSA_CSRF_ cookie, or no cookie whose hash matches, leaves this message set for the
		// caller to act on.
		if (!foundMatchingCsrfCookie) {
			csrfErrorDeveloperMessage = "A CSRF attack has been detected!";
		}
		
		return new String[] {returnUri, csrfErrorDeveloperMessage, scope, impersonation};
	}
	
	@Override
	public void setAuthServerSignoutRedirect(IJsaPrincipal jsaPrincipal, HttpServletRequest request, HttpServletResponse response, String postLogoutUri) throws AuthenticatorException {
		String encodedPostLogoutUri = null;
		if(postLogoutUri != null && !postLogoutUri.isEmpty()){
			try {
				// post_logout_redirect_uri: RECOMMENDED. URI to which the RP is requesting that the End-User's
				//		 User Agent be redirected after a logout has been performed. The value MUST have been 
				//		 registered. If supplied, the OP SHOULD honor this request following the logout.
				// id_token_hint: RECOMMENDED. Previously issued ID Token passed to the logout endpoint as a hint
				// 		about the End-User's current authenticated session with the Client. This is used as an
				//      indication of the identity of the End-User that the RP is requesting be logged out by the OP.
				
				// The supplied uri could be relative, in which case it is resolved against the
				// application's context uri.
				if(new URI(postLogoutUri).isAbsolute()){
					// An absolute URI is only encoded. A relative one is resolved against the
					// context and normalized, so "../bye" loses its dot segment.
					encodedPostLogoutUri = codec.encode(postLogoutUri);	
				} else {
					String uri = UriUtil.getAbsoluteContextUri(request, postLogoutUri);
					URI u = URI.create(uri).normalize();
					encodedPostLogoutUri = codec.encode(u.toString());
				}

			} catch (EncoderException e) {
				IMessage msg = _messages.message("Authenticator.SdkError");
				throw new AuthenticatorException(msg, "sso_sdk_bug", 500, e);
			} catch (URISyntaxException e) {
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				throw new AuthenticatorException(msg, "_bad_syntax_logout_landing_page_uri", 500, e);
			}
		}
		
		// The id token is read through a cast, so only principals created by this class can be
		// signed out this way.
		String id_token = ((JsaPrincipal)jsaPrincipal).getIdToken();
		String redirectLocation = this.authenticatorHelper.getEndSessionRedirectLocation(id_token, encodedPostLogoutUri);
		
    	// setup 302 redirect back to the authorization server
		response.setStatus(HttpStatus.SC_MOVED_TEMPORARILY);
		response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
		response.setHeader(HttpHeaders.LOCATION, redirectLocation);	
	}
	
	/**
	 * Returns the absolute uri which is providing the jsa servlet. The jsaServiceName must not end in a slash.
	 * A query part in the jsaServiceName is kept unchanged after the resolved path.
	 */
	private String getJsaUri(HttpServletRequest request, String jsaServiceName){
		// Only the part before '?' is resolved as a path: "jsa?x=1" gives the absolute URI of
		// "jsa" followed by "?x=1".
		if(jsaServiceName == null){
			throw new IllegalArgumentException("Unexpected empty jsa service name"); 
		}
		
		int indexOfQuestion = jsaServiceName.indexOf('?');
		if(indexOfQuestion>=0){
			String pathParts = jsaServiceName.substring(0, indexOfQuestion);
			String remnants = jsaServiceName.substring(indexOfQuestion);
			return UriUtil.getAbsoluteContextUri(request, pathParts) + remnants;
		
		} else {
			return UriUtil.getAbsoluteContextUri(request, jsaServiceName);
		}
	}
	
	@Override
	public String extractIdentityCode(HttpServletRequest request, String jsaServiceName) throws AuthenticatorException {
		// The CSRF check runs before the error and code checks, so even a login_required callback
		// needs a matching CSRF cookie.
		String[] parms = parseStateParameter(request);
		String userProvidedRedirectUri = parms[0];
		String csrfErrorDeveloperMessage = parms[1];

		// Reject csrf attacks immediately - even if they don't amount to more than user login required challenges.
		if (csrfErrorDeveloperMessage != null) { // this is a possible csrf attack, stop here.
			IMessage msg = _messages.message("Authenticator.CsrfAttack");
			throw new AuthenticatorException(msg, "_csrf_attack", 503, csrfErrorDeveloperMessage);
		}
		
		// some error checking
		String error = request.getParameter("error");
		if(error != null){
			if("login_required".equals(error)){
				// login_required returns the user's return URI without confirmation_state, so the
				// application sees that confirmation did not happen.
				return userProvidedRedirectUri;
			} else {
				throwUnexpectedResponseTypeErrorForBearer(request, "unexpected_auth_endpoint_response");
				return null;
			}			
		}
		String code = request.getParameter("code");
		if (code == null) {
			IMessage msg = _messages.message("Authenticator.SdkError");
			String devMessage = String.format("The call to the confirm callback service is unexpectedly missing a \"code\" parameter");
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500, devMessage);
		}

		String redirectUri = getJsaUri(request, jsaServiceName);
        int indexOfQuestion = redirectUri.indexOf('?');
        String paramDelimiter;
        if(indexOfQuestion > 0){
                paramDelimiter = "&";
        } else {
                paramDelimiter = "?";                
        }
		// confirm=true is appended because requestAuthorization added it to the callback when an
		// id token hint was given, and OAuth 2.0 requires the token request's redirect_uri to
		// equal the authorization request's.
		redirectUri = redirectUri + paramDelimiter + "confirm" + "=true";
		String state;
		try {
			// The inner redirect_uri is encoded once and the whole "code=c&redirect_uri=..."
			// string once more, so it travels as a single query parameter value. confirmIdentity
			// splits on '&' after the outer decoding and decodes redirect_uri itself.
			state = codec.encode(String.format("%s=%s&%s=%s", "code", code, "redirect_uri", codec.encode(redirectUri)));
		} catch (EncoderException e) {
			IMessage msg = _messages.message("Authenticator.SdkError");
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500, e);
		}
        indexOfQuestion = userProvidedRedirectUri.indexOf('?');
        if(indexOfQuestion > 0){
                paramDelimiter = "&";
        } else {
                paramDelimiter = "?";                
        }

		// With return URI R the result is R?confirmation_state=..., or R&confirmation_state=...
		// when R already has a query.
		return userProvidedRedirectUri + paramDelimiter + "confirmation_state" + "=" + state;
	}	

	@Override
	public boolean confirmIdentity(final JsaPrincipal jsaPrincipal, String confirmationState) throws AuthenticatorException {

		if(confirmationState == null){
			return false;
		} else {
			// Passing false means missing configuration throws instead of returning null, since
			// confirmation cannot work in setup mode.
			String[] clientIdAndSecret = this.initializeParameters(false);
			
			String code = null;
			String redirectUri = null;
			
			StringTokenizer st = new StringTokenizer(confirmationState, "&");
			while(st.hasMoreTokens()){
				String token = st.nextToken();
				// Matched by key prefix, as in parseStateParameter; the values are taken after
				// "code=" and "redirect_uri=".
				if(token.startsWith("code")){
					code = token.substring("code".length() + 1);
				} else if(token.startsWith("redirect_uri")){
					redirectUri = token.substring("redirect_uri".length() + 1);
				}
			}
			
			if(code == null || redirectUri == null){
				IMessage msg = _messages.message("Authenticator.SdkError");
				String devMessage = String.format("The provided confirmation state %s is unexpectedly missing either a code or a redirectUri", confirmationState);
				throw new AuthenticatorException(msg, "sso_sdk_bug", 500, devMessage);
			}
			
			try {
				redirectUri = codec.decode(redirectUri);
			} catch (DecoderException e) {
				IMessage msg = _messages.message("Authenticator.SdkError");
				throw new AuthenticatorException(msg, "sso_sdk_bug", 500, e);
			}
			
			HttpPost postAuthCodeRequest = this.authenticatorHelper.getAuthorizationCodeRequest(clientIdAndSecret[0], clientIdAndSecret[1], code, redirectUri);

			Boolean result = execute(postAuthCodeRequest, new IResponseHandler<Boolean>() {
				@SuppressWarnings("unchecked")
				@Override
				public Boolean handle(HttpResponse postAuthCodeResponse)
						throws AuthenticatorException, IOException {
			    	final int status = postAuthCodeResponse.getStatusLine().getStatusCode();
			    	
					// The body is parsed before the status check, because both success and error
					// answers are JSON.
					JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(postAuthCodeResponse.getEntity())));
			    	if(status == HttpStatus.SC_OK){
				    	final String bearerType = (String) jsonObject.get("token_type");
				    	if ( !( bearerType!=null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH)) ) ) {
							IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
							String devMessage = "The AS is returning something other than the bearer type";
							throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", 502, devMessage);
				    	}
				    	
			        	final String idToken = (String) jsonObject.get("id_token");
			        	
			        	JsaClaims jsaClaims;
		        		try {
							jsaClaims = JWTTokenUtil.parseAndVerifyJWTToken(idToken, null);
							
						} catch (ParseException e) {
							IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
							throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", 502, e);
						} catch (JOSEException e) {
							IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
							throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", 502, e);
						}
						String subject = jsaClaims.getSubject();
						String currentUserId = jsaPrincipal.getUserId();
						// The subject of a verified id token decides the result; access and
						// refresh tokens from this exchange are not kept.
						return subject.equals(currentUserId);
			    	}
					String errorCode = (String)jsonObject.get("error");
					if ( (errorCode!=null) && ("invalid_grant".equals(errorCode)) ) {
						return Boolean.FALSE;
					}
					
					// in all other cases throw an error immediately
					throwUnexpectedResponseTypeError(postAuthCodeResponse, "unexpected_token_endpoint_response", jsonObject);
					return Boolean.FALSE;
				}
			});
			return result.booleanValue();
		}
	}	
	
	
	/**
	 * Returns the servlet context's group roles mapping or null; any non-Map value is a
	 * configuration error with status 500.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String[]> getGroupRolesMap() throws AuthenticatorException{
		Object groupRolesMapAsObject = this.servletContext.getAttribute("group_roles_mapping");
		if(groupRolesMapAsObject != null){
			if(groupRolesMapAsObject instanceof Map){
				return (Map<String, String[]>) groupRolesMapAsObject;
			} else {
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				String devMessage = String.format("The servlet context has the attribute \"%s\" but it isn't of the required type of Map<String, String[]>", "group_roles_mapping");
				throw new AuthenticatorException(msg, "group_roles_parameter_not_map", 500, devMessage);				
			}
		}
		return null;
	}
	
	/**
	 * Completes the auth code flow at the jsa callback. It checks the state, exchanges the code
	 * for tokens and binds the resulting principal to a new or existing identity cookie. The
	 * returned request is wrapped, and its redirect_uri attribute holds the user's return URI.
	 */
	public HttpServletRequest setIdentityFromAuthCodeFlow(HttpServletRequest request,
			HttpServletResponse response, String jsaServiceName, ISignoutAction signoutAction, long sessionLength)
					throws AuthenticatorException {
		
		String[] clientIdAndSecret = initializeParameters(false);
		
		final String clientId = clientIdAndSecret[0];
		final String clientSecret = clientIdAndSecret[1];
		Map<String, String[]> groupRolesMap = getGroupRolesMap();
				
		// some error checking
		String[] parms = parseStateParameter(request);
		final String redirectUri = parms[0];
		String csrfErrorDeveloperMessage = parms[1];
		final String askingScope = parms[2];
		final String impersonation = parms[3];
		
		String error = request.getParameter("error");
		// login_required comes from a prompt=none check and means the user has signed out at the
		// server. The signout action runs for the old principal, the local state and cookie are
		// cleared, and null is returned.
		if(error != null){
			if("login_required".equals(error)){
				_logger.debug("The signin service encountered a scenario with prompt=none indicating the user is no longer signed in");				
				
				String identityCookie = getIdentityCookieValue(request);
				
				if(identityCookie != null){
					
					// trigger signout of application - this is the time to trigger the signout action
					if(signoutAction != null){
						JsaPrincipal oldJsaPrincipal = getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap);	
						if(oldJsaPrincipal!=null){
							_logger.debug("The signout action was performed for user %s", oldJsaPrincipal.getUserId());							
							signoutAction.signoutAction(oldJsaPrincipal, null);	
						}
					}
					
					clearApplicationAuthenticationState(response, identityCookie, true);
				}
				
				return null;
			} else {
				throwUnexpectedResponseTypeErrorForBearer(request, "unexpected_auth_endpoint_response");
				return null;
			}			
		}

		final String code = request.getParameter("code");
		if (code == null) {
			IMessage msg = _messages.message("Authenticator.SdkError");
			String devMessage = String.format("The call to the signin service is unexpectedly missing a \"code\" parameter");
			throw new AuthenticatorException(msg, "sso_sdk_bug", 500, devMessage);
		}
		_logger.debug("The oauth2 auth code flow's code is %s", code); 

		final String sessionState = request.getParameter("session_state");
		// A missing session_state is only logged as a warning, and the principal is built with a
		// null session state.
		if(sessionState == null){
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			_logger.warn(msg);
		} else {
			_logger.debug("The oauth2 auth code flow's session state is %s", sessionState);			
		}
		
		String jsaUri = getJsaUri(request, jsaServiceName);
		_logger.debug("The jsa service uri is ", jsaUri);
		// The redirect_uri sent here is the plain jsa URI without confirm=true, matching what
		// requestAuthorization sent when no id token hint was given.
		HttpPost postAuthCodeRequest = this.authenticatorHelper.getAuthorizationCodeRequest(clientId, clientSecret, code, jsaUri);

		HttpServletRequest result = execute(postAuthCodeRequest, new IResponseHandler<HttpServletRequest>() {
			@SuppressWarnings("unchecked")
			@Override
			public HttpServletRequest handle(HttpResponse postAuthCodeResponse)
					throws AuthenticatorException, IOException {
		    	final int status = postAuthCodeResponse.getStatusLine().getStatusCode();
				JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(postAuthCodeResponse.getEntity())));
		    	if(status == HttpStatus.SC_OK){
			    	final String bearerType = (String) jsonObject.get("token_type");
			    	if ( !( bearerType!=null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH)) ) ) {
						IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
						String devMessage = "The AS is returning something other than the bearer type";
						throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", 502, devMessage);
			    	}
			    	
			    	final String accessToken = (String) jsonObject.get("access_token");
			    	_logger.debug("The access token is ", accessToken); 
					final String refreshToken = (String) jsonObject.get("refresh_token");
					_logger.debug("The refresh token is ", refreshToken); 
					
		        	final String idToken = (String) jsonObject.get("id_token");
		        	_logger.debug("The id_token is ", idToken); 	

					final Long expiresInS = (Long)jsonObject.get("expires_in");
					// expires_in is relative seconds; 3600 gives the current time plus 3600000 ms.
					long expiryTimeInMs = System.currentTimeMillis() + expiresInS.longValue() * 1000l;
					
					if(_logger.isDebugEnabled()){
						_logger.debug("The expiry time is ", DateFormatterUtil.formatTimeISO8601(new Date(expiryTimeInMs)));
					}
					
		        	final String scope = (String) jsonObject.get("scope");
		        	_logger.debug("The scope is ", scope); 
		        	
		        	boolean[] retrievedScope = null;
		        	// Without a scope in the token response, the scopes requested in the state are
		        	// taken as granted.
		        	if(scope == null){
		        		retrievedScope = AuthenticatorHelper.parseScopes(askingScope);
		        	} else {
		        		retrievedScope = AuthenticatorHelper.parseScopes(scope);
		        	}
					
					// The impersonation flag comes from the state string, so "true" gives true and
					// any other value false.
					JsaPrincipal userIdentity = new JsaPrincipal(idToken, refreshToken, Boolean.parseBoolean(impersonation), 
							accessToken, expiryTimeInMs, sessionState, Authenticator.this, 
							clientId, clientSecret, retrievedScope, groupRolesMap);
					
					// set the session for the jsa principal to the user
					synchronized (Authenticator.this.authCodeFlowSessionLock) {
						// The identity cookie is read inside the lock, so the check and the
						// replacement below act on the same session.
						String identityCookie = getIdentityCookieValue(request);
						JsaPrincipal oldJsaPrincipal = (identityCookie == null) ? null : 
							getJsaPrincipalForIdentity(identityCookie, clientSecret, groupRolesMap);
						// The CSRF mismatch is rejected only now, after the code exchange; the
						// tokens just obtained are discarded by the throw.
						if (csrfErrorDeveloperMessage != null) {
							IMessage msg = _messages.message("Authenticator.CsrfAttack");
							throw new AuthenticatorException(msg, "_csrf_attack", 503, csrfErrorDeveloperMessage);
						}
						// The same user keeps the old principal and cookie, and the tokens just
						// obtained are dropped. A different user or no session triggers the
						// signout action, clears the old state and issues a new cookie with
						// sessionLength seconds of validity.
						if (oldJsaPrincipal==null || !oldJsaPrincipal.getUserId().equals(userIdentity.getUserId())) {
							
							// trigger signout of application - this is the time to trigger the signout action
							if(signoutAction != null && oldJsaPrincipal != null){
								_logger.debug("The signout action was performed for user %s", oldJsaPrincipal.getUserId());							
								signoutAction.signoutAction(oldJsaPrincipal, null);	
							}
							
							if(identityCookie != null){
								clearApplicationAuthenticationState(response, identityCookie, false);
							}
							identityCookie = setIdentityCookie(response);
							setJsaPrincipalForIdentity(identityCookie, userIdentity, signoutAction, sessionLength);							
						} else {	
							userIdentity = oldJsaPrincipal;	
						}	
					}
					
					return new AuthenticatedHttpRequest(request, userIdentity);
		    	} else {
		    		String errorCode = (String) jsonObject.get("error");
		    		// invalid_client means this application's own credentials were rejected, so it
		    		// is an application error with status 500 and not a 502.
		    		if ((errorCode != null) && "invalid_client".equals(errorCode)) {
		    			IMessage msg = _messages.message("SSOSDK.ApplicationError");
		    			String errDesc = (String) jsonObject.get("error_description");
		    			String devMessage = String.format("status: %d, errorCode: %s, description: %s", status, errorCode, errDesc != null ? errDesc : "The provided client credentials are wrong");
		    			throw new AuthenticatorException(msg, "_invalid_client_credentials", 500, devMessage);				    		
		    		} else {
		    			// in all other cases throw an error immediately
		    			throwUnexpectedResponseTypeError(postAuthCodeResponse, "unexpected_token_endpoint_response", jsonObject);				    		
				    	return null;
		    		}
		    	}
			}
		});
		
		// The caller reads this attribute to send the browser back to the page that started the
		// login.
		result.setAttribute(REDIRECT_URI_ATTRIBUTE_NAME, redirectUri);
		
		return result;
	}
	

	/**
	 * Runs the client credentials grant. With a null accessToken a new token is created; otherwise
	 * the given object is updated in place, so everyone holding it sees the new value.
	 */
	private AccessToken clientCreds(String clientId, String clientSecret,
			boolean[] askingScope, final AccessToken accessToken)
			throws AuthenticatorException {
		
		if(clientId == null){
			throw new IllegalArgumentException("clientId cannot be null at this point");
		}

		if(clientSecret == null){
			throw new IllegalArgumentException("clientSecret cannot be null at this point");
		}
		
		HttpPost clientCredentialsRequest = this.authenticatorHelper.getClientCredentialsGrantParms(clientId, clientSecret, askingScope);		
		return this.execute(clientCredentialsRequest, new IResponseHandler<AccessToken>() {
			
			@SuppressWarnings("unchecked")
			@Override
			public AccessToken handle(HttpResponse clientCredentialsResponse)
					throws AuthenticatorException, IOException {
				
				final int status = clientCredentialsResponse.getStatusLine().getStatusCode();
				JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(clientCredentialsResponse.getEntity())));
		    	if(status == HttpStatus.SC_OK){
		    		
			    	final String bearerType = (String) jsonObject.get("token_type");
			    	if ( !( bearerType!=null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH)) ) ) {
						IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
						String devMessage = "The AS is returning something other than the bearer type";
						throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", 502, devMessage);
			    	}
			    	
			    	final String newAccessTokenValue = (String) jsonObject.get("access_token");
					final Long expiresInInS = (Long)jsonObject.get("expires_in");
					long expiryTime = System.currentTimeMillis() + expiresInInS.longValue() * 1000l;
					final String retrievedScope = (String)jsonObject.get("scope");
					// Without a scope in the answer, the requested scope array is taken as
					// granted.
					final boolean[] scope = (retrievedScope == null) ? askingScope : AuthenticatorHelper
							.parseScopes(retrievedScope);
					
					AccessToken newAccessToken;
					if(accessToken == null){
						newAccessToken = new AccessToken(newAccessTokenValue,
								expiryTime, clientId, clientSecret, true, scope, clientId);
					} else {
						newAccessToken = accessToken;
						newAccessToken.setAccessToken(newAccessTokenValue);
						newAccessToken.setExpiryTime(expiryTime);
						newAccessToken.setScope(scope);
					}
					
					if(_logger.isDebugEnabled()){
						_logger.debug("Obtained a new access token via client credentials: \n%s", newAccessToken);
					}
					return newAccessToken;
		    	} else {
		    		throwUnexpectedResponseTypeError(clientCredentialsResponse, "unexpected_token_endpoint_response", jsonObject);		    		
		    	}
				return null;
			}
		});

	}	
	
	/**
	 * Gets a token for userId through the JWT bearer grant, with the same create-or-update rule as
	 * clientCreds. invalid_grant is read as an unknown user id and thrown as
	 * _unknown_user_id_for_impersonation.
	 */
	public AccessToken impersonate(String clientId, String clientSecret,
			String userId, boolean[] askingScope, final AccessToken accessToken)
					throws AuthenticatorException {
		
		if(clientId == null){
			throw new IllegalArgumentException("clientId cannot be null at this point");
		}

		if(clientSecret == null){
			throw new IllegalArgumentException("clientSecret cannot be null at this point");
		}
		
		HttpPost impersonationRequest = this.authenticatorHelper.getJwtBearerGrantParms(clientId, clientSecret, userId, askingScope);		
		return this.execute(impersonationRequest, new IResponseHandler<AccessToken>() {
			
			@SuppressWarnings("unchecked")
			@Override
			public AccessToken handle(HttpResponse impersonationResponse)
					throws AuthenticatorException, IOException {
				
				final int status = impersonationResponse.getStatusLine().getStatusCode();
				JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(impersonationResponse.getEntity())));
		    	if(status == HttpStatus.SC_OK){
		    		
			    	final String bearerType = (String) jsonObject.get("token_type");
			    	if ( !( bearerType!=null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH)) ) ) {
						IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
						String devMessage = "The AS is returning something other than the bearer type";
						throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", 502, devMessage);
			    	}
			    	
			    	final String newAccessTokenValue = (String) jsonObject.get("access_token");
					final Long expiresInInS = (Long)jsonObject.get("expires_in");
					long expiryTime = System.currentTimeMillis() + expiresInInS.longValue() * 1000l;
					final String retrievedScope = (String)jsonObject.get("scope");
					final boolean[] scope = (retrievedScope == null) ? askingScope : AuthenticatorHelper
							.parseScopes(retrievedScope);

					if(accessToken == null){
						AccessToken newAccessToken = new AccessToken(newAccessTokenValue,
								expiryTime, clientId, clientSecret, true, scope, clientId);
						if(_logger.isDebugEnabled()){
							_logger.debug("Obtained a new access token via impersonation: \n%s", newAccessToken);
						}
						return newAccessToken;
					} else {
						accessToken.setAccessToken(newAccessTokenValue);
						accessToken.setExpiryTime(expiryTime);
						accessToken.setScope(scope);
						if(_logger.isDebugEnabled()){
							_logger.debug("Obtained a new access token via impersonation: \n%s", accessToken);
						}
						return accessToken;
					}
		    	} else {
		    		
		        	final String errorCode = (String) jsonObject.get("error");

					if ( (errorCode!=null) && "invalid_grant".equals(errorCode)) {
						String errDesc = (String) jsonObject.get("error_description");
						String devMessage = "status: " + status + " errorCode: " + errorCode + " description: " + 
								(errDesc != null ? errDesc : "An invalid grant was received implying an invalid user id for impersonation");
						throw new AuthenticatorException("_unknown_user_id_for_impersonation", devMessage);
					} else {					
						throwUnexpectedResponseTypeError(impersonationResponse, "unexpected_token_endpoint_response", jsonObject);		    		
				    	return null;
					}
		    	} 
			}
		});		
	}	
	
	/**
	 * Updates accessToken in place from the refresh grant. The old refresh token is kept when none
	 * is returned, and the current scope when no scope is returned. An invalid_grant answer leaves
	 * the token unchanged without any error.
	 */
	public void refreshAccessToken(String clientId, String clientSecret, final String refreshToken,
			final boolean[] currentScope, final AccessToken accessToken)
			throws AuthenticatorException {
		
		if(refreshToken == null){
			throw new IllegalArgumentException("refreshToken cannot be null at this point");
		}
			
		if(clientId == null){
			throw new IllegalArgumentException("clientId cannot be null at this point");
		}

		if(clientSecret == null){
			throw new IllegalArgumentException("clientSecret cannot be null at this point");
		}
		
		HttpPost refreshTokenRequest = this.authenticatorHelper.getRefreshTokenGrantParms(clientId, clientSecret, refreshToken);
		
		this.execute(refreshTokenRequest, new IResponseHandler<Void>() {

			@SuppressWarnings("unchecked")
			@Override
			public Void handle(HttpResponse refreshTokenResponse)
					throws AuthenticatorException, IOException {
				
				final int status = refreshTokenResponse.getStatusLine().getStatusCode();
				JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(refreshTokenResponse.getEntity())));
		    	if(status == HttpStatus.SC_OK){
		    		
			    	final String bearerType = (String) jsonObject.get("token_type");
			    	if ( !( bearerType!=null && "bearer".equals(bearerType.toLowerCase(Locale.ENGLISH)) ) ) {
						IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
						String devMessage = "The AS is returning something other than the bearer type";
						throw new AuthenticatorException(msg, "unexpected_token_endpoint_response", 502, devMessage);
			    	}
			    	
			    	final String newAccessTokenValue = (String) jsonObject.get("access_token");
					final Long expiresInInS = (Long)jsonObject.get("expires_in");
					// expires_in is relative seconds, so the new expiry is the current time plus
					// expires_in * 1000 ms.
					long expiryTime = System.currentTimeMillis() + expiresInInS.longValue() * 1000l;

					final String newRefreshToken = (String) jsonObject.get("refresh_token");
					
					
					final String refreshTokenToUse = ((newRefreshToken != null) ? newRefreshToken : refreshToken);
					
					final String retrievedScope = (String)jsonObject.get("scope");
					final boolean[] scope;
					if(retrievedScope != null){
						scope = AuthenticatorHelper.parseScopes(retrievedScope);						
					} else {
						scope = currentScope;
					}
					
					accessToken.setAccessToken(newAccessTokenValue);
					accessToken.setExpiryTime(expiryTime);
					accessToken.setRefreshToken(refreshTokenToUse);
					accessToken.setScope(scope);
					
					if(_logger.isDebugEnabled()){
						_logger.debug("Obtained a new access token via the refresh flow: \n%s", accessToken);
					}
		    	} else {
		        	final String errorCode = (String) jsonObject.get("error");
					if ( (errorCode!=null) && "invalid_grant".equals(errorCode)) {
						// do nothing in this scenario, the refresh token is a dead end
					} else {					
						throwUnexpectedResponseTypeError(refreshTokenResponse, "unexpected_token_endpoint_response", jsonObject);		    		
					}
				        
		    	}
				return null;
			}
		});
	}
	
	
	public AccessToken accessTokenAsUser(String clientId, String clientSecret, String userId, final String[] scope)
			throws AuthenticatorException {
		
		// Double-checked lookup on the impersonation cache; the second get inside
		// impersonationLock stops concurrent misses from each running a grant.
		AccessTokenCacheEntry accessTokenCacheEntry = this.impersonatedUserAccessTokenCache.get(userId);
		if(accessTokenCacheEntry == null){

			synchronized(this.impersonationLock){
				
				accessTokenCacheEntry = this.impersonatedUserAccessTokenCache.get(userId);
				if(accessTokenCacheEntry == null){
					// Without requested scopes all four flags are set, {true, true, true, true};
					// otherwise the scope strings are parsed.
					boolean[] newScope  = (scope==null) ? new boolean[]{ true, true, true, true } : AuthenticatorHelper.parseScopes(scope);
					AccessToken newAccessToken = impersonate(clientId, clientSecret, userId, newScope, null);
					// put returns the new entry, which is then read after the lock. A cached token
					// is returned as it is, without any expiry check here.
					accessTokenCacheEntry = this.impersonatedUserAccessTokenCache.put(userId, newAccessToken);
				}
			}
		}
		
		return accessTokenCacheEntry.getAccessToken();
	}
	
	/**
	 * Gets the application's own token lazily with only the general scope, {false, true, false,
	 * false}. When it has expired it is renewed in place through clientCreds, so the same object
	 * is always returned.
	 */
	public AccessToken accessTokenAsFunctionalUser(String clientId, String clientSecret)
			throws AuthenticatorException {
		AccessToken _functionalUserAccessToken = this.functionalUserAccessToken;
		if (_functionalUserAccessToken == null) { 
			// The volatile field is read again inside the lock so that only the first thread
			// performs the grant.
			synchronized (this.functionalUserAccessTokenLock) {
				_functionalUserAccessToken = this.functionalUserAccessToken;
				if(_functionalUserAccessToken  == null){
					this.functionalUserAccessToken = _functionalUserAccessToken = clientCreds(clientId, clientSecret,
							new boolean[] {false, true, false, false}, null);
				}				
			}
		}
		
		if(_functionalUserAccessToken.hasExpired()){
			clientCreds(clientId, clientSecret,
					new boolean[] {false, true, false, false}, _functionalUserAccessToken);
		}
		
		return _functionalUserAccessToken ;
	}	
	
	/**
	 * Fetches a new coverage map when the current one has expired or when forced. Both callers
	 * hold coverageLock, which keeps the expiry and the array consistent.
	 */
	private void updateCoverageMap(boolean force) throws AuthenticatorException{
		final long now = System.currentTimeMillis();
		if (now > this.coverageExpiryTime || force) {
			HttpGet getCoverageMapRequest = this.authenticatorHelper.getCoverageMap();
			this.execute(getCoverageMapRequest, new IResponseHandler<Void>() {
				
				@SuppressWarnings("unchecked")
				@Override
				public Void handle(HttpResponse getCoverageMapResponse)
						throws AuthenticatorException, IOException {
					
					final int status = getCoverageMapResponse.getStatusLine().getStatusCode();
					if(status == HttpStatus.SC_OK){
						JSONArray jsonArray = JSONArray.parse(new StringReader(EntityUtils.toString(getCoverageMapResponse.getEntity())));
						
						Header cacheControl = getCoverageMapResponse.getFirstHeader("Cache-Control");
						if(cacheControl != null){
							boolean changedExpiry = false;
							for(HeaderElement headerElement: cacheControl.getElements()){
								String elName = headerElement.getName().toLowerCase(Locale.ENGLISH);
								if (elName.equals("max-age")) {
									String maxAgeInSeconds = headerElement.getValue();
									// max-age is in seconds, so "300" sets the expiry to the
									// current time plus 300000 ms.
									long expiryTime = System.currentTimeMillis() + Long.valueOf(maxAgeInSeconds) * 1000l;
									Authenticator.this.coverageExpiryTime = expiryTime;
									changedExpiry = true;
									if (_logger.isDebugEnabled()) {
										_logger.debug("Found cache control of coverage map set to %s seconds", maxAgeInSeconds);
									}
									break;
								} 
							}
							if(!changedExpiry){
								// 1 * 1000 * 3600 * 60 ms is 216000000 ms, which is 60 hours.
								Authenticator.this.coverageExpiryTime = now + 1 * 1000l * 3600l * 60l; // default when no max-age is given 
							}
						} else {
							Authenticator.this.coverageExpiryTime = now + 1 * 1000l * 3600l * 60l; // default when no max-age is given 
						}
						
						if(_logger.isDebugEnabled()){
							_logger.debug("New coverage map expiry time is %s", new Date(Authenticator.this.coverageExpiryTime));
							_logger.debug("Obtained a coverage map: \n%s", jsonArray);
						}
						
						// A fresh array with one slot per JSON entry replaces the old map; any
						// element that is not a string aborts with a 502.
						Authenticator.this.coverageMap = new URI[jsonArray.size()];
						int i = 0;
						for(Object jsonString : jsonArray){
							if(!(jsonString instanceof String)){
								IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
								String devMessage = String.format("Coverage map not following protocol defined response: %s", jsonArray);
								throw new AuthenticatorException(msg, "unexpected_coverage_map_endpoint_response", 502, devMessage);
							}
							// the uri is normalized to always end in a slash
							String coverageMapUri = (String)jsonString;
							if(coverageMapUri.charAt(coverageMapUri.length() - 1) != '/'){
								// provided uri does not end in "/", so it is taken to be a leaf uri
								coverageMapUri += '/';
							}
							// Normalization removes dot segments, so entries and request URIs
							// compare in the same form.
							Authenticator.this.coverageMap[i] = URI.create(coverageMapUri).normalize();
							i++;
						}
					} else {
						throwUnexpectedResponseTypeError(getCoverageMapResponse, "unexpected_coverage_map_endpoint_response");
					}
					
					return null;
				}
			});
		}
	}
	
	/**
	 * Returns the map entries as strings in a new list; force makes the server call even before
	 * the cached map expires.
	 */
	public List<String> getCoverageMap(boolean force) throws AuthenticatorException{
		synchronized(this.coverageLock){
			updateCoverageMap(force);
			List<String> result = new ArrayList<String>(Authenticator.this.coverageMap.length);
			for(int i=0; i<Authenticator.this.coverageMap.length; i++){
				result.add(Authenticator.this.coverageMap[i].toString());
			}
			return result;
		}
	}
	
	protected boolean isCoveredBySsoGroup(String requestUri) throws AuthenticatorException{
		// the uri always ends in a slash, like the coverage map entries, so that
		// a prefix match only matches whole path segments
		if(requestUri.charAt(requestUri.length() - 1) != '/'){
			// For example "/app" becomes "/app/", which is covered by an entry "/app/" but not by
			// "/ap/"; without the slash, "/app" would also be a string prefix of "/application/".
			requestUri += '/';
		}
		
		URI normalizedRequestUri = URI.create(requestUri).normalize();
		synchronized(this.coverageLock){
			updateCoverageMap(false);
			for(URI coverageMapEntry : this.coverageMap){
				if(UriUtil.startsWith(normalizedRequestUri, coverageMapEntry)){
					return true;
				}
			}
			return false;
		}
	}	

	
	/**
	 * Returns the user info JSON, or null when the server rejects the token. A Cache-Control
	 * max-age is stored as "exp" in absolute epoch milliseconds, unlike the seconds used in
	 * tokens.
	 */
	public JSONObject getUserInfo(final String accessTokenValue) throws AuthenticatorException {
		final HttpGet getUserInfoRequest = this.authenticatorHelper.getUserInfoParms(accessTokenValue);
		return this.execute(getUserInfoRequest, new IResponseHandler<JSONObject>() {
			@Override
			public JSONObject handle(HttpResponse getUserInfoResponse)
					throws AuthenticatorException, IOException {
				int status = getUserInfoResponse.getStatusLine().getStatusCode();
				if(status == HttpStatus.SC_OK){
					JSONObject jsonObject = JSONObject.parse(new StringReader(EntityUtils.toString(getUserInfoResponse.getEntity())));
					Header cacheControl = getUserInfoResponse.getFirstHeader("Cache-Control");
					if(cacheControl != null){
						for(HeaderElement headerElement: cacheControl.getElements()){
							String elName = headerElement.getName().toLowerCase(Locale.ENGLISH);
							if (elName.equals("max-age")) {
								String maxAgeInSeconds = headerElement.getValue();
								long expiryTime = System.currentTimeMillis() + Long.valueOf(maxAgeInSeconds) * 1000l;
								// max-age 60 stores the current time plus 60000 ms as "exp".
								jsonObject.put("exp", expiryTime);
								break;
							} 
						}
					}
					
					if(_logger.isDebugEnabled()){
						_logger.debug("Obtained a fresh user info json: \n%s", jsonObject);
					}
					return jsonObject;

				} else {
					
					Header[] headers = getUserInfoResponse.getHeaders("WWW-Authenticate");
					
					String errorCode = null;
					String errorDesc = null;
					// Error details are gathered across WWW-Authenticate headers, and the scan
					// stops after the first header that contains a bearer element.
					headerLoop : for(Header header : headers){
						boolean bearerMessage = false;
						for(HeaderElement headerElement : header.getElements()){
							String elName = headerElement.getName().toLowerCase(Locale.ENGLISH);
							if (elName.startsWith("bearer")) {
								bearerMessage = true;
							} else if(elName.equals("error")) {
								errorCode = headerElement.getValue();
							} else if(elName.equals("error_description")){
								errorDesc = headerElement.getValue();
							}
						}
						if(bearerMessage){
							break headerLoop;
						}
					}
					
					
					
					if(errorCode != null){
						// Token and request problems, or no error code at all, return null so the
						// caller treats the user as unknown; any other error code is a 502.
						if( ("invalid_token".equals(errorCode)) || ("invalid_request".equals(errorCode)) 
								|| "insufficient_scope".equals(errorCode) ){
							return null;
						} else {
							IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");
							String devMessage = String.format("User info response returned status %s with error code \"%s\" and explanation \"%s\"", status, errorCode, errorDesc);
							throw new AuthenticatorException(msg, "unexpected_user_info_endpoint_response", 502, devMessage);
						}
					} else {
						return null;
					}
				}
			}
		});
	}
	
	
	
	
	/* Testing Methods			*/	
	
	@Override
	public boolean removeIdToken(final String identityCookieValue){
		// Every test method below throws unless the test system property was true when the class
		// was loaded. This one removes the state from the shared provider and the local cache.
		if(testMode){
			return removeJsaPrincipalForIdentityToken(identityCookieValue);
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}	
	
	@Override
	public boolean removeAccessToken(final String accessToken){
		if(testMode){
			// Removing the entry forces the next request with this token to go through
			// introspection again.
			IdentityCacheEntry entry = this.identityForAccessTokenCache.remove(accessToken);
			if(entry != null){
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}
	
	@Override
	public boolean removeBasicCredentials(final String basicCreds){
		if(testMode){
			IdentityCacheEntry entry = this.identityForBasicCredsCache.remove(basicCreds);
			if(entry != null){
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}
	
	@Override
	public boolean removeTokenValue(final String tokenValue) {
		if(testMode){
			IdentityCacheEntry entry = this.identityForLtpaTokenCache.remove(tokenValue);
			if(entry != null){
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}
	
	@Override
	public boolean removeImpersonatedUserAccessToken(String userId){
		if(testMode){
			AccessTokenCacheEntry entry = this.impersonatedUserAccessTokenCache.remove(userId);
			if(entry != null){
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}		
	}
	
	/**
	 * Only for testing! 
	 * Makes the accessToken instantly expire. 
	 */
	@Override
	public void expireAccessToken(final AccessToken accessToken){
		if(testMode){
			// Sets the expiry to 0 ms, a time that has passed.
			accessToken.setExpiryTime(0l);
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}
	
	
	@Override
	public void expireFunctionalAccessToken(){
		if(testMode){
			// Assumes a functional user token has already been obtained through
			// accessTokenAsFunctionalUser.
			this.functionalUserAccessToken.setExpiryTime(0l);
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}
	
	
	@Override
	public void removeGeneralFromAccessToken(AccessToken accessToken){
		if(testMode){
			// Clears index 1, the general scope, in the array returned by getScope and stores it
			// back.
			boolean[] newScope = accessToken.getScope();
			newScope[1] = false;
			accessToken.setScope(newScope);
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}
	
	/**
	 * Testing only
	 */
	@Override
	public void cleanState(){
		if(testMode){
			// Replaces every cache and resets the coverage map and functional user token without
			// taking coverageLock. The session provider is assumed to be a
			// LocalSessionStateProvider.
			this.identityForCookieCache = new IdentityForStringCache();
			this.identityForAccessTokenCache = new IdentityForStringCache();
			this.identityForBasicCredsCache = new IdentityForStringCache();
			this.identityForLtpaTokenCache = new IdentityForStringCache();
			this.impersonatedUserAccessTokenCache = new AccessTokenForStringCache();
			
			// clean local session and user state
			((LocalSessionStateProvider)this.sessionStateProvider).clearCache();	
			
			// clear coverage map
			this.coverageExpiryTime = 0l;
			this.coverageMap = null;
			
			// clear functional user access token
			this.functionalUserAccessToken = null;
		} else {
			throw new RuntimeException("This method is only available for internal testing and requires the test flag to be set true");
		}
	}
}
