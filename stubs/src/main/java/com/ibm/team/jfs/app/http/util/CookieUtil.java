/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): Set-Cookie header values
 * and the parsing of Cookie headers.
 */
package com.ibm.team.jfs.app.http.util;

import java.util.Date;
import java.util.Map;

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

	/**
	 * Adds the cookies of one Cookie header value to the map, quotes around a value taken off; a
	 * cookie whose name the map already holds is left out (the first of a name wins).
	 */
	public static void parseCookies(String cookieHeader, Map<String, String> into) {
		for (String part : cookieHeader.split(";")) { //$NON-NLS-1$
			int equals = part.indexOf('=');
			if (equals <= 0) {
				continue;
			}
			String name = part.substring(0, equals).trim();
			String value = part.substring(equals + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
				value = value.substring(1, value.length() - 1);
			}
			if (!into.containsKey(name)) {
				into.put(name, value);
			}
		}
	}
}
