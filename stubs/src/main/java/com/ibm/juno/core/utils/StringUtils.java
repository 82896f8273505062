/*
 * Stand-in for com.ibm.juno.core.utils.StringUtils of a REST/serialization framework
 * which can't be had: small string helpers.
 */
package com.ibm.juno.core.utils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;

public final class StringUtils {

	private StringUtils() {
	}

	/** True for null or the empty string. */
	public static boolean isEmpty(Object s) {
		return s == null || s.toString().isEmpty();
	}

	/** True when the text is a (possibly signed, possibly decimal) number. */
	public static boolean isNumeric(String s) {
		if (s == null || s.isEmpty())
			return false;
		try {
			new java.math.BigDecimal(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String join(Collection<?> tokens, String separator) {
		if (tokens == null)
			return null;
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object t : tokens) {
			if (!first)
				sb.append(separator);
			sb.append(t);
			first = false;
		}
		return sb.toString();
	}

	public static String join(Object[] tokens, String separator) {
		return tokens == null ? null : join(Arrays.asList(tokens), separator);
	}

	/**
	 * Fills the arguments into the pattern: MessageFormat for {0}-style patterns, String.format for
	 * %s-style ones; the pattern is left as it is when there are no arguments.
	 */
	public static String format(String pattern, Object... args) {
		if (pattern == null || args == null || args.length == 0)
			return pattern;
		if (pattern.indexOf('{') >= 0)
			return MessageFormat.format(pattern, args);
		if (pattern.indexOf('%') >= 0)
			return String.format(pattern, args);
		return pattern;
	}
}
