package com.ibm.rdm.fronting.server.common.util;

import java.net.URI;

/**
 * Checks used by the request guards: whether a URL comes from a trusted origin, and cleaning of
 * request parameter values before they are used or echoed back.
 */
public class SecurityUtil {

	/**
	 * True when the URL has the same origin (scheme, host and port) as at least one of the safe
	 * URLs. A URL that cannot be parsed, or that has no host, is never safe; safe URLs without a
	 * host are skipped.
	 */
	public static boolean isSafeUrl(String url, String[] safeUrls) {
		URI uri = toAbsoluteUri(url);
		if (uri == null || safeUrls == null) {
			return false;
		}
		for (String safeUrl : safeUrls) {
			URI safeUri = toAbsoluteUri(safeUrl);
			if (safeUri != null
					&& uri.getScheme().equalsIgnoreCase(safeUri.getScheme())
					&& uri.getHost().equalsIgnoreCase(safeUri.getHost())
					&& port(uri) == port(safeUri)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops control characters (such as CR and LF) and the markup characters '<' and '>' from a
	 * parameter value; null stays null.
	 */
	public static String sanitizeParamValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sanitized = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// isISOControl covers U+0000 to U+001F and U+007F to U+009F, which includes tab, CR
			// and LF.
			if (!Character.isISOControl(c) && c != '<' && c != '>') {
				sanitized.append(c);
			}
		}
		return sanitized.toString();
	}

	private static URI toAbsoluteUri(String url) {
		if (url == null) {
			return null;
		}
		try {
			// Trimmed so that surrounding whitespace does not make the parse fail.
			URI uri = new URI(url.trim());
			if (uri.getScheme() == null || uri.getHost() == null) {
				return null;
			}
			return uri;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An explicit port wins. Otherwise https gives 443 and http gives 80. Any other scheme without
	 * a port gives -1.
	 */
	private static int port(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		if ("https".equalsIgnoreCase(uri.getScheme())) { //$NON-NLS-1$
			return 443;
		}
		if ("http".equalsIgnoreCase(uri.getScheme())) { //$NON-NLS-1$
			return 80;
		}
		return -1;
	}
}
