/*
 * Stand-in for the web UI framework host's single sign-on cookie filter
 * (net.galbenia.ajax.service.sso.CookieFilter): decides which of the cookies a browser sent to
 * this application may be passed on with a request the application makes to another server. Only
 * the single sign-on token cookies are passed on; the application's own session cookies stay.
 */
package net.galbenia.ajax.service.sso;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CookieFilter {

	private static final CookieFilter INSTANCE = new CookieFilter();

	private final Set<String> ssoCookieNames = new CopyOnWriteArraySet<String>();

	protected CookieFilter() {
		ssoCookieNames.add("LtpaToken"); //$NON-NLS-1$
		ssoCookieNames.add("LtpaToken2"); //$NON-NLS-1$
		ssoCookieNames.add("JSESSIONIDSSO"); //$NON-NLS-1$
	}

	public static CookieFilter getInstance() {
		return INSTANCE;
	}

	/** Adds the name of a further cookie that carries the single sign-on. */
	public void addSsoCookieName(String name) {
		ssoCookieNames.add(name);
	}

	/**
	 * @param url the URL the cookies would be sent to
	 * @param cookieHeader the value of a Cookie header ("a=1; b=2")
	 * @return the cookies that may go to the URL, as a Cookie header value, or null if none may
	 */
	public String filter(String url, String cookieHeader) {
		if (url == null || cookieHeader == null) {
			return null;
		}
		StringBuilder filtered = new StringBuilder();
		for (String cookie : cookieHeader.split(";")) { //$NON-NLS-1$
			String trimmed = cookie.trim();
			int equals = trimmed.indexOf('=');
			String name = equals < 0 ? trimmed : trimmed.substring(0, equals).trim();
			if (name.length() > 0 && ssoCookieNames.contains(name)) {
				if (filtered.length() > 0) {
					filtered.append("; "); //$NON-NLS-1$
				}
				filtered.append(trimmed);
			}
		}
		return filtered.length() == 0 ? null : filtered.toString();
	}
}
