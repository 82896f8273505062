/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): URI string helpers.
 */
package com.ibm.team.jfs.app.http.util;

import java.io.ByteArrayOutputStream;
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
}
