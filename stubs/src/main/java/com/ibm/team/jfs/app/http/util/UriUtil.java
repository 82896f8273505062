/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): URI string helpers.
 */
package com.ibm.team.jfs.app.http.util;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UriUtil {

	private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private UriUtil() {
	}

	/**
	 * Percent-encodes the UTF-8 bytes of every character but the unreserved ones (letters, digits,
	 * "-", "_", ".", "~"), so the result can stand as one query value or path segment; a space
	 * becomes %20. Null gives null.
	 */
	public static String encode(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length() + 16);
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if (c < 0x80 && UNRESERVED.indexOf(c) >= 0) {
				out.append((char) c);
			} else {
				out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
			}
		}
		return out.toString();
	}

	/**
	 * Decodes %XX escapes (as UTF-8) and "+" as a space. A "%" not followed by two hex digits is
	 * kept as it is. Null gives null.
	 */
	public static String decode(String value) {
		if (value == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
				bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				bytes.write(' ');
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				if (Character.isHighSurrogate(c) && i + 1 < value.length()) {
					b = value.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
					i++;
				}
				bytes.write(b, 0, b.length);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/**
	 * The parameters of a query string ("a=1&b=2&a=3", without the "?") by decoded name, each with
	 * its decoded values in order ("a" gives ["1", "3"]); a name without "=" has the value "".
	 */
	public static Map<String, String[]> parseQueryParameters(String queryString) {
		Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		if (queryString != null) {
			for (String parameter : queryString.split("&")) {
				if (parameter.length() == 0) {
					continue;
				}
				int equals = parameter.indexOf('=');
				String name = decode(equals < 0 ? parameter : parameter.substring(0, equals));
				String value = equals < 0 ? "" : decode(parameter.substring(equals + 1));
				List<String> list = values.get(name);
				if (list == null) {
					list = new ArrayList<String>();
					values.put(name, list);
				}
				list.add(value);
			}
		}
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> entry : values.entrySet()) {
			parameters.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
		}
		return parameters;
	}

	/** The URI without its trailing slashes ("http://h/a/" gives "http://h/a"); null gives null. */
	public static String trimTrailingSlash(String uri) {
		if (uri == null) {
			return null;
		}
		int end = uri.length();
		while (end > 0 && uri.charAt(end - 1) == '/') {
			end--;
		}
		return uri.substring(0, end);
	}

	/** The URI without its query and fragment; null gives null. */
	public static String stripQuery(String uri) {
		if (uri == null) {
			return null;
		}
		int end = uri.length();
		int query = uri.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = uri.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return uri.substring(0, end);
	}

	/**
	 * The part of an absolute URI a request line carries: its raw path (at least "/") and, unless
	 * pathOnly, its raw query ("http://h:8080/a/b?x=1#f" gives "/a/b?x=1").
	 */
	public static String toRelativeUri(String absoluteUri, boolean pathOnly) {
		URI uri = URI.create(absoluteUri);
		String path = uri.getRawPath();
		StringBuilder relative = new StringBuilder(path == null || path.length() == 0 ? "/" : path); //$NON-NLS-1$
		if (!pathOnly && uri.getRawQuery() != null) {
			relative.append('?').append(uri.getRawQuery());
		}
		return relative.toString();
	}

	/** The encoded query string ("a=1&b=2", without "?") of the parameters, in their order. */
	public static String queryString(Map<String, String[]> parameters) {
		return queryString(parameters, null);
	}

	/**
	 * The encoded query string ("a=1&b=2", without "?") of the parameters, in their order, leaving
	 * out the parameters with the excluded names; empty when no parameter is left.
	 */
	public static String queryString(Map<String, String[]> parameters, String[] excludedNames) {
		StringBuilder query = new StringBuilder();
		if (parameters == null) {
			return ""; //$NON-NLS-1$
		}
		List<String> excluded = excludedNames == null ? new ArrayList<String>() : java.util.Arrays.asList(excludedNames);
		for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
			if (excluded.contains(parameter.getKey())) {
				continue;
			}
			String[] values = parameter.getValue();
			if (values == null || values.length == 0) {
				values = new String[] { "" }; //$NON-NLS-1$
			}
			for (String value : values) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(encode(parameter.getKey())).append('=').append(encode(value == null ? "" : value)); //$NON-NLS-1$
			}
		}
		return query.toString();
	}

	/**
	 * A URI of the given parts; path, query and fragment are taken as already encoded. A port of
	 * -1 or a null part is left out.
	 */
	public static URI fromComponents(String scheme, String host, int port, String rawPath, String rawQuery, String rawFragment)
			throws URISyntaxException {
		StringBuilder text = new StringBuilder();
		text.append(scheme).append("://").append(host); //$NON-NLS-1$
		if (port != -1) {
			text.append(':').append(port);
		}
		if (rawPath != null && rawPath.length() > 0) {
			if (!rawPath.startsWith("/")) { //$NON-NLS-1$
				text.append('/');
			}
			text.append(rawPath);
		}
		if (rawQuery != null) {
			text.append('?').append(rawQuery);
		}
		if (rawFragment != null) {
			text.append('#').append(rawFragment);
		}
		return new URI(text.toString());
	}

	/** Whether the URI has a query (a "?" before any fragment). */
	public static boolean hasQuery(String uri) {
		if (uri == null) {
			return false;
		}
		int query = uri.indexOf('?');
		int fragment = uri.indexOf('#');
		return query >= 0 && (fragment < 0 || query < fragment);
	}

	/**
	 * The URL in a form that compares equal for equal URLs: scheme and host in lower case, the
	 * scheme's default port (80 for http, 443 for https) left out, "." and ".." segments of the path
	 * resolved, and, when trimTrailingSlash, trailing slashes removed. A text without scheme (such
	 * as a bare host name) is trimmed and put in lower case.
	 *
	 * @throws URISyntaxException when the text is no URI
	 */
	public static String normalize(String url, boolean trimTrailingSlash) throws URISyntaxException {
		if (url == null) {
			return null;
		}
		URI uri = new URI(url.trim());
		if (uri.getScheme() == null || uri.getHost() == null) {
			String text = url.trim().toLowerCase(java.util.Locale.ENGLISH);
			return trimTrailingSlash ? trimTrailingSlash(text) : text;
		}
		String scheme = uri.getScheme().toLowerCase(java.util.Locale.ENGLISH);
		int port = uri.getPort();
		if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) { //$NON-NLS-1$ //$NON-NLS-2$
			port = -1;
		}
		String path = uri.getRawPath();
		if (path != null && path.length() > 0) {
			path = URI.create(path).normalize().getRawPath();
		}
		String normalized = fromComponents(scheme, uri.getHost().toLowerCase(java.util.Locale.ENGLISH), port, path, uri.getRawQuery(),
				uri.getRawFragment()).toString();
		return trimTrailingSlash ? trimTrailingSlash(normalized) : normalized;
	}
}
