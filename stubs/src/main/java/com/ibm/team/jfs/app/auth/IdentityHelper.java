/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the identities of signed-in
 * users as carried by identity tokens. The cache maps a token to the user id it stands for; a
 * request with a known token is seen as made by that user.
 */
package com.ibm.team.jfs.app.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public final class IdentityHelper {

	public static final String IDENTITY_COOKIE = "jazz-identity"; //$NON-NLS-1$

	private static final Map<IdentityToken, String> IDENTITIES = new ConcurrentHashMap<IdentityToken, String>();

	private IdentityHelper() {
	}

	/** The identity token of the request, or null. */
	public static IdentityToken getIdentityToken(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (IDENTITY_COOKIE.equals(cookie.getName()) && cookie.getValue() != null && cookie.getValue().length() > 0) {
					return new IdentityToken(cookie.getValue());
				}
			}
		}
		return null;
	}

	/** Records the user a token stands for. */
	public static void cacheIdentity(IdentityToken token, String userId) {
		IDENTITIES.put(token, userId);
	}

	public static void removeIdentityFromCache(IdentityToken token) {
		IDENTITIES.remove(token);
	}

	/**
	 * The request as made by the user its identity token stands for; the request itself when it
	 * has an authenticated user already or no known token.
	 */
	public static HttpServletRequest wrapRequestForIdentity(HttpServletRequest request) {
		if (request.getRemoteUser() != null) {
			return request;
		}
		IdentityToken token = getIdentityToken(request);
		final String userId = token == null ? null : IDENTITIES.get(token);
		if (userId == null) {
			return request;
		}
		return new HttpServletRequestWrapper(request) {
			@Override
			public String getRemoteUser() {
				return userId;
			}
		};
	}
}
