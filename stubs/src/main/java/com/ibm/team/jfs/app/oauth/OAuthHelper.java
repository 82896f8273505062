/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the host's OAuth 1.0
 * support (RFC 5849, HMAC-SHA1 signatures): signing outgoing requests, the request-token /
 * authorize / access-token dance with the OAuth provider, the access token kept in browser
 * cookies, and checking incoming credentials with the server's authentication check service.
 * The secrets of the request tokens handed out are kept in this process until the user comes
 * back with the authorized token (for at most an hour).
 */
package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.client.HostHttp;

import com.ibm.team.jfs.app.http.util.CookieUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.util.EntityUtils;

public final class OAuthHelper {

	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String OAUTH_VERIFIER = "oauth_verifier";
	public static final String OAUTH_CALLBACK = "oauth_callback";
	public static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	/** The word in a provider's challenge that marks a token as refused. */
	public static final String INVALID_EXPIRED_TOKEN = "invalid_expired_token";
	/** Headers naming, to the authentication check service, the request whose credentials it checks. */
	public static final String CHECKED_REQUEST_METHOD = "X-Jazz-Checked-Request-Method";
	public static final String CHECKED_REQUEST_URI = "X-Jazz-Checked-Request-URI";
	/**
	 * The request attribute (and the HttpRequest parameter in the RM server) under which the host's
	 * OAuth authentication records the access token a request was authenticated with.
	 */
	public static final String ACCESS_TOKEN_ATTRIBUTE = "accessToken";

	private static final long REQUEST_TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;
	private static final Map<String, Object[]> requestTokenSecrets = new ConcurrentHashMap<String, Object[]>();
	private static final SecureRandom random = new SecureRandom();

	private OAuthHelper() {
	}

	/** The access token and secret of a principal, as the authentication check service gave them. */
	public static class OAuthPrincipal {
		private final String accessToken;
		private final String tokenSecret;

		public OAuthPrincipal(String accessToken, String tokenSecret) {
			this.accessToken = accessToken;
			this.tokenSecret = tokenSecret;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public String getTokenSecret() {
			return tokenSecret;
		}
	}

	// ---------------------------------------------------------------- cookies

	/** True when the request carries both cookies, each with a value. */
	public static boolean hasAccessToken(HttpRequest request, String tokenCookieName, String secretCookieName) {
		Map<String, String> cookies = getCookies(request);
		String token = cookies.get(tokenCookieName);
		String secret = cookies.get(secretCookieName);
		return token != null && token.length() > 0 && secret != null && secret.length() > 0;
	}

	/** The access token kept in the two cookies; null when either is missing. */
	public static OAuthAccessToken getAccessTokenFromRequest(HttpRequest request, String tokenCookieName,
			String secretCookieName) {
		Map<String, String> cookies = getCookies(request);
		String token = cookies.get(tokenCookieName);
		String secret = cookies.get(secretCookieName);
		if (token == null || secret == null) {
			return null;
		}
		return new OAuthAccessToken(urlDecode(token), urlDecode(secret));
	}

	/**
	 * Adds a Set-Cookie header for the token and one for its secret, both URL-encoded, with the
	 * given path (which may carry further attributes, e.g. "/rm; secure").
	 */
	public static void setAccessTokenAsCookies(HttpResponse response, OAuthAccessToken accessToken,
			String tokenCookieName, String secretCookieName, String path) {
		setAccessTokenAsCookies(response, accessToken, tokenCookieName, secretCookieName, path, false);
	}

	/**
	 * Like {@link #setAccessTokenAsCookies(HttpResponse, OAuthAccessToken, String, String, String)};
	 * with secure set the cookies are marked Secure (sent over HTTPS only).
	 */
	public static void setAccessTokenAsCookies(HttpResponse response, OAuthAccessToken accessToken,
			String tokenCookieName, String secretCookieName, String path, boolean secure) {
		String attributes = "; Path=" + path + (secure ? "; Secure" : "");
		response.addHeader("Set-Cookie", tokenCookieName + "=" + urlEncode(accessToken.token) + attributes);
		response.addHeader("Set-Cookie", secretCookieName + "=" + urlEncode(accessToken.secret) + attributes);
	}

	/**
	 * The access token an incoming request was authenticated with: the host's OAuth authentication
	 * records it on the request under {@link #ACCESS_TOKEN_ATTRIBUTE}; null when the request was not
	 * authenticated by OAuth.
	 */
	public static OAuthAccessToken getAccessTokenFromRequest(HttpServletRequest request) {
		Object token = request == null ? null : request.getAttribute(ACCESS_TOKEN_ATTRIBUTE);
		return token instanceof OAuthAccessToken ? (OAuthAccessToken) token : null;
	}

	/** The cookies of the request's Cookie headers; the first of a name wins. */
	static Map<String, String> getCookies(HttpRequest request) {
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		for (Header header : request.getHeaders("Cookie")) {
			if (header.getValue() == null) {
				continue;
			}
			CookieUtil.parseCookies(header.getValue(), cookies);
		}
		return cookies;
	}

	// ---------------------------------------------------------------- the authorization dance

	/**
	 * True when the request's query carries an authorized request token (oauth_token).
	 * @throws URISyntaxException when the request URI can't be parsed
	 */
	public static boolean hasAuthorizedRequestToken(HttpRequest request) throws URISyntaxException {
		String token = getQueryParameter(request, OAUTH_TOKEN);
		return token != null && token.length() > 0;
	}

	/**
	 * The request token the provider sent the user back with, with the secret it was handed out
	 * with ("" when this process did not hand it out) and the verifier, if any.
	 */
	public static OAuthRequestToken getAuthorizedRequestTokenFromRequest(HttpRequest request) {
		String token = getQueryParameter(request, OAUTH_TOKEN);
		if (token == null) {
			return null;
		}
		String secret = "";
		Object[] issued = requestTokenSecrets.get(token);
		if (issued != null) {
			secret = (String) issued[0];
		}
		return new OAuthRequestToken(token, secret, getQueryParameter(request, OAUTH_VERIFIER));
	}

	/**
	 * Asks the provider for a new request token, signed with the consumer's key and secret.
	 * @return the token, or null when the provider's answer holds none
	 * @throws JfsHttpException when the provider refuses
	 */
	public static OAuthRequestToken getNewRequestTokenFromProvider(OAuthProviderProperties provider,
			OAuthConsumerProperties consumer) throws IOException, URISyntaxException, JfsHttpException {
		HttpPost post = new HttpPost(provider.requestTokenUrl);
		post.setHeader("Authorization", buildAuthorizationHeader("POST", new URI(provider.requestTokenUrl), null,
				consumer, null, null, true, Collections.<String, String> emptyMap()));
		Map<String, String> answer = callProvider(post);
		String token = answer.get(OAUTH_TOKEN);
		if (token == null) {
			return null;
		}
		String secret = answer.get(OAUTH_TOKEN_SECRET) == null ? "" : answer.get(OAUTH_TOKEN_SECRET);
		rememberRequestToken(token, secret);
		return new OAuthRequestToken(token, secret);
	}

	/**
	 * The provider's authorization page for the token, sending the user back to callbackUri once
	 * done.
	 */
	public static String buildAuthorizationRedirectURL(OAuthProviderProperties provider, String callbackUri,
			OAuthRequestToken requestToken) {
		String base = provider.userAuthorizationUrl;
		StringBuilder url = new StringBuilder(base);
		url.append(base.indexOf('?') >= 0 ? '&' : '?');
		url.append(OAUTH_TOKEN).append('=').append(percentEncode(requestToken.token));
		if (callbackUri != null) {
			url.append('&').append(OAUTH_CALLBACK).append('=').append(percentEncode(callbackUri));
		}
		return url.toString();
	}

	/**
	 * Trades an authorized request token for an access token at the provider.
	 * @throws OAuthInvalidOrExpiredTokenException when the provider refuses the request token
	 */
	public static OAuthAccessToken exchangeRequestTokenForAccessToken(OAuthProviderProperties provider,
			OAuthConsumerProperties consumer, OAuthRequestToken requestToken)
			throws IOException, URISyntaxException, JfsHttpException {
		Map<String, String> extra = new HashMap<String, String>();
		if (requestToken.verifier != null) {
			extra.put(OAUTH_VERIFIER, requestToken.verifier);
		}
		HttpPost post = new HttpPost(provider.accessTokenUrl);
		post.setHeader("Authorization", buildAuthorizationHeader("POST", new URI(provider.accessTokenUrl), null,
				consumer, requestToken.token, requestToken.secret, true, extra));
		Map<String, String> answer;
		try {
			answer = callProvider(post);
		} catch (HttpUnauthorizedException e) {
			throw new OAuthInvalidOrExpiredTokenException(e.getMessage());
		}
		requestTokenSecrets.remove(requestToken.token);
		String token = answer.get(OAUTH_TOKEN);
		String secret = answer.get(OAUTH_TOKEN_SECRET);
		if (token == null || secret == null) {
			throw new OAuthInvalidOrExpiredTokenException("The OAuth provider returned no access token");
		}
		return new OAuthAccessToken(token, secret);
	}

	private static void rememberRequestToken(String token, String secret) {
		long now = System.currentTimeMillis();
		for (Iterator<Object[]> it = requestTokenSecrets.values().iterator(); it.hasNext();) {
			if (now - (Long) it.next()[1] > REQUEST_TOKEN_LIFETIME_MILLIS) {
				it.remove();
			}
		}
		requestTokenSecrets.put(token, new Object[] { secret, now });
	}

	/** POSTs to the provider; a 200 answer is read as form parameters. */
	private static Map<String, String> callProvider(HttpUriRequest request) throws IOException, JfsHttpException {
		HostHttp.Result result = HostHttp.execute(request);
		if (result.status == 401) {
			String challenge = challenges(result.headers);
			if (challenge.contains(INVALID_EXPIRED_TOKEN)) {
				throw new OAuthInvalidOrExpiredTokenException(challenge);
			}
			throw new HttpUnauthorizedException(challenge.length() > 0 ? challenge : result.bodyText());
		}
		if (result.status != 200) {
			throw new JfsHttpException("HTTP " + result.status + ": " + result.bodyText());
		}
		return parseForm(result.bodyText());
	}

	// ---------------------------------------------------------------- incoming credentials

	/** True when the request carries an Authorization header. */
	public static boolean hasAuthorizationHeader(HttpRequest request) {
		return request.getFirstHeader("Authorization") != null;
	}

	/**
	 * Has the request's credentials (its Authorization header) checked by the authentication
	 * check service, which is told the request's method and URI (and is sent the parameters of
	 * its URL-encoded form body) so that it can check a signature made for it. The service answers 200 with the access token (oauth_token and
	 * oauth_token_secret as form parameters); when it names no token, the oauth_token of the
	 * request's own OAuth header is taken, with an empty secret.
	 * @throws HttpUnauthorizedException when the service refuses the credentials; the message holds
	 *             its challenge
	 * @throws OAuthInvalidOrExpiredTokenException when the service refuses the token as invalid or
	 *             expired
	 */
	public static OAuthAccessToken getAccessTokenFromAuthorizationHeader(HttpRequest request, String realm,
			String authCheckUrl) throws IOException, JfsHttpException {
		Map<String, String> answer = checkCredentials(request, authCheckUrl, null);
		String token = answer.get(OAUTH_TOKEN);
		String secret = answer.get(OAUTH_TOKEN_SECRET);
		if (token == null) {
			token = getOAuthHeaderParameters(request).get(OAUTH_TOKEN);
		}
		if (token == null) {
			throw new HttpUnauthorizedException("The request's credentials name no OAuth token");
		}
		return new OAuthAccessToken(token, secret == null ? "" : secret);
	}

	/**
	 * Asks the authentication check service for an access token of the given consumer on behalf
	 * of the principal the request is authenticated as (by its Authorization header or its
	 * session cookies).
	 * @return the principal's token and secret, or null when the request carries no credentials
	 */
	public static OAuthPrincipal getPrincipalFromRequest(HttpRequest request, String realm, String authCheckUrl,
			String consumerKey) throws IOException, JfsHttpException {
		if (request.getFirstHeader("Authorization") == null && request.getFirstHeader("Cookie") == null) {
			return null;
		}
		Map<String, String> answer = checkCredentials(request, authCheckUrl, consumerKey);
		return new OAuthPrincipal(answer.get(OAUTH_TOKEN), answer.get(OAUTH_TOKEN_SECRET));
	}

	private static Map<String, String> checkCredentials(HttpRequest request, String authCheckUrl, String consumerKey)
			throws IOException, JfsHttpException {
		if (authCheckUrl == null) {
			throw new JfsHttpException("No authentication check service is known");
		}
		String url = authCheckUrl;
		if (consumerKey != null) {
			url += (url.indexOf('?') >= 0 ? "&" : "?") + OAUTH_CONSUMER_KEY + "=" + percentEncode(consumerKey);
		}
		// the request the credentials were sent with, so that the service can check a signature
		// made for it: its method and URI, and the parameters of a URL-encoded form body
		List<NameValuePair> form = formParameters(request);
		HttpRequestBase check;
		if (form != null) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
			check = post;
		} else {
			check = new HttpGet(url);
		}
		for (String name : new String[] { "Authorization", "Cookie" }) {
			for (Header header : request.getHeaders(name)) {
				check.addHeader(name, header.getValue());
			}
		}
		check.addHeader(CHECKED_REQUEST_METHOD, request.getRequestLine().getMethod());
		try {
			check.addHeader(CHECKED_REQUEST_URI, absoluteUri(request).toString());
		} catch (URISyntaxException e) {
			// a request without a resolvable URI is checked by its credentials alone
		}
		return callProvider(check);
	}

	/**
	 * Checks the answer of a provider to a signed request: a 401 whose challenge reports a refused
	 * token ({@link #INVALID_EXPIRED_TOKEN}, or an OAuth problem token_expired, token_rejected,
	 * token_revoked or token_used) means the access token is no longer good.
	 * @throws OAuthInvalidOrExpiredTokenException then
	 */
	public static void checkResponseForOAuthErrors(HttpResponse response) throws OAuthInvalidOrExpiredTokenException {
		if (response.getStatusLine().getStatusCode() != 401) {
			return;
		}
		String challenge = challenges(response.getAllHeaders());
		if (reportsRefusedToken(challenge)) {
			throw new OAuthInvalidOrExpiredTokenException(challenge);
		}
	}

	/**
	 * Checks an answer that is not OK to a signed request: a 401 with no challenge, an OAuth
	 * challenge or one reporting a refused token means the access token was not accepted.
	 * @throws OAuthInvalidOrExpiredTokenException then
	 */
	public static void checkUnauthorizedResponse(HttpResponse response) throws OAuthInvalidOrExpiredTokenException {
		if (response.getStatusLine().getStatusCode() != 401) {
			return;
		}
		String challenge = challenges(response.getAllHeaders());
		if (challenge.length() == 0 || challenge.regionMatches(true, 0, "OAuth", 0, 5) || reportsRefusedToken(challenge)) {
			throw new OAuthInvalidOrExpiredTokenException(challenge.length() > 0 ? challenge
					: response.getStatusLine().toString());
		}
	}

	private static boolean reportsRefusedToken(String challenge) {
		String c = challenge.toLowerCase();
		return c.contains(INVALID_EXPIRED_TOKEN) || c.contains("token_expired") || c.contains("token_rejected")
				|| c.contains("token_revoked") || c.contains("token_used");
	}

	private static String challenges(Header[] headers) {
		StringBuilder challenge = new StringBuilder();
		for (Header header : headers) {
			if ("WWW-Authenticate".equalsIgnoreCase(header.getName())) {
				if (challenge.length() > 0) {
					challenge.append(", ");
				}
				challenge.append(header.getValue());
			}
		}
		return challenge.toString();
	}

	/** The parameters of the request's "Authorization: OAuth ..." header; empty when it has none. */
	static Map<String, String> getOAuthHeaderParameters(HttpRequest request) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (Header header : request.getHeaders("Authorization")) {
			String value = header.getValue();
			if (value == null || !value.regionMatches(true, 0, "OAuth ", 0, 6)) {
				continue;
			}
			HeaderElement[] elements = BasicHeaderValueParser.parseElements(value.substring(6), null);
			for (HeaderElement element : elements) {
				if (element.getValue() != null) {
					parameters.put(element.getName().trim(), urlDecode(element.getValue()));
				}
			}
		}
		return parameters;
	}

	// ---------------------------------------------------------------- signing

	public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumer,
			OAuthAccessToken accessToken) throws URISyntaxException, IOException {
		addAuthorizationHeader(request, (HttpHost) null, consumer, accessToken, true);
	}

	public static void addAuthorizationHeader(HttpRequest request, OAuthConsumerProperties consumer,
			OAuthAccessToken accessToken, boolean includeEmptyToken) throws URISyntaxException, IOException {
		addAuthorizationHeader(request, (HttpHost) null, consumer, accessToken, includeEmptyToken);
	}

	/**
	 * Signs the request (method, URI, query and any URL-encoded form body) with the consumer and
	 * the access token and sets the result as its Authorization header, replacing any there. An
	 * access token with an empty token value is left out of the header (the request is then signed
	 * by the consumer alone) unless includeEmptyToken is set.
	 * @param host the scheme, host and port that go into the signature (the request's path and
	 *            query are signed with them), or null to sign the request's own absolute URI
	 * @throws URISyntaxException when the request's URI can't be made absolute
	 */
	public static void addAuthorizationHeader(HttpRequest request, HttpHost host, OAuthConsumerProperties consumer,
			OAuthAccessToken accessToken, boolean includeEmptyToken) throws URISyntaxException, IOException {
		URI uri = signedUri(request, host);
		List<NameValuePair> form = formParameters(request);
		String token = accessToken == null ? null : accessToken.token;
		String secret = accessToken == null ? null : accessToken.secret;
		request.setHeader("Authorization", buildAuthorizationHeader(request.getRequestLine().getMethod(), uri, form,
				consumer, token, secret, includeEmptyToken, Collections.<String, String> emptyMap(), null));
	}

	/**
	 * Sets the request's Authorization header to its signature (see
	 * {@link #addAuthorizationHeader(HttpRequest, HttpHost, OAuthConsumerProperties, OAuthAccessToken, boolean)}).
	 */
	public static void setAuthorizationHeader(HttpRequest request, HttpHost host, OAuthConsumerProperties consumer,
			OAuthAccessToken accessToken, boolean includeEmptyToken) throws URISyntaxException, IOException {
		addAuthorizationHeader(request, host, consumer, accessToken, includeEmptyToken);
	}

	/**
	 * The Authorization header value that signs the request as made with the given method to the
	 * given absolute URI (with the request's URL-encoded form body, if any), without setting it.
	 */
	public static String getAuthorizationHeader(HttpRequest request, String uri, String method,
			OAuthConsumerProperties consumer, OAuthAccessToken accessToken, boolean includeEmptyToken)
			throws URISyntaxException, IOException {
		List<NameValuePair> form = formParameters(request);
		String token = accessToken == null ? null : accessToken.token;
		String secret = accessToken == null ? null : accessToken.secret;
		return buildAuthorizationHeader(method, new URI(uri), form, consumer, token, secret, includeEmptyToken,
				Collections.<String, String> emptyMap(), null);
	}

	/**
	 * Makes the request's body readable more than once (it is read for the signature and again
	 * when the request is sent): a body that can be read only once is buffered in memory.
	 */
	public static void getRequestEntityForAuthorization(HttpRequest request) throws IOException {
		if (!(request instanceof HttpEntityEnclosingRequest)) {
			return;
		}
		HttpEntityEnclosingRequest enclosing = (HttpEntityEnclosingRequest) request;
		HttpEntity entity = enclosing.getEntity();
		if (entity != null && !entity.isRepeatable()) {
			enclosing.setEntity(new BufferedHttpEntity(entity));
		}
	}

	private static String buildAuthorizationHeader(String method, URI uri, List<NameValuePair> form,
			OAuthConsumerProperties consumer, String token, String tokenSecret, boolean includeEmptyToken,
			Map<String, String> extra) {
		return buildAuthorizationHeader(method, uri, form, consumer, token, tokenSecret, includeEmptyToken, extra, null);
	}

	private static String buildAuthorizationHeader(String method, URI uri, List<NameValuePair> form,
			OAuthConsumerProperties consumer, String token, String tokenSecret, boolean includeEmptyToken,
			Map<String, String> extra, String realm) {
		Map<String, String> oauth = new LinkedHashMap<String, String>();
		oauth.put(OAUTH_CONSUMER_KEY, consumer.consumerKey);
		if (token != null && (token.length() > 0 || includeEmptyToken)) {
			oauth.put(OAUTH_TOKEN, token);
		}
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		oauth.put("oauth_nonce", Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime()));
		oauth.put("oauth_version", "1.0");
		oauth.putAll(extra);
		String signature = sign(method, uri, form, oauth, consumer.consumerSecret, tokenSecret);

		StringBuilder header = new StringBuilder("OAuth ");
		if (realm != null) {
			header.append("realm=\"").append(realm.replace("\"", "\\\"")).append("\", ");
		}
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			header.append(e.getKey()).append("=\"").append(percentEncode(e.getValue())).append("\", ");
		}
		header.append("oauth_signature=\"").append(percentEncode(signature)).append('"');
		return header.toString();
	}

	/** The HMAC-SHA1 signature (base64) of the request's signature base string (RFC 5849 3.4). */
	static String sign(String method, URI uri, List<NameValuePair> form, Map<String, String> oauth,
			String consumerSecret, String tokenSecret) {
		List<String[]> parameters = new ArrayList<String[]>();
		if (uri.getRawQuery() != null) {
			for (NameValuePair p : URLEncodedUtils.parse(uri.getRawQuery(), StandardCharsets.UTF_8)) {
				parameters.add(new String[] { percentEncode(p.getName()), percentEncode(p.getValue() == null ? "" : p.getValue()) });
			}
		}
		if (form != null) {
			for (NameValuePair p : form) {
				parameters.add(new String[] { percentEncode(p.getName()), percentEncode(p.getValue() == null ? "" : p.getValue()) });
			}
		}
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			parameters.add(new String[] { percentEncode(e.getKey()), percentEncode(e.getValue()) });
		}
		Collections.sort(parameters, (a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder normalized = new StringBuilder();
		for (String[] p : parameters) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(p[0]).append('=').append(p[1]);
		}
		String base = method.toUpperCase() + "&" + percentEncode(baseStringUri(uri)) + "&"
				+ percentEncode(normalized.toString());
		String key = percentEncode(consumerSecret == null ? "" : consumerSecret) + "&"
				+ percentEncode(tokenSecret == null ? "" : tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** scheme://host[:port]/path, lower-case scheme and host, default ports left out. */
	static String baseStringUri(URI uri) {
		String scheme = uri.getScheme().toLowerCase();
		int port = uri.getPort();
		StringBuilder s = new StringBuilder(scheme).append("://").append(uri.getHost().toLowerCase());
		if (port != -1 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme))) {
			s.append(':').append(port);
		}
		String path = uri.getRawPath();
		s.append(path == null || path.length() == 0 ? "/" : path);
		return s.toString();
	}

	/** The URI that goes into the signature: the request's path and query on the given host, if any. */
	private static URI signedUri(HttpRequest request, HttpHost host) throws URISyntaxException {
		if (host == null) {
			return absoluteUri(request);
		}
		URI uri = request instanceof HttpUriRequest ? ((HttpUriRequest) request).getURI()
				: new URI(request.getRequestLine().getUri());
		StringBuilder s = new StringBuilder(host.toURI());
		String path = uri.getRawPath();
		s.append(path == null || path.length() == 0 ? "/" : path);
		if (uri.getRawQuery() != null) {
			s.append('?').append(uri.getRawQuery());
		}
		return new URI(s.toString());
	}

	private static URI absoluteUri(HttpRequest request) throws URISyntaxException {
		URI uri = request instanceof HttpUriRequest ? ((HttpUriRequest) request).getURI()
				: new URI(request.getRequestLine().getUri());
		if (uri.isAbsolute()) {
			return uri;
		}
		Header host = request.getFirstHeader("Host");
		if (host == null) {
			throw new URISyntaxException(uri.toString(), "A relative request URI can't be signed");
		}
		return new URI("http://" + host.getValue() + uri.toString());
	}

	/** The body parameters of a URL-encoded form that can be read again; null for any other body. */
	private static List<NameValuePair> formParameters(HttpRequest request) throws IOException {
		if (!(request instanceof HttpEntityEnclosingRequest)) {
			return null;
		}
		HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
		if (entity == null || !entity.isRepeatable() || entity.getContentType() == null
				|| !entity.getContentType().getValue().toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			return null;
		}
		return URLEncodedUtils.parse(EntityUtils.toString(entity, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- encoding

	/** RFC 3986 percent-encoding of the UTF-8 bytes (what OAuth signs with). */
	public static String percentEncode(String value) {
		return value == null ? "" : UriUtil.encode(value);
	}

	private static String urlEncode(String value) {
		return percentEncode(value);
	}

	private static String urlDecode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> values = new HashMap<String, String>();
		for (NameValuePair p : URLEncodedUtils.parse(body.trim(), StandardCharsets.UTF_8)) {
			values.put(p.getName(), p.getValue());
		}
		return values;
	}

	private static String getQueryParameter(HttpRequest request, String name) {
		String uri = request.getRequestLine().getUri();
		int query = uri.indexOf('?');
		if (query < 0) {
			return null;
		}
		int fragment = uri.indexOf('#', query);
		String rawQuery = fragment >= 0 ? uri.substring(query + 1, fragment) : uri.substring(query + 1);
		for (NameValuePair p : URLEncodedUtils.parse(rawQuery, StandardCharsets.UTF_8)) {
			if (name.equals(p.getName())) {
				return p.getValue();
			}
		}
		return null;
	}

}
