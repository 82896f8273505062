/*
 * Handles the JSA service endpoints of a web application. GET and POST requests are dispatched on
 * query parameters to sign-in code handling, logout, confirm/reauthorization, CryptoJS script
 * delivery, or the session-monitor page and script. Most paths derive a service name from the
 * servlet path and the leftover query, then build an authenticator configuration for it. They
 * authenticate through a single shared Authenticator, and each AuthenticatorException goes to the
 * optional handler or else to the exception's own serialization. Scripts are served under a
 * class-wide lock with per-instance ETags. The session-monitor resources are templates whose
 * placeholders are filled from the request, the principal and the servlet context.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;
import com.ibm.team.integration.auth.sdk.AuthenticatorUtil;
import com.ibm.team.integration.auth.sdk.IAuthenticator;
import com.ibm.team.integration.auth.sdk.IAuthenticatorExceptionHandler;
import com.ibm.team.integration.auth.sdk.IJsaHelper;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.ISigninAction;
import com.ibm.team.integration.auth.sdk.ISignoutAction;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.http.HttpRequestUtil;
import com.ibm.team.integration.core.common.http.ServletRequestUtil;
import com.ibm.team.integration.core.common.http.error.HttpBadRequestException;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.HttpResponseException;

/**
 * All collaborators are fixed at construction. The only state that changes afterwards is the ETag
 * map, which fills as scripts are served.
 */
public final class JsaHelper implements IJsaHelper{
	
	// Path of the SHA-256 CryptoJS script served by this helper.
	public static final String Sha256Path = "rollups/sha256.js";
	// Path of the Base64 encoding CryptoJS script served by this helper.
	public static final String EncBase64Path = "components/enc-base64-min.js";

	/**
	 * Make a static set that will contain all the acceptable output files so
	 * that no one can try to output arbitrary files
	 */
	private static final Set<String> acceptableCryptoJSScripts = new HashSet<String>();
	static {
		// Only these two relative paths pass the approval check in serveCryptoScripts. Because the
		// resource existence check runs first, an unknown path that has no resource gets a 404,
		// while an unknown path that exists gets a 500.
		acceptableCryptoJSScripts.add(JsaHelper.Sha256Path);
		acceptableCryptoJSScripts.add(JsaHelper.EncBase64Path);
	}
	
	private static final ILog _logger = Log.getLogger(JsaHelper.class);
	private static final MessageBundle _messages = Messages.bundle;
	
	/**
	 * May be null. Every catch block checks it and falls back to
	 * AuthenticatorException.serializeResponse.
	 */
	private final IAuthenticatorExceptionHandler         authenticatorExceptionHandler;
	/**
	 * May be null; logout checks for that before calling it. It is also handed to
	 * setIdentityFromAuthCodeFlow during sign-in.
	 */
	private final ISignoutAction                         signoutAction;
	/**
	 * Used only in signin, and only when the authenticated request carries a redirect_uri
	 * attribute.
	 */
	private final ISigninAction                          signinAction;
	private final ServletContext                         sc;
	private final Authenticator                          authenticator;
	/**
	 * Passed unchanged to setIdentityFromAuthCodeFlow on each sign-in.
	 */
	private final long                                   sessionLength;
	
	// This must used in a "synchronized(scriptLock)" block
	private static final Object scriptLock = new Object();	
	/**
	 * Maps a crypto_js path to the Base64 SHA-256 of the bytes last served for it. An entry is
	 * absent until this instance has fully served that script, so the first conditional check for
	 * a path sees a null ETag.
	 */
	private final Map<String,String> scriptEtags;
	
	private static final String DEBUG_PARAM = "debug";
	private static final String INTERVAL_PARAM = "interval";

	/**
	 * Used whenever the interval parameter is missing, empty or not made only of digits.
	 */
	private static final String DEFAULT_INTERVAL_VALUE = "3000"; 

	/**
	 * Written into the session-monitor script when the client id, session state, auth server URL
	 * or check-session URL cannot be determined.
	 */
	private static final String UNKNOWN_VALUE = "UNKNOWN";
	
	/**
	 * These placeholders appear as literal text in the session-monitor resources. replaceVariables
	 * swaps each one for its map value, one line at a time.
	 */
	private static final String DEBUG_ENABLED_VAR = "%DEBUG_ENABLED%";
	private static final String SESSION_MONITOR_INTERVAL_VAR = "%SESSION_MONITOR_INTERVAL%";
	private static final String SESSION_MONITOR_URL_VAR = "%SESSION_MONITOR_URL%";
	private static final String AS_ROOT_URL_VAR = "%AS_ROOT_URL%";
	private static final String AS_CHECK_SESSION_URL_VAR = "%AS_CHECK_SESSION_URL%";
	private static final String CLIENT_ID_VAR = "%CLIENT_ID%";
	private static final String SESSION_CHANGED_URL_VAR = "%SESSION_CHANGED_URL%";
	private static final String SESSION_STATE_VAR = "%SESSION_STATE%";

	/**
	 * Looks up the authenticator for this servlet context and casts it to the concrete
	 * Authenticator, whose extra methods are used throughout. Any AuthenticatorException from the
	 * factory propagates to the caller.
	 */
	public JsaHelper(ServletContext _sc, IAuthenticatorExceptionHandler _authenticatorExceptionHandler, ISignoutAction _signoutAction, ISigninAction _signinAction, long _sessionLength) throws AuthenticatorException {
		sc = _sc;
		authenticatorExceptionHandler = _authenticatorExceptionHandler;
		signinAction = _signinAction;
		signoutAction = _signoutAction;
		sessionLength = _sessionLength;
		authenticator = (Authenticator) AuthenticatorFactory.getAuthenticator(sc);
		scriptEtags = new HashMap<String, String>();
	}
	
	/**
	 * Checks run in a fixed order: crypto_js, confirm, code/error, logout, then the session flags.
	 * A request carrying both crypto_js and logout, for example, is served a script and never logs
	 * out.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		String cryptojsLibraryParameter = request.getParameter("crypto_js");
		if (cryptojsLibraryParameter != null) {
			serveCryptoScripts(request, response, cryptojsLibraryParameter);
			return;
		}
		
		String confirmParameter = request.getParameter("confirm");
		if (confirmParameter != null) {
			String redirectUriParameter = request.getParameter("redirectPage");
			confirm(request, response, redirectUriParameter);
			return;
		}

		String codeParameter = request.getParameter("code");
		String errorParameter = request.getParameter("error");
		if ((codeParameter != null) || (errorParameter != null)) {
			signin(request, response);
			return;
		}
		
		String logoutParameter = request.getParameter("logout");
		if (logoutParameter != null) {
			String landingUriParameter = request.getParameter("landingPage");
			logout(request, response, landingUriParameter);
			return;
		}

		// Boolean.parseBoolean yields true only for "true" in any letter case, so "1", "yes" or an
		// absent parameter all count as false.
		boolean sessionChanged = Boolean.parseBoolean(request.getParameter("sessionChanged"));
		boolean sessionMonitor = Boolean.parseBoolean(request.getParameter("sessionMonitor"));
		boolean sessionRootContent = Boolean.parseBoolean(request.getParameter("sessionRootContent"));
		if (sessionChanged || sessionMonitor || sessionRootContent) {
			monitorSession(request, response, sessionChanged, sessionMonitor, sessionRootContent);
			return;	
		}
		
		// If we can't figure out which of our cases was being requested.
		IMessage msg = _messages.message("SSOSDK.ApplicationError");
		// Reached only when none of the recognised parameters is present; the client gets a 400
		// error.
		AuthenticatorUtil.getAuthenticatorResponseWriter().sendError(request, response, msg, HttpServletResponse.SC_BAD_REQUEST, "unknown_or_missing_jsa_service_parameter");
		
		return;
	}
	
	/**
	 * POST checks logout before confirm, whereas GET checks confirm first. A request with both
	 * parameters therefore logs out on POST but confirms on GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		String logoutParameter = request.getParameter("logout");
		if (logoutParameter != null) {
			String landingUriParameter = request.getParameter("landingPage");
			logout(request, response, landingUriParameter);
			return;
		}

		String confirmParameter = request.getParameter("confirm");
		if (confirmParameter != null) {
			String redirectUriParameter = request.getParameter("redirectPage");
			confirm(request, response, redirectUriParameter);
			return;
		}

		// If we can't figure out which of our cases was being requested.
		IMessage msg = _messages.message("SSOSDK.ApplicationError");
		AuthenticatorUtil.getAuthenticatorResponseWriter().sendError(request, response, msg, HttpServletResponse.SC_BAD_REQUEST, "unknown_or_missing_jsa_service_parameter");
		
		return;
	}

	/**
	 * Signs out a session-based user. postLogoutUri comes from landingPage and may be null.
	 */
	private void logout(HttpServletRequest request, HttpServletResponse response, String postLogoutUri) {
		
		String jsaServiceName = getJsaServerName(request);
		IAuthenticator.IAuthenticationConfiguration authenticatorConfig = 
			new AuthenticatorFactory.AuthenticatorConfigurationBuilder().protectWeb(true).jsaServiceName(jsaServiceName).build();

		// A null result means either an error response was already written or authenticate
		// returned null. Passing true makes the 401 case get logged as an application error.
		final HttpServletRequest authenticatedRequest = getAuthenticatedRequest(request, response, authenticatorConfig, true);
		if (authenticatedRequest == null) {
			return;
		}

		IJsaPrincipal jsaPrincipal = (IJsaPrincipal) authenticatedRequest.getUserPrincipal();

		// If we are in setup mode 
		if (jsaPrincipal.isSetupUser()) {
			
			// In setup mode the problem is only logged, and nothing is written to the response
			// here.
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			String devMessage = "If the logout service is called while in setup mode, the application is doing something wrong and should verify its UI logout flow";
			_logger.error(msg, devMessage);
			return;
		}
		
		switch( jsaPrincipal.getUserAuthenticationType() ) {
			case AUTH_CODE:
			case BASIC:
				try {
					// Application state is cleared before the signout action runs. Note that the
					// action receives the original request, not the authenticated one.
					authenticator.clearApplicationAuthenticationState(authenticatedRequest, response);
					if( signoutAction != null ) {
						signoutAction.signoutAction(jsaPrincipal, request);
					}
					if( jsaPrincipal.getUserAuthenticationType().equals( IJsaPrincipal.AuthenticationType.AUTH_CODE ) ) {
						// Only auth-code sessions are redirected to the authorization server's
						// sign-out; the post-logout URI is passed through as is.
						authenticator.setAuthServerSignoutRedirect(jsaPrincipal, request, response, postLogoutUri);
					}else {
						// Basic-credential sessions get a bare 200 with no body.
						response.setStatus(200);
					}
					return;
				} catch (AuthenticatorException e) {
					if (authenticatorExceptionHandler != null) {
						authenticatorExceptionHandler.handleAuthenticatorException(e, authenticatedRequest, response);
					} else {
						e.serializeResponse(authenticatedRequest, response);
					}
					return;
				}
			// Any other authentication type gets a 500 JSON error with a fixed error code. If
			// writing that response fails, the failure is only logged as fatal.
			default: 
			{
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				String devMessage = 
						String.format("A call to logout should only be performed for session-based authentications such as auth code flows or basic credentials");
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("error_code", "logout_for_non_session_based_authentication");
				jsonObject.put("error_message_explanation", devMessage);
				try {
					AuthenticatorUtil.getAuthenticatorResponseWriter().serializeJsonResponse(response, 
							javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, jsonObject);
				} catch (IOException e) {
					msg = _messages.message("SSOSDK.ContainerError");
					_logger.fatal(msg, e);
				}
				break;
			}
		}
	}

	/**
	 * HttpServletResponse.getStatus exists only from Servlet 3.0, so the version test must come
	 * first. This method only logs and never touches the response.
	 */
	private void sendErrorToLog(final HttpServletResponse response) {
		// if we have servlet version 3.0 or greater and the request was rejected as unauthorized
		if (sc.getMajorVersion() >= 3 && response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			String devMessage = "If the logout service is called without authentication, the application is doing something wrong and should verify its UI logout flow";
			_logger.error(msg, devMessage);
			return;
		}
	}

	/**
	 * Serves an approved CryptoJS script as text with an ETag and public caching. Before doing so,
	 * it first answers conditional requests from the stored ETag.
	 */
	private void serveCryptoScripts(HttpServletRequest request, HttpServletResponse response, String cryptojsLibraryPath) {

		final String eTag = scriptEtags.get(cryptojsLibraryPath);

		try {
			final HttpResponseException preconditionException = 
					HttpRequestUtil.checkConditionalExecution(
							ServletRequestUtil.getHeaders(request),
							true,
							true,
							eTag,
							null);
			// When the precondition check yields an exception, only its status code is set. No
			// body is written and the lock is never taken.
			if( preconditionException != null ) {
				response.setStatus(preconditionException.getStatusCode());
				return;
			}
		} catch (HttpBadRequestException e1) {
			IMessage msg = _messages.message("SSOSDK.ApplicationError");
			_logger.error(msg, e1);
			return;
		}
		
		// The lock is static, so reading and writing a script is serialized across every JsaHelper
		// instance.
		synchronized( scriptLock ) {
			try {
				
				InputStream is = sc.getResourceAsStream("/resources/cryptojs/" + cryptojsLibraryPath);
				if (is == null) {
					
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("error_code", "invalid_script_path");
					jsonObject.put("error_message_explanation", "The path /resources/cryptojs/" + cryptojsLibraryPath 
						+ " does not lead to a served cryptojs script. If your application uses Servlet 2.5, you will require special instructions when deploying the SDK");
					AuthenticatorUtil.getAuthenticatorResponseWriter().serializeJsonResponse(response, javax.servlet.http.HttpServletResponse.SC_NOT_FOUND, jsonObject);
					return;
				}

				if (!acceptableCryptoJSScripts.contains(cryptojsLibraryPath)) {
					
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("error_code", "unauthorized_script_path");
					jsonObject.put("error_message_explanation", "The path /resources/cryptojs/" + cryptojsLibraryPath 
							+ " is not approved for application usage (i.e. is not in the export white list)");
					AuthenticatorUtil.getAuthenticatorResponseWriter().serializeJsonResponse(response, javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, jsonObject);
					return;
				}

				if (_logger.isDebugEnabled()) {
					_logger.debug("A script was found at %s and will be served", new Object[] {
						"/resources/cryptojs/" + cryptojsLibraryPath
					});
				}
				
				// Read all the bytes from the input stream.
				final BufferedInputStream bis = new BufferedInputStream(is);
				// The copy is byte by byte through a buffer, so the whole script sits in memory
				// before anything is written. That lets the digest and Content-Length be known
				// first.
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();	
				try {
					int b = bis.read();

					while( b != -1 ) {
						baos.write(b);
						b = bis.read();
					}
				} finally {
					// The stream is closed even when a read fails; the IOException then reaches
					// the outer catch and is logged as fatal.
					bis.close();
				}
				
				// Convert the bytes into a byte array.
				final byte [] result = baos.toByteArray();
					
				final MessageDigest digest = MessageDigest.getInstance("SHA-256");
				byte[] hash = digest.digest(result);
				
				// A SHA-256 digest is 32 bytes, so the ETag is 44 Base64 characters. It is
				// recomputed on every full serve, so a changed resource replaces its old entry.
				final String etag = Base64.encodeBase64String(hash);
				scriptEtags.put(cryptojsLibraryPath, etag);
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentLength(result.length);
				response.setContentType("text/plain; charset=UTF-8");
				// The map stores the bare value, and the header wraps it in double quotes as HTTP
				// ETag syntax requires.
				response.setHeader("ETag", "\"" + etag + "\"");
		        response.setHeader("Cache-Control", "public");
				
				response.getOutputStream().write(result);
								
			} catch (IOException e) {
				IMessage msg = _messages.message("SSOSDK.ContainerError");
				_logger.fatal(msg, e);
			} catch (NoSuchAlgorithmException e) {
				IMessage msg = _messages.message("SSOSDK.SdkError");
				_logger.fatal(msg, e);
			}
			return;
		}
	}
	
	
	/**
	 * With no redirectPage, this redirects to the URI extracted from an identity code, without
	 * authenticating first. Otherwise it authenticates the user and starts a new authorization
	 * request that carries the user's ID token and the given redirect URI.
	 */
	private void confirm(HttpServletRequest request, HttpServletResponse response, final String redirectUri) {
		
		try {
			String jsaServiceName = getJsaServerName(request);
			if (redirectUri == null) {
				// The extracted URI is sent as a 302 Location marked no-store, so the redirect
				// itself is not cached.
				final String finalRedirectUri = authenticator.extractIdentityCode(request, jsaServiceName);

				response.setStatus(HttpServletResponse.SC_FOUND);
				response.setHeader("Cache-Control", "no-store");
				response.setHeader("Location", finalRedirectUri);
				
				return;
			}

			IAuthenticator.IAuthenticationConfiguration authenticatorConfig = 
					new AuthenticatorFactory.AuthenticatorConfigurationBuilder().protectWeb(true).jsaServiceName(jsaServiceName).build();
			
			
			
			final HttpServletRequest authenticatedRequest = getAuthenticatedRequest(request, response, authenticatorConfig, true);
			if (authenticatedRequest == null) {
				return;
			}

			// Cast to the concrete JsaPrincipal because getIdToken is read from it below.
			final JsaPrincipal jsaPrincipal = (JsaPrincipal) authenticatedRequest.getUserPrincipal();
			
			// If we are in setup mode 
			if (jsaPrincipal.isSetupUser()) {
				
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				String devMessage = "If the confirm service is called while in setup mode, the application is doing something wrong and should verify its UI flows";
				_logger.error(msg, devMessage);
				return;
			}

			// The client_parameters attribute is required here. When it is missing, the thrown
			// exception carries a 503 and is handled by the catch block at the end.
			Object clientParametersAsObject = sc.getAttribute("client_parameters");			
			if (clientParametersAsObject == null) {
				IMessage msg = _messages.message("SSOSDK.ApplicationError");
				String devMessage = String.format( "The servlet context is mising the required attribute \"%s\"", 
						"client_parameters");
				throw new AuthenticatorException(msg, "_missing_client_parameters", HttpServletResponse.SC_SERVICE_UNAVAILABLE, devMessage);
			}
			
			@SuppressWarnings("unchecked")
			final Map<String, String> clientParameters = (Map<String, String>) clientParametersAsObject;
			// If the map has no client_id entry, null is passed on as the client id.
			final String clientId = clientParameters.get("client_id");			
			authenticator.requestAuthorization(authenticatedRequest, response, authenticatorConfig, clientId, null, jsaPrincipal.getIdToken(), redirectUri);
			
			return;
		
		} catch (AuthenticatorException e) {
			if (authenticatorExceptionHandler != null) {
				authenticatorExceptionHandler.handleAuthenticatorException(e, request, response);
			} else {
				e.serializeResponse(request, response);
			}
			return;
		}
	}
	
	/**
	 * Completes the authorization-code flow triggered by a code or error parameter. A null result
	 * from the authenticator, with no exception, means the user is not signed in.
	 */
	private void signin(HttpServletRequest request, HttpServletResponse response) {
		
		String jsaServiceName = getJsaServerName(request);

		final HttpServletRequest authenticatedRequest;
		
		try {
			// The signout action and session length are handed over so the new session is created
			// with them.
			authenticatedRequest = authenticator.setIdentityFromAuthCodeFlow(request, response, jsaServiceName, signoutAction, sessionLength);
		} catch (AuthenticatorException e) {
			if( authenticatorExceptionHandler != null ) {
				authenticatorExceptionHandler.handleAuthenticatorException(e, request, response);
			}else {
				e.serializeResponse(request,response);
			}
			return;
		}

		// Successful login
		if( authenticatedRequest != null ) {
			
			// If the redirect_uri attribute is absent, a successful sign-in writes nothing further
			// here.
			String redirecUri = (String) authenticatedRequest.getAttribute("redirect_uri");
			if( redirecUri != null ) {
				signinAction.signInSuccessful(authenticatedRequest, response, redirecUri);
			}
			
		// Not logged in
		}else {
			// signal to the UI that a login is required
			response.setStatus(HttpServletResponse.SC_OK);
			// A 200 carrying this header tells the calling UI to start a login, rather than
			// failing the request.
			response.setHeader("X-JSA-LOGIN-REQUIRED", "true");
		}
	}

	/**
	 * Builds the service name from the first path segment plus the query parameters that are not
	 * JSA control parameters. For example, servlet path "/jsa" with query "code=abc&tenant=1"
	 * gives "jsa?tenant=1".
	 */
	private String getJsaServerName(HttpServletRequest request) {

		String servletPath = request.getServletPath();
		_logger.debug("ServletPath: %s", new Object[] { servletPath });
		if( servletPath.isEmpty() ) {
			servletPath = request.getPathInfo();
			if( servletPath != null ) {
				// remove all but the first part of the path info 
				int indexOfSecondSlash = servletPath.indexOf('/', 1);
				if( indexOfSecondSlash > 0 ) {
					servletPath = servletPath.substring(0, indexOfSecondSlash);
				}
			}
			_logger.debug("Adjusted ServletPath: %s", new Object[] { servletPath });
		}
		// Drops the leading slash and trims. Both a null and an empty path give an empty name.
		final StringBuilder sb = new StringBuilder(servletPath != null && !servletPath.isEmpty() ? 
				servletPath.substring(1, servletPath.length()).trim() : "");
		
		final String queryString = request.getQueryString();
		if (queryString != null && !queryString.isEmpty()) {
			sb.append("?");
			final StringTokenizer st = new StringTokenizer(queryString, "&");
			while (st.hasMoreTokens()) {
				final String parameterValuePair = st.nextToken();
				// Matching is by prefix of the whole "name=value" text. So "errorPage=x" or
				// "codeType=y" are dropped along with "error" and "code".
				if (!parameterValuePair.startsWith("code") 
						&& !parameterValuePair.startsWith("state")
						&& !parameterValuePair.startsWith("scope") 
						&& !parameterValuePair.startsWith("session_state")
						&& !parameterValuePair.startsWith("crypto_js")
						&& !parameterValuePair.startsWith("error") 
						&& !parameterValuePair.startsWith("sessionMonitor") 
						&& !parameterValuePair.startsWith("sessionRootContent") 
						&& !parameterValuePair.startsWith("id_token")
						&& !parameterValuePair.startsWith("logout")
						&& !parameterValuePair.startsWith("landingPage")
						&& !parameterValuePair.startsWith("confirm")
						&& !parameterValuePair.startsWith("redirectPage")
						&& !parameterValuePair.startsWith("sessionChanged")
						) {
					sb.append(parameterValuePair);
					sb.append("&");
				}
			}
			// Removes the trailing "&". If every pair was filtered out, it removes the lone "?"
			// instead, so "jsa?" becomes "jsa".
			sb.setLength(sb.length() - 1);
		}
		
		final String jsaServiceName = sb.toString();
		_logger.debug("Jsa service name: %s", new Object[] { jsaServiceName });
		return jsaServiceName;
	}
	
	/**
	 * Returns null both after an AuthenticatorException, once its response has been written, and
	 * when authenticate returns null. The flag decides whether the null case is also logged.
	 */
	private HttpServletRequest getAuthenticatedRequest(HttpServletRequest request, HttpServletResponse response, IAuthenticator.IAuthenticationConfiguration authenticatorConfig, boolean logUnauthenticatedRequest) {
		final HttpServletRequest authenticatedRequest;

		try {
			authenticatedRequest = authenticator.authenticate(request,
					response, authenticatorConfig);
		} catch (AuthenticatorException e) {
			if (authenticatorExceptionHandler != null) {
				authenticatorExceptionHandler.handleAuthenticatorException(e,
						request, response);
			} else {
				e.serializeResponse(request, response);
			}
			return null;
		}
		
		if (authenticatedRequest == null && logUnauthenticatedRequest) {
			sendErrorToLog(response);
		}
		
		return authenticatedRequest;
	}
	
	/**
	 * The flags are checked in precedence order: sessionChanged, then sessionMonitor, then
	 * sessionRootContent. Only the first one that is true is handled.
	 */
	private void monitorSession(HttpServletRequest request, HttpServletResponse response,
			boolean sessionChanged, boolean sessionMonitor, boolean sessionRootContent) throws IOException
	{
		final String jsaServiceName = getJsaServerName(request);
		if (sessionChanged) {
			// The origin authentication must have a challenge generated. If not we can't completed session monitoring 
			IAuthenticator.IAuthenticationConfiguration authenticatorConfig = 
					new AuthenticatorFactory.AuthenticatorConfigurationBuilder().protectWeb(true).jsaServiceName(jsaServiceName).build();
			// Logging is off because an unauthenticated session check is expected during
			// monitoring.
			final HttpServletRequest authenticatedRequest = getAuthenticatedRequest(request, response, authenticatorConfig, false);
			if (authenticatedRequest == null) {
				return;
			}
			
			try {
				authenticator.requestAuthenticationCheck(authenticatedRequest, response, authenticatorConfig);
			} catch (AuthenticatorException e) {
				if (authenticatorExceptionHandler != null) {
					authenticatorExceptionHandler.handleAuthenticatorException(e, authenticatedRequest, response);
				} else {
					e.serializeResponse(authenticatedRequest, response);
				}
				return;
			}
		}else if (sessionMonitor) {
			IAuthenticator.IAuthenticationConfiguration authenticatorConfig = 
					new AuthenticatorFactory.AuthenticatorConfigurationBuilder().protectWeb(true).jsaServiceName(jsaServiceName).produceResponseOnAuthorizationChallenge(false).build();
			final HttpServletRequest authenticatedRequest = getAuthenticatedRequest(request, response, authenticatorConfig, false);
			
			// falls back to the original request when the user isn't authenticated with the SDK
			HttpServletRequest finalRequest = authenticatedRequest == null ? request : authenticatedRequest;
			Map<String, String> varMap = createVariableReplacementMapForSessionMonitor(finalRequest, jsaServiceName);
			sendResource(response, "/session-monitor.js", varMap, "text/javascript; charset=UTF-8");
		}else if (sessionRootContent) {
			// The root page is built from the raw request with no authentication.
			Map<String, String> varMap = createVariableReplacementMapForSessionRootContent(request, jsaServiceName);
			sendResource(response, "/session-monitor.html", varMap, "text/html; charset=UTF-8");
		}
	}

	/**
	 * Fills the root page's placeholders for the debug flag, the poll interval and the URL of the
	 * session-monitor script.
	 */
	private Map<String, String> createVariableReplacementMapForSessionRootContent(HttpServletRequest request, String jsaServiceName) {
		final boolean debugEnabled = Boolean.parseBoolean(request.getParameter(DEBUG_PARAM));
		String interval = request.getParameter(INTERVAL_PARAM);
		// only plain digits are accepted since the value is written into the served page
		if( interval == null || interval.length() == 0 || !interval.matches("[0-9]+") ) {
			interval = DEFAULT_INTERVAL_VALUE;
		}
		// With context path "/app" and service name "jsa", the monitor URL becomes
		// "/app/jsa?sessionMonitor=true".
		String servletUrl = request.getContextPath() + "/" + jsaServiceName;
		String sessionMonitorUrl = encodeUrlForTemplate(String.format("%s?%s=true", servletUrl, "sessionMonitor"));
		
		Map<String, String> map = new HashMap<String,String>();

		map.put(DEBUG_ENABLED_VAR, Boolean.toString(debugEnabled));
		map.put(SESSION_MONITOR_INTERVAL_VAR, interval);
		map.put(SESSION_MONITOR_URL_VAR,sessionMonitorUrl);
		
		return map;
	}
	
	/**
	 * Fills the script's placeholders. Any value that depends on a real signed-in user falls back
	 * to UNKNOWN for setup users or missing principals.
	 */
	private Map<String, String> createVariableReplacementMapForSessionMonitor( HttpServletRequest request, String jsaServiceName ) {

		// default values when the user isn't present
		final boolean debugEnabled = Boolean.parseBoolean(request.getParameter(DEBUG_PARAM));
		final String clientId;
		final String sessionState;

		Principal principal = request.getUserPrincipal();
		// A principal counts only when it is a JsaPrincipal and not a setup user. Anything else,
		// including null, takes the UNKNOWN branch.
		if (principal instanceof JsaPrincipal &&
			!( ( JsaPrincipal ) principal ).isSetupUser()) {

			clientId = ( (JsaPrincipal) principal ).getAccessToken().getClientId();
			sessionState = ( (JsaPrincipal) principal ).getSessionState();
		}else{
			clientId = UNKNOWN_VALUE;
			sessionState = UNKNOWN_VALUE;
		}
		
		@SuppressWarnings("unchecked")
		Map<String, String> clientParams = (Map<String, String>)sc.getAttribute("client_parameters");
		final String asRootUrl;
		// A missing attribute and a map without auth_url both give UNKNOWN.
		if (clientParams == null || clientParams.get("auth_url") == null ) {
			asRootUrl = UNKNOWN_VALUE;
		}
		else {
			asRootUrl = clientParams.get("auth_url");
		}
		
		final String checkSessionUrl;
		if (authenticator == null || 
			!( principal instanceof JsaPrincipal ) ||
			 ( ( JsaPrincipal ) principal ).isSetupUser() ) {
			
			checkSessionUrl = UNKNOWN_VALUE;
		}
		else {
			// The check-session endpoint is looked up from the authenticator only when a real user
			// is present.
			checkSessionUrl = authenticator.getEndpoint("check_session_iframe");
		}
		
		String servletUrl = request.getContextPath() + "/" + jsaServiceName;
		// The URL the script calls when it detects a session change; it is encoded the same way as
		// the monitor URL.
		String sessionChangedUrl = encodeUrlForTemplate(String.format("%s?%s=true", servletUrl, "sessionChanged"));

		Map<String, String> map = new HashMap<String,String>();

		map.put(DEBUG_ENABLED_VAR, Boolean.toString(debugEnabled));
		map.put(AS_ROOT_URL_VAR, asRootUrl);
		map.put(AS_CHECK_SESSION_URL_VAR,checkSessionUrl);
		map.put(CLIENT_ID_VAR, clientId);
		map.put(SESSION_STATE_VAR, sessionState);
		map.put(SESSION_CHANGED_URL_VAR, sessionChangedUrl);
		
		return map;
	}

	/**
	 * Streams a text resource from /resources through the template substitution. Placeholders are
	 * matched per line, so a placeholder split across two lines is not replaced.
	 */
	private void sendResource(HttpServletResponse response, String resourceName, Map<String, String> varMap, String contentType) throws IOException {
		InputStream is = sc.getResourceAsStream("/resources" + resourceName );
		// The resource is decoded as UTF-8, and the content type passed in declares UTF-8 for the
		// output.
		BufferedReader reader = new BufferedReader( new InputStreamReader ( is, "UTF-8" ) );
		PrintWriter writer = response.getWriter();
		try {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(contentType);
			
			String line;
			while( ( line = reader.readLine() ) != null ) {
				if( varMap == null ) {
					// println ends each line with the writer's line separator, whatever the
					// resource used.
					writer.println(line);
				}else {
					writer.println( replaceVariables(line, varMap) );
				}
			}
		}finally {
			// All three are closed in order, which also ends the response body.
			is.close();
			reader.close();
			writer.close();
		}
	}
	

	// Percent-encodes characters that are not plain URL characters or that carry meaning in HTML or JavaScript text
	private static String encodeUrlForTemplate( String url ) {
		// Characters outside printable ASCII are encoded per UTF-8 byte. A space becomes %20, "<"
		// becomes %3C, and "é" (bytes C3 A9) becomes %C3%A9; "/app/jsa?x=true" passes unchanged.
		final StringBuilder sb = new StringBuilder(url.length());
		for( byte b : url.getBytes(Charset.forName("UTF-8")) ) {
			// Masking with 0xff turns a signed byte such as -61 into 195 (0xC3), so bytes above
			// 0x7f fall into the encoded branch.
			final int c = b & 0xff;
			if( c > 0x20 && c < 0x7f && "\"'<>\\`{}|^".indexOf(c) < 0 ) {
				sb.append((char) c);
			}else {
				sb.append(String.format("%%%02X", c));
			}
		}
		return sb.toString();
	}

	/**
	 * Each key is replaced as literal text, not as a regular expression, at every place it occurs
	 * in the line.
	 */
	private String replaceVariables( String text, Map<String, String> varMap ) {
		String replacedtext = text;
		
		for( Map.Entry<String, String> varEntry : varMap.entrySet() ) {
			replacedtext = replacedtext.replace(varEntry.getKey(), varEntry.getValue());
		}
		
		return replacedtext;
	}
}
