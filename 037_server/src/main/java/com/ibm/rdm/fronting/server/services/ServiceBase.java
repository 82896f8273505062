/*
 * Puts every REST request behind OAuth and a one-time configuration version check before
 * subclasses handle it. service looks for an access token in cookies. Failing that, it exchanges
 * an authorized request token for one and stores it as cookies, or else it sends a 401 page that
 * redirects the user to the provider. The token is put into the request params, where
 * getAccessToken reads it back for outgoing storage calls. checkConfiguration then fetches the
 * stored configuration version with that token and remembers success in an instance flag. Any
 * exception turns into a 500 response through errorResponse.
 */
package com.ibm.rdm.fronting.server.services;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.reviews.ReviewService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.HttpLoggingUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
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
import org.apache.http.HttpVersion;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.eclipse.osgi.util.NLS;

public class ServiceBase extends RestService {
	/**
	 * Request-param key shared by service, which writes the token, and getAccessToken, which reads
	 * it, so getConfigurationVersion only works after service has stored it.
	 */
	private static final String ACCESS_TOKEN_PARAM_NAME = "accessToken";
	public static final String TOKEN_COOKIE_NAME = "jfs-oauth-access-token" + 0;
	public static final String TOKEN_SECRET_COOKIE_NAME = "jfs-oauth-access_token-secret" + 0;
	/**
	 * Cookie whose URL-encoded value maps each host URI to a numeric suffix, read and extended by
	 * setCookieRealmMapping.
	 */
	static final String COOKIE_REALM_MAPPING = "jfs-oauth-realm-mapping";
	static final URLCodec CODEC = new URLCodec();
	/**
	 * Per-instance flag set once version "3" has been seen, so later requests on this instance
	 * skip the remote lookup.
	 */
	private boolean checkedVersion;
	private static Log logger = LogFactory.getLog(ReviewService.class);
	


	
	@Override
	public boolean service(String servicePath, HttpRequest request,
			HttpResponse response) throws IOException {
		HttpLoggingUtil.logServiceEntry(logger, request);
		try {
			IConfig config = Config.getInstance();

			OAuthAccessToken accessToken = null;
			
	        // Cases are tried in order: existing token cookies, then an authorized request token
	        // to exchange, then a fresh authorization round trip.
	        if (OAuthHelper.hasAccessToken(request, TOKEN_COOKIE_NAME, TOKEN_SECRET_COOKIE_NAME)) {
	            accessToken = OAuthHelper.getAccessTokenFromRequest(request, TOKEN_COOKIE_NAME, TOKEN_SECRET_COOKIE_NAME);
	        }
	        else if (OAuthHelper.hasAuthorizedRequestToken(request)) {
	            OAuthRequestToken requestToken = OAuthHelper.getAuthorizedRequestTokenFromRequest(request);
	            accessToken = OAuthHelper.exchangeRequestTokenForAccessToken(
	            		config.getOAuthProviderProperties(), config.getOAuthConsumerProperties(), requestToken);
	            // The "; secure" suffix added to the path makes the token cookies secure-flagged.
	            OAuthHelper.setAccessTokenAsCookies(response, accessToken, TOKEN_COOKIE_NAME, TOKEN_SECRET_COOKIE_NAME, RRCConstants.RDM_PATH_FOR_COOKIES + "; secure");
	        }
	        else {
	            authorizeUser(request, response, config.getOAuthProviderProperties(), config.getOAuthConsumerProperties());
	            // authorizeUser has already written the 401 page or an error, so true reports the
	            // response as complete.
	            return true;
	        }
	        // Must happen before checkConfiguration, whose remote call obtains its token through
	        // getAccessToken.
	        request.getParams().setParameter(ACCESS_TOKEN_PARAM_NAME, accessToken);

			checkConfiguration(request);

		} catch (Exception e) {
			errorResponse(response, e);
			return true;
		} 
		finally {
			// Runs on every exit, including the early returns from the authorize and error
			// branches.
			HttpLoggingUtil.logServiceExit(logger, request, response, false, "0");
		}
		
		return false;
	}
	
	/**
	 * Returns the body of the configure resource under the project-resources namespace of the
	 * storage URL, or null when there is no response or the status is not 200.
	 */
	protected String getConfigurationVersion(HttpRequest request) throws IOException {
		OAuthConsumerProperties consumer = getConsumer();
		OAuthAccessToken accessToken = getAccessToken(request);
		String location = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.ProjectResources.getNamespace() + "/configure";
		HttpResponse jfsStorageResponse = null;
		HttpClientUtil httpClientUtil = new HttpClientUtil(consumer, accessToken);
		try{
			jfsStorageResponse = httpClientUtil.getResource(location);
			if (jfsStorageResponse != null) {
				if (200 == jfsStorageResponse.getStatusLine().getStatusCode()) {
					InputStream input = jfsStorageResponse.getEntity().getContent();
					return inputStreamToString(input);
				}
			}			
		}
		finally{
			// Releases the storage response even if reading its body throws.
			httpClientUtil.finalizeResponse(jfsStorageResponse);
		}
		return null;
	}
	
	protected void checkConfiguration(HttpRequest request) throws Exception {
		String requestURI = getRequestURI(request);
		// URIs containing /configure or /counters bypass the check, so they stay reachable while
		// the version is wrong.
		if (requestURI.indexOf("/configure") == -1 && requestURI.indexOf("/counters") == -1) {
			if (!this.checkedVersion) {
				String version = getConfigurationVersion(request);
				// The match is exact, and null from a failed fetch also fails it; the thrown
				// message points to the JFS server URL followed by /setup and becomes a 500 in
				// service.
				if (!"3".equals(version)) {
					String message = NLS.bind(ServerMessages.Configuration_Run_Setup, Config.getInstance().getJFSServerURL() + "/" + "setup");
					throw new Exception(message);
					
				} else {
					this.checkedVersion = true;
				}
			}
		}
	}
	
	/**
	 * Gets a new request token and answers 401 with an HTML page whose meta refresh and link both
	 * lead to the provider's authorization URL; if the provider returns no token, the response is
	 * left untouched.
	 */
	protected void authorizeUser(HttpRequest request, HttpResponse response, OAuthProviderProperties provider,
			OAuthConsumerProperties consumer)
				throws IOException {
			try {
				OAuthRequestToken requestToken = OAuthHelper.getNewRequestTokenFromProvider(provider, consumer);
				if (requestToken != null) {
					// Runs before the page is built, so the realm cookie header goes out with the
					// same 401 response.
					setCookieRealmMapping(request, response);
					String authorizationURL = OAuthHelper.buildAuthorizationRedirectURL(provider, request.getRequestLine().getUri(), requestToken);
					response.setHeader("X-jazz-web-oauth-url", authorizationURL);
					// Escaped because the URL sits inside double-quoted attributes, where a
					// query-string '&' must become "&amp;".
					String authorizationURLAttribute = escapeStringForXML(authorizationURL);
					StringBuilder document = new StringBuilder();
					document.append("<html><head><META http-equiv=\"refresh\" content=\"0;URL=" + authorizationURLAttribute + "\"></head><body>");
					document.append("Oauth authentication is required.<BR/> <a href=\"");
					document.append(authorizationURLAttribute);
					document.append("\">Authenticate.</a>");
					document.append("</body></html>");
					// Content-Length is the UTF-8 byte count, which can exceed the character
					// count.
					byte[] bytes = document.toString().getBytes("UTF-8");
					response.setEntity( new ByteArrayEntity(bytes));
					response.setHeader("Content-Length", Integer.toString(bytes.length));
					response.setStatusCode(401);
				}
			} catch (Exception e) {
				errorResponse(response, e);
				return;
			}
		}
	
	protected  void setCookieRealmMapping(HttpRequest request, HttpResponse response) {
		
		HttpHost host = null;
		try {
			host = HostUtil.uriToHost(getRequestURI(request));
		}
		catch (URISyntaxException e) {
			return;
		}
		Map<String, String> realmIndices = new HashMap<String, String>();
		// Cookies are read from a request parameter holding parsed Cookie objects rather than from
		// the raw header.
		Cookie[] cookies = (Cookie[])request.getParams().getParameter("com.ibm.team.jfs.request.cookies");
		if (cookies != null) {
			try {
				for (Cookie cookie : cookies) {
					String name = cookie.getName();
					if (COOKIE_REALM_MAPPING.equalsIgnoreCase(name)) {
						String realms = CODEC.decode(cookie.getValue());
						StringTokenizer realmTokenizer = new StringTokenizer(realms, "&");
						while (realmTokenizer.hasMoreTokens()) {
							String entry = realmTokenizer.nextToken();
							// Each token has the form realm=suffix and is split at its first '='.
							int equals = entry.indexOf('=');
							String realm = entry.substring(0, equals);
							String suffix = entry.substring(equals + 1);
							realmIndices.put(realm, suffix);
						}
					}
				}
			}
			catch (DecoderException e) {
				return;
			}
		}
		String hostString = null;
		try
		{
			hostString = host.toURI();
			String suffix = realmIndices.get(hostString);
			if (suffix == null) {
				// The new suffix is the current entry count, so with entries 0..n-1 the new host
				// gets n.
				suffix = Integer.toString(realmIndices.size());
				realmIndices.put(hostString, suffix);
				String realMapCookieValue = null;
				StringBuilder result = new StringBuilder();
				// Entry order follows HashMap iteration, so the rewritten cookie may list hosts in
				// a different order.
				for (String realm : realmIndices.keySet()) {
					if (result.length() != 0)
						result.append('&');
					result.append(realm).append('=').append(realmIndices.get(realm));
				}
				try {
					realMapCookieValue = CODEC.encode(result.toString());
				} catch (EncoderException e) {
					// nothing to do here
				}
				// Path=/ makes browsers send the mapping with requests to any path on this host.
				response.addHeader("Set-Cookie", COOKIE_REALM_MAPPING + "=" + realMapCookieValue + "; Path=/");
			}
		} catch (Exception e) { 
			return;
		}
	}
	
	/**
	 * Uses the exception message as both the HTTP reason phrase and the UTF-8 body, and prints the
	 * stack trace.
	 */
	protected void errorResponse(HttpResponse response, Exception e) throws UnsupportedEncodingException {
			e.printStackTrace();
			response.setStatusLine(HttpVersion.HTTP_1_1, 500, e.getMessage());
			response.setEntity(new StringEntity(e.getMessage(), CharSet.Utf8.toString()));
		}
	
	protected String getRequestURI(HttpRequest request) {
		// A Request-URI header, when present, overrides the URI from the request line.
		Header requestUri = request.getFirstHeader("Request-URI");
		if (requestUri != null) {
			return requestUri.getValue();
		}
		return request.getRequestLine().getUri();
	}
	
	protected static String inputStreamToString(final InputStream in)
    throws IOException {
		return StreamUtil.inputStreamToString(in);
	}
	
	/*
	 * Get the OAuth consumer
	 */
	public static OAuthConsumerProperties getConsumer() throws IOException {
	
		// Ensure that the configuration properties are available.
		IConfig config = null;
		config = Config.getInstance();
		// Turns an absent configuration into an IllegalStateException instead of failing later on
		// a null config.
		if (config == null) {
			throw new IllegalStateException("Configuration Properties are not initialized");
		}

		return config.getOAuthConsumerProperties();
	}
	
	public static OAuthAccessToken getAccessToken(HttpRequest request) throws IOException {
		OAuthAccessToken accessToken = null;
		// Try to get the OAuth token from the request params
		Object object = request.getParams().getParameter(ACCESS_TOKEN_PARAM_NAME);
		// instanceof is false for null, so this returns null whenever service has not stored a
		// token.
		if (object instanceof OAuthAccessToken)
			accessToken = (OAuthAccessToken)object;
		return accessToken;
	}
	
	/**
	 * Escapes the five XML-special characters; example: "a&b<c" becomes "a&amp;b&lt;c", and an
	 * empty string gives "".
	 */
	public static String escapeStringForXML(String inputString) {
		
		StringBuilder result = new StringBuilder ();
		char xmlTextChar;
		
		for(StringCharacterIterator iterator = new StringCharacterIterator (inputString); (xmlTextChar = iterator.current ()) != CharacterIterator.DONE ; iterator.next ()) {
			if(xmlTextChar == '<')
				result.append ("&lt;");
			else if(xmlTextChar == '>')
				result.append ("&gt;");
			else if(xmlTextChar == '\"')
				result.append ("&quot;");
			else if(xmlTextChar == '\'')
				result.append ("&#039;");
			else if(xmlTextChar == '&')
				result.append ("&amp;");
            else
            	result.append (xmlTextChar);
        }
		
        return result.toString ();
	}

	
}
