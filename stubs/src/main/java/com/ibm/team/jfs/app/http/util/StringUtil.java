/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): string helpers.
 */
package com.ibm.team.jfs.app.http.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Splits at the first separator: "a=b=c" gives {"a", "b=c"}; a text without the separator
	 * gives {text, ""}.
	 */
	public static String[] splitPair(String text, char separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return new String[] { text, "" }; //$NON-NLS-1$
		}
		return new String[] { text.substring(0, index), text.substring(index + 1) };
	}
}
