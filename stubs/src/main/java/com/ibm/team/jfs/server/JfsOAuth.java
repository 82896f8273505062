/*
 * Stand-in for the storage/foundation server (the Jazz Team Server the application calls): its
 * OAuth 1.0 provider (RFC 5849, HMAC-SHA1) and the sign-in of the requests it is sent. It hands
 * out request tokens to its consumers, lets a signed-in user authorize them, trades them for
 * access tokens, and tells who a request acts for: the user of its access token, the consumer's
 * functional user when a consumer signs without a token, or the user of its Basic credentials.
 * Tokens are kept while the server runs.
 */
package com.ibm.team.jfs.server;

import com.ibm.team.jfs.server.JfsDirectory.Consumer;
import com.ibm.team.jfs.server.JfsDirectory.User;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeaderValueParser;

public class JfsOAuth {

	/** A token handed out: request tokens until authorized and traded, then access tokens. */
	static final class Token {
		final String token;
		final String secret;
		final String consumerKey;
		volatile String userId;
		volatile String verifier;

		Token(String token, String secret, String consumerKey, String userId) {
			this.token = token;
			this.secret = secret;
			this.consumerKey = consumerKey;
			this.userId = userId;
		}
	}

	/** Who a request acts for. */
	public static final class Caller {
		public final User user;
		/** The access token the request was signed with; null for Basic sign-in or no token. */
		final Token token;
		/** True when a consumer signed the request without a token (its functional user acts). */
		final boolean consumerOnly;

		Caller(User user, Token token, boolean consumerOnly) {
			this.user = user;
			this.token = token;
			this.consumerOnly = consumerOnly;
		}
	}

	/** The request was signed, but the signature or its token is refused. */
	public static final class RefusedException extends Exception {
		private static final long serialVersionUID = 1L;
		final boolean tokenRefused;

		RefusedException(String message, boolean tokenRefused) {
			super(message);
			this.tokenRefused = tokenRefused;
		}
	}

	private static final SecureRandom random = new SecureRandom();

	private final JfsDirectory directory;
	private final Map<String, Token> requestTokens = new ConcurrentHashMap<String, Token>();
	private final Map<String, Token> accessTokens = new ConcurrentHashMap<String, Token>();

	public JfsOAuth(JfsDirectory directory) {
		this.directory = directory;
	}

	// ------------------------------------------------------------------ who is calling

	/**
	 * The caller of a request, from its Authorization header; null when it carries none.
	 * @param url the request's URL without its query (scheme://host:port/path)
	 * @param rawQuery the request's query as sent, or null
	 * @param form the parameters of a URL-encoded form body, or null
	 * @throws RefusedException when the credentials are refused
	 */
	public Caller authenticate(String method, String authorization, String url, String rawQuery,
			List<NameValuePair> form) throws RefusedException {
		if (authorization == null) {
			return null;
		}
		if (authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			User user = colon < 0 ? null : directory.signIn(decoded.substring(0, colon), decoded.substring(colon + 1));
			if (user == null) {
				throw new RefusedException("Unknown user or wrong password", false);
			}
			return new Caller(user, null, false);
		}
		if (!authorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
			throw new RefusedException("Unsupported authorization scheme", false);
		}
		Map<String, String> oauth = parseOAuthHeader(authorization);
		Consumer consumer = directory.getConsumer(oauth.get("oauth_consumer_key"));
		if (consumer == null) {
			throw new RefusedException("Unknown consumer", false);
		}
		String tokenValue = oauth.get("oauth_token");
		Token token = null;
		if (tokenValue != null && tokenValue.length() > 0) {
			token = accessTokens.get(tokenValue);
			if (token == null || !token.consumerKey.equals(consumer.key)) {
				throw new RefusedException("invalid_expired_token", true);
			}
		}
		checkSignature(method, url, rawQuery, form, oauth, consumer, token == null ? "" : token.secret);
		if (token == null) {
			User functional = consumer.functionalUser == null ? null : directory.getUser(consumer.functionalUser);
			if (functional == null) {
				throw new RefusedException("The consumer has no functional user", false);
			}
			return new Caller(functional, null, true);
		}
		return new Caller(directory.getUser(token.userId), token, false);
	}

	// ------------------------------------------------------------------ the authorization dance

	/** A new request token for a consumer that signed the request (with no token). */
	public Token newRequestToken(String method, String authorization, String url, String rawQuery,
			List<NameValuePair> form) throws RefusedException {
		Map<String, String> oauth = authorization == null ? Collections.<String, String> emptyMap()
				: parseOAuthHeader(authorization);
		Consumer consumer = directory.getConsumer(oauth.get("oauth_consumer_key"));
		if (consumer == null) {
			throw new RefusedException("Unknown consumer", false);
		}
		checkSignature(method, url, rawQuery, form, oauth, consumer, "");
		Token token = new Token(newSecret(), newSecret(), consumer.key, null);
		requestTokens.put(token.token, token);
		return token;
	}

	/** Lets the user authorize the request token; returns the verifier, or null when there is no such token. */
	public String authorize(String requestToken, User user) {
		Token token = requestTokens.get(requestToken);
		if (token == null) {
			return null;
		}
		token.userId = user.id;
		token.verifier = newSecret();
		return token.verifier;
	}

	/** Trades an authorized request token, signed with by its consumer, for an access token. */
	public Token newAccessToken(String method, String authorization, String url, String rawQuery,
			List<NameValuePair> form) throws RefusedException {
		Map<String, String> oauth = authorization == null ? Collections.<String, String> emptyMap()
				: parseOAuthHeader(authorization);
		Token requestToken = oauth.get("oauth_token") == null ? null : requestTokens.get(oauth.get("oauth_token"));
		if (requestToken == null || requestToken.userId == null
				|| !requestToken.consumerKey.equals(oauth.get("oauth_consumer_key"))) {
			throw new RefusedException("invalid_expired_token", true);
		}
		if (requestToken.verifier != null && oauth.containsKey("oauth_verifier")
				&& !requestToken.verifier.equals(oauth.get("oauth_verifier"))) {
			throw new RefusedException("invalid_expired_token", true);
		}
		checkSignature(method, url, rawQuery, form, oauth, directory.getConsumer(requestToken.consumerKey),
				requestToken.secret);
		requestTokens.remove(requestToken.token);
		return accessTokenFor(requestToken.userId, requestToken.consumerKey);
	}

	/** The access token of the user for the consumer, made once and then kept. */
	public Token accessTokenFor(String userId, String consumerKey) {
		for (Token token : accessTokens.values()) {
			if (token.userId.equals(userId) && token.consumerKey.equals(consumerKey)) {
				return token;
			}
		}
		Token token = new Token(newSecret(), newSecret(), consumerKey, userId);
		accessTokens.put(token.token, token);
		return token;
	}

	// ------------------------------------------------------------------ signatures

	private static void checkSignature(String method, String url, String rawQuery, List<NameValuePair> form,
			Map<String, String> oauth, Consumer consumer, String tokenSecret) throws RefusedException {
		String signature = oauth.get("oauth_signature");
		if (signature == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
			throw new RefusedException("The request is not signed with HMAC-SHA1", false);
		}
		List<String[]> parameters = new ArrayList<String[]>();
		if (rawQuery != null) {
			for (NameValuePair p : URLEncodedUtils.parse(rawQuery, StandardCharsets.UTF_8)) {
				parameters.add(new String[] { encode(p.getName()), encode(p.getValue() == null ? "" : p.getValue()) });
			}
		}
		if (form != null) {
			for (NameValuePair p : form) {
				parameters.add(new String[] { encode(p.getName()), encode(p.getValue() == null ? "" : p.getValue()) });
			}
		}
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!"oauth_signature".equals(e.getKey()) && !"realm".equals(e.getKey())) {
				parameters.add(new String[] { encode(e.getKey()), encode(e.getValue()) });
			}
		}
		Collections.sort(parameters, (a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder normalized = new StringBuilder();
		for (String[] p : parameters) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(p[0]).append('=').append(p[1]);
		}
		String base = method.toUpperCase() + "&" + encode(baseStringUri(url)) + "&" + encode(normalized.toString());
		String key = encode(consumer.secret) + "&" + encode(tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
			byte[] given = Base64.getDecoder().decode(signature);
			if (!MessageDigest.isEqual(expected, given)) {
				throw new RefusedException("The signature does not match the request", false);
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new RefusedException("The signature can't be checked: " + e.getMessage(), false);
		}
	}

	private static String baseStringUri(String url) {
		URI uri = URI.create(url);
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

	static Map<String, String> parseOAuthHeader(String authorization) {
		Map<String, String> parameters = new HashMap<String, String>();
		HeaderElement[] elements = BasicHeaderValueParser.parseElements(authorization.substring(6), null);
		for (HeaderElement element : elements) {
			if (element.getValue() != null) {
				try {
					parameters.put(element.getName().trim(), URLDecoder.decode(element.getValue(), "UTF-8"));
				} catch (Exception e) {
					parameters.put(element.getName().trim(), element.getValue());
				}
			}
		}
		return parameters;
	}

	/** RFC 3986 percent-encoding of the UTF-8 bytes. */
	static String encode(String value) {
		StringBuilder out = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
					|| c == '_' || c == '~') {
				out.append((char) c);
			} else {
				out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			}
		}
		return out.toString();
	}

	private static String newSecret() {
		byte[] bytes = new byte[18];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
