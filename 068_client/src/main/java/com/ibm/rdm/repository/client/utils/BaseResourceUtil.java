/*
 * Static helpers check whether a resource name is free of reserved characters and whether a URL
 * contains a revision query parameter. Both work by plain substring search.
 */
package com.ibm.rdm.repository.client.utils;

public class BaseResourceUtil {

	public static final String REVISION_STR = "?revision="; //$NON-NLS-1$
	/**
	 * Any name that contains even one of these substrings is rejected.
	 */
	public final static String[] INVALID_CHARS = new String[] { "\\", "/", ":", "*", "?", "\"", "<", ">", "|", "&" }; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$//$NON-NLS-9$//$NON-NLS-10$

	/**
	 * Example: "a/b" returns false and "plan" returns true; an empty name passes, and a null name
	 * throws NullPointerException at contains.
	 */
	public static boolean isValidResourceName(String string) {
		for (int i = 0; i < INVALID_CHARS.length; i++) {
			if (string.contains(INVALID_CHARS[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when "?revision=" appears anywhere in the URL; a null URL gives false.
	 */
	public static boolean isRevision(String url) {
		if (url != null) {
			if (url.indexOf(REVISION_STR) != -1) {
				return true;
			}
			return false;
		}
		return false;
	}
}
