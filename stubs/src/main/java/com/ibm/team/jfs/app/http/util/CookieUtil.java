/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): Set-Cookie header values.
 */
package com.ibm.team.jfs.app.http.util;

import java.util.Date;

public final class CookieUtil {

	private CookieUtil() {
	}

	/**
	 * The value of a Set-Cookie header; a null value gives an empty one, a null path or expiry date
	 * leaves the attribute out (a session cookie).
	 */
	public static String createSetCookieHeader(String name, String value, String path, Date expires) {
		return createSetCookieHeader(name, value, path, expires, false);
	}

	/**
	 * @param secure whether the cookie is only sent over HTTPS
	 */
	public static String createSetCookieHeader(String name, String value, String path, Date expires, boolean secure) {
		StringBuilder header = new StringBuilder(name).append('=').append(value == null ? "" : value); //$NON-NLS-1$
		if (path != null) {
			header.append("; Path=").append(path.length() == 0 ? "/" : path); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (expires != null) {
			header.append("; Expires=").append(DateUtil.formatTimeRFC822(expires)); //$NON-NLS-1$
		}
		if (secure) {
			header.append("; Secure"); //$NON-NLS-1$
		}
		header.append("; HttpOnly"); //$NON-NLS-1$
		return header.toString();
	}
}
