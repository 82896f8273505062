package com.ibm.rdm.fronting.server.core.oauth.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IAuthenticationService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpDateGenerator;

/** OAuth token-based authentication.
 * <p/>
 * The HTTP client wrapper service is obtained from the internal service provider.
 */
public class OauthAuthenticationService implements IAuthenticationService {

    public static final String X_JAZZ_WEB_OAUTH_URL = "X-jazz-web-oauth-url";
    public static final String JAUTH_CHALLENGE_INDICATOR = "JAUTH";
    public static final String OAUTH_CHALLENGE = "OAuth realm=\"%s\"";
    public static final String ACCESS_TOKEN_PARAM_NAME = "accessToken";
    /**
     * Both cookie names must match what OAuthHelper reads in requiresAuthorization and what
     * setExpireRRSCookies clears; renaming one side breaks token lookup or logout.
     */
    private static final String TOKEN_COOKIE_NAME = "jfs-oauth-access-token0";
    private static final String TOKEN_SECRET_COOKIE_NAME = "jfs-oauth-access_token-secret0";
    static final String COOKIE_REALM_MAPPING =  "jfs-oauth-realm-mapping";
    static final URLCodec CODEC = new URLCodec();
    private static Log logger = LogFactory.getLog(OauthAuthenticationService.class);
	
	IInternalServiceProvider serviceProvider;
	
	public OauthAuthenticationService(IInternalServiceProvider serviceProvider) {
		super();
		this.serviceProvider = serviceProvider;
	}
	
	/**
     * Returns if an authorization is required for the given request.
     * <p/>
     * Subclasses may override this method to conditionally start an OAUTH 
     * authorization process based on information from the request.
     * 
     * @param request the request that is about to be forwarded that might trigger 
     *   authorization
     * @param response the response that we are sending back up to the browser
     * @return true if authorization is required. This will cause the authorization process to 
     * start and the authorizeUser() call to be invoked. False if authorization is not require.
     * @throws JfsHttpException if an error occurs that prevents an authorization check from occurring.
	 */
    public boolean requiresAuthorization(HttpRequest request, HttpResponse response) throws URISyntaxException, IOException, JfsHttpException {
		// Outcome order: an access token cookie first, then an Authorization header, then an
		// authorized request token, and finally OAuth principal credentials. Any path that finds a
		// token stores it under ACCESS_TOKEN_PARAM_NAME and returns false.
		OAuthAccessToken accessToken = null;

		boolean hasAccessToken = false;
		IConfig config = Config.getInstance();
		try {
			// Check to see if there is any changes required to the Cookies header
			if (!OAuthHelper.hasAccessToken(request, TOKEN_COOKIE_NAME, TOKEN_SECRET_COOKIE_NAME)) {
				Header[] headers = request.getHeaders("Cookie");
				String[] cookieParts = null;
				Header cookieIssuesHeader = null;
				for (Header header : headers) {
					// several cookies may have been sent on a single Cookie header line
					String cookieStr = header.getValue();
					// A value with both cookie names past index 0 is taken to pack several cookies
					// into one header. The last such header wins, and each comma-separated part is
					// re-added as its own Cookie header.
					if (cookieStr.indexOf(TOKEN_COOKIE_NAME) > 0 && cookieStr.indexOf(TOKEN_SECRET_COOKIE_NAME) > 0) {
						cookieIssuesHeader = header;
						cookieParts = cookieStr.split(",");
						//it looks like we found what we want so don't break here.
					}
				}
				// The helper is then asked again on line 120, so splitting the header can turn a
				// miss into a hit without a second pass here.
				if (cookieIssuesHeader != null && cookieParts != null && cookieParts.length > 0) {
					// remove the header that has issues from the request that will be forwarded to Jazz
					request.removeHeader(cookieIssuesHeader);
					// put each cookie communicated by the original header with one cookie per seperate header
					for (String cookie : cookieParts) {
						request.addHeader("Cookie", cookie);
					}
				}
			} else {
				hasAccessToken = true;
			}
		} catch (Exception e) {
			logger.error(ServerMessages.OauthAuthenticationService_requiresAuthorization_ihs_error, e);
		}

		// 第一次判断，是否已经有accessToken 的cookie
		// 如果没有的话，判断是否有authorization header(注册oauth的consumer的时候设置的),处理方法 getAccessTokenFromAuthorizationHeader
		// 处理后再次判断是否有accessToken，如果还是没有的话，判断request中的token是否是authorized request token。
		//              如果是authorized request token的话，改变request token为可用的accessToken。
		if (hasAccessToken || OAuthHelper.hasAccessToken(request, TOKEN_COOKIE_NAME, TOKEN_SECRET_COOKIE_NAME)) {
			// The token is kept in the request params because getAccessToken and
			// authenticateRequest later read it from there, not from the cookies.
			accessToken = OAuthHelper.getAccessTokenFromRequest(request, TOKEN_COOKIE_NAME, TOKEN_SECRET_COOKIE_NAME);
			request.getParams().setParameter(ACCESS_TOKEN_PARAM_NAME, accessToken);
			// we have access token so no need to do more auth
			return false;
		} else {
			// 加入对Authorization头中带oauth_consumer_key和oauth_signature的请求的处理，调用getAccessTokenFromAuthorizationHeader
			if (OAuthHelper.hasAuthorizationHeader(request)) {
				try {
					// we might do our own auth here (eg Basic auth)
					// we don't have the JazzFoundation.WebUser request token yet
					String authCheckUrl = config.getAuthCheckUrl();
					accessToken = OAuthHelper.getAccessTokenFromAuthorizationHeader(request, null, authCheckUrl);
					request.getParams().setParameter(ACCESS_TOKEN_PARAM_NAME, accessToken);

					// we found what we needed so let the caller do what it needs to.
					return false;
				}catch (HttpUnauthorizedException unAuthEx) {
					// TODO assumes JazzFoundation.WebUser WWW-Authenticate header
					String content = unAuthEx.getMessage();
					// Matching on the upper-cased message finds the challenge whatever its case,
					// and substring keeps the original case of everything from the indicator on.
					int JAuthIndex = content.toUpperCase().indexOf(JAUTH_CHALLENGE_INDICATOR);
					if (JAuthIndex == -1){
						// No Jazz OAuth challenge token, so we assume its a mal-formed Auth header in the request
						logger.error(unAuthEx); // print the stack trace of the exception
						// print the header names of the request with the mal-formed auth headers
						for (Header header : request.getAllHeaders()) {
							logger.error(String.format(" --> H %s", header.getName()));
						}
						// A 401 without a JAUTH challenge still returns true, so the caller starts
						// authorizeUser.
						return true;
					}
					// remove everything before the JAUTH starts
					String challengeValue = content.substring(JAuthIndex);
					response.addHeader("WWW-Authenticate", challengeValue);
					return true;
				} catch (OAuthInvalidOrExpiredTokenException e) {
	                // An expired or invalid token clears both token cookies so the browser stops
	                // sending them.
	                OauthAuthenticationService.this.setExpireRRSCookies(response);
	                return true;
	            }
			} else {
				// we don't have the access token yet so we need to do an auth dance
				// first try just getting the preauthorized request token
				if (OAuthHelper.hasAuthorizedRequestToken(request)) {
					OAuthRequestToken requestToken = OAuthHelper.getAuthorizedRequestTokenFromRequest(request); 
					try {
						accessToken =
								OAuthHelper.exchangeRequestTokenForAccessToken(
										config.getOAuthProviderProperties(),
										config.getOAuthConsumerProperties(),
										requestToken);

						// set the access token as cookies for future auth calls
						OAuthHelper.setAccessTokenAsCookies(response, accessToken, TOKEN_COOKIE_NAME,
								TOKEN_SECRET_COOKIE_NAME, new StringBuilder(String.valueOf(RRCConstants.RDM_PATH_FOR_COOKIES)).append("; secure").toString());	
						request.getParams().setParameter(ACCESS_TOKEN_PARAM_NAME, accessToken);
						
						return false;
					} catch (OAuthInvalidOrExpiredTokenException e) {
						try {
							// When the token exchange fails, principal credentials in the request
							// are tried as a fallback. Any failure there is swallowed so that the
							// original exception is rethrown on line 186.
							boolean requiresAuth = requiresAuthorizationPrincipalFromRequest(request, response, config);
							if(!requiresAuth){
								return false;
							}
						} catch (Exception e1) {
							// We don't want to throw anything here
						}
						
						throw e;
					}
				}
			}
			return this.requiresAuthorizationPrincipalFromRequest(request, response, config);
		}
	}

	/**
	 * Returns false only when both an access token and a secret come from the principal and the
	 * token has been stored on the request. A null principal, missing parts or any failure returns
	 * true.
	 */
	private boolean requiresAuthorizationPrincipalFromRequest(HttpRequest request, HttpResponse response, IConfig config) {
		//try OAuth Principal creds
		String authCheckUrl = config.getAuthCheckUrl();
		try {
			OAuthHelper.OAuthPrincipal principalFromRequest = OAuthHelper.getPrincipalFromRequest(request, null, authCheckUrl, getConsumer().consumerKey);
			if(principalFromRequest == null){
				return true;
			}
			String accessTokenStr = principalFromRequest.getAccessToken();
			String accessTokenSecret = principalFromRequest.getTokenSecret();
			if(accessTokenStr == null || accessTokenSecret==null){
				return true;
			}
			OAuthAccessToken accessToken = new OAuthAccessToken(accessTokenStr, accessTokenSecret);
			request.getParams().setParameter(ACCESS_TOKEN_PARAM_NAME, accessToken);
			return false;
		}catch (HttpUnauthorizedException e) {
			return true; 
		}catch (OAuthInvalidOrExpiredTokenException e) {
            setExpireRRSCookies(response);
            return true; 
        } catch (Exception e) {
            // Errors other than the two OAuth ones are logged and fall through to true.
            logger.warn(ServerMessages.OauthAuthenticationService_requiresAuthorization_principal_error, e);
        }
		
		return true;
	}

	@Override
	/**
	 * Most java code will want to get a (stateful) HTTP client from me
	 */
	public IHttpClientWrapperService getAuthenticatedClient(HttpRequest incomingRequest) throws IOException {
	    IHttpClientWrapperService httpClient = serviceProvider.getService(IHttpClientWrapperService.class);
			
		// The token and consumer are looked up but not applied; the returned client carries no
		// per-request authorization from this method.
		final OAuthAccessToken accessToken = getAccessToken(incomingRequest);
		OAuthConsumerProperties consumer = getConsumer();
		return httpClient;
	}
    
	/**
     * This method adds two Set-Cookie headers to the HTTP response to expire the OAuthAccessToken cookies on a user's Web client.
     * 
     * @param globalResponse the HTTP response to add the headers to.
     */
    public void setExpireRRSCookies(HttpResponse globalResponse) {
        // Cookie expiry uses the RFC 1123 date format: Locale.US keeps day and month names in
        // English, and GMT is required by that format. Date(0) formats as "Thu, 01 Jan 1970
        // 00:00:00 GMT".
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(HttpDateGenerator.GMT);
        final String THE_PAST = dateFormat.format(new Date(0));
        // Clear the access token cookie
        globalResponse.addHeader("Set-Cookie", new StringBuilder(TOKEN_COOKIE_NAME).append("=; expires=")
                .append(THE_PAST).append("; path=").append(RRCConstants.RDM_PATH_FOR_COOKIES).toString());
        // Clear the access token secret cookie
        globalResponse.addHeader("Set-Cookie", new StringBuilder(TOKEN_SECRET_COOKIE_NAME).append("=; expires=")
                .append(THE_PAST).append("; path=").append(RRCConstants.RDM_PATH_FOR_COOKIES).toString());
    }
	/**
	 * Everyone else wants to modify the request directly.
	 */
	@Override
	public void authenticateRequest(HttpRequest outgoingRequest, HttpRequest incomingRequest) throws IOException, URISyntaxException {
		OAuthAccessToken accessToken = getAccessToken(incomingRequest);
		OAuthConsumerProperties consumer = getConsumer();
		// The outgoing request is signed with the token saved by requiresAuthorization. If none
		// was saved, getAccessToken returns null.
		OAuthHelper.addAuthorizationHeader(outgoingRequest, consumer, accessToken, true);
	}

	/** Create a challenge for the user.
     */
	@Override
    public void authorizeUser(HttpRequest request, HttpResponse response) throws IOException, URISyntaxException, JfsHttpException {

		OAuthProviderProperties provider = Config.getInstance().getOAuthProviderProperties();
		OAuthConsumerProperties consumer = Config.getInstance().getOAuthConsumerProperties();
		OAuthRequestToken newToken = null;
			newToken = OAuthHelper.getNewRequestTokenFromProvider(provider, consumer);
		// With no request token from the provider, the response is left untouched.
		if (newToken != null) {
			setCookieRealmMapping(request, response);
			// The current request URI is passed to the provider so it can send the user back after
			// authorizing.
			String authorizationURL = OAuthHelper.buildAuthorizationRedirectURL(provider, request.getRequestLine().getUri(), newToken);
			response.setHeader(X_JAZZ_WEB_OAUTH_URL, authorizationURL);
			// The URL goes into two HTML attributes, so it is entity-encoded for the page body.
			// The X-jazz-web-oauth-url header gets the raw value.
			String encodedAuthorizationURL = htmlAttributeEncode(authorizationURL);
			StringBuilder document = new StringBuilder();
			
			document.append(new StringBuilder("<html><head><META http-equiv=\"refresh\" content=\"0;URL=")
								.append(encodedAuthorizationURL)
								.append("\"></head><body>Oauth authentication is required.<BR/> <a href=\"")
								.toString());
			document.append(encodedAuthorizationURL);
			document.append("\">Authenticate.</a>");
			document.append("</body></html>");
			// Content-Length must be the UTF-8 byte count, not the character count, since the URL
			// can hold non-ASCII text.
			byte[] bytes = document.toString().getBytes("UTF-8");
			response.setEntity(new ByteArrayEntity(bytes));
			response.setHeader("Content-Length", Integer.toString(bytes.length));
			response.setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());
			response.setHeader("WWW-Authenticate", String.format(OAUTH_CHALLENGE, Config.getInstance().getJFSRealm()));
			response.setStatusCode(401);
		}
	}

	/**
	 * Escapes the five characters that can end or break a quoted HTML attribute. Null becomes an
	 * empty string.
	 */
	private static String htmlAttributeEncode(String value) {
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

	/* some subclasses use an explicitly set 'Request-URI' header */
	protected String getRequestURI(HttpRequest request) {
		/* First check the Request-URI header.  Note: this should have precedence over the 
		 * regular request URI when rewriting URLs during a forward operation.
		 */
		Header requestUri = request.getFirstHeader("Request-URI");
		if (requestUri != null) {
			return requestUri.getValue();
		}
		return request.getRequestLine().getUri();
	}

	/** Records the host of the request in the realm mapping cookie, preserving any mapping already sent by the client.
	 */
	protected void setCookieRealmMapping(HttpRequest request, HttpResponse response) {	
		HttpHost host = null;
		try {
			host = HostUtil.uriToHost(getRequestURI(request));
		} catch (URISyntaxException e) {
			return;
		}
		
		// Preserve any previous cookie-realm mapping
		Map<String /*realm*/, String /*index*/> realmIndices = new HashMap();
		Cookie[] cookies =(Cookie[])request.getParams().getParameter("com.ibm.team.jfs.request.cookies");
		if (cookies != null) {
			try {
				for(Cookie cookie : cookies) {
					String name = cookie.getName();
					if(COOKIE_REALM_MAPPING.equalsIgnoreCase(name)) {
						String realms = cookie.getValue();
						if (realms != null)
							realms = CODEC.decode(realms);
						StringTokenizer realmTokenizer = new StringTokenizer(realms, "&");
						while (realmTokenizer.hasMoreTokens()) {
							String keyValue = realmTokenizer.nextToken();
							int equals = keyValue.indexOf('=');
							String realm = keyValue.substring(0, equals);
							String index = keyValue.substring(equals + 1);
							realmIndices.put(realm, index);
						}
					}
				}
			} catch (DecoderException e) {
				// A cookie that cannot be decoded aborts the whole update, so no Set-Cookie is
				// sent.
				return;
			}
		}

		try {
			String hostString = host.toURI();
			String index = realmIndices.get(hostString);
			if (index == null) {
				// A new host gets index = current map size. With two hosts already mapped, the new
				// one gets "2".
				index = Integer.toString(realmIndices.size());
				realmIndices.put(hostString, index);				
				StringBuilder result = new StringBuilder();
				// HashMap order is not insertion order, so the re-serialized pairs may come out in
				// any order. Each pair still carries its own index.
				for (String realm : realmIndices.keySet()) {
					if(result.length() != 0) result.append('&');
					result.append(realm);
					result.append('=');
					result.append(realmIndices.get(realm));
				}
				String realMapCookieValue = null;
				try {
					// On encoding failure the value stays null and is written as the text "null".
					realMapCookieValue = CODEC.encode(result.toString());
				} catch (EncoderException e) {}
				// As the TOKEN_COOKIE_NAME has path 'rdm', use 'rdm' for this TOKEN
				response.addHeader("Set-Cookie", new StringBuilder(COOKIE_REALM_MAPPING)
											.append('=').append(realMapCookieValue)
											.append("; Path=").append(RRCConstants.RDM_PATH_FOR_COOKIES)
											.append("; secure; HttpOnly").toString());
			}
		} catch(Exception e) {
			// This step is best effort; any failure leaves the response without the mapping
			// cookie.
			return;
		}
	}
	
	@Override
	public boolean authenticatesByRequest() {
		return true;
	}

	/**
	 * Throws IllegalStateException if Config.getInstance() returns null.
	 */
	protected OAuthConsumerProperties getConsumer() throws IOException {
		IConfig config = null;
		config = Config.getInstance();
	
		if (config == null)
			throw new IllegalStateException("Configuration Properties are not initialized");
		return config.getOAuthConsumerProperties();
	}

	protected OAuthAccessToken getAccessToken(HttpRequest incomingRequest)
			throws IOException {
		// Returns null unless an OAuthAccessToken was stored under ACCESS_TOKEN_PARAM_NAME.
		OAuthAccessToken accessToken = null;
		Object object = incomingRequest.getParams().getParameter(ACCESS_TOKEN_PARAM_NAME);
	
		if (object instanceof OAuthAccessToken)
			accessToken = (OAuthAccessToken) object;
		return accessToken;
	}
}
