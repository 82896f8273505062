package com.ibm.rdm.fronting.server.services.query.internal;

/**
 * Makes a user's search word safe to put into a text-search expression: every character that
 * the text-search syntax reads as an operator (wildcards, quotes, grouping, boolean and fuzzy
 * operators, the escape character itself) is escaped with a backslash, so it is searched for
 * literally.
 */
public class TextSearchStringSanitiser {

	/**
	 * The backslash is in the set, so an existing backslash is doubled rather than escaping the
	 * next character. For example, a\b becomes a\\b.
	 */
	private static final String SPECIAL_CHARACTERS = "\\+-!():^[]\"{}~*?|&/"; //$NON-NLS-1$

	/**
	 * For example, a word such as a*b(c) becomes a\*b\(c\).
	 */
	public String sanitize(String term) {
		// Null is returned as null, and an empty term as an empty string.
		if (term == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(term.length());
		for (int i = 0; i < term.length(); i++) {
			char c = term.charAt(i);
			if (SPECIAL_CHARACTERS.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
