/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): URI text handling.
 */
package com.ibm.rational.rpe.common.utils;

import java.nio.charset.StandardCharsets;

public class URIUtils {

	private static final String ALLOWED = "-._~:/?#[]@!$&'()*+,;=%"; //$NON-NLS-1$

	private URIUtils() {
	}

	/**
	 * Percent-encodes (UTF-8) every character a URI may not hold, keeping letters, digits, the
	 * URI delimiters and existing escapes: "file:/a b/c" gives "file:/a%20b/c".
	 */
	public static String encodeURI(String uri) {
		StringBuilder sb = new StringBuilder(uri.length());
		for (byte b : uri.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 0x80 && ALLOWED.indexOf(c) >= 0)) {
				sb.append((char) c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return sb.toString();
	}
}
