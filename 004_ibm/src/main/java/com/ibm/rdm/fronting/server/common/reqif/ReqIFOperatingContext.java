/*
 * Holds constant URIs for primary text and object headings, two retry status strings, and a check
 * that tells whether a URI names the primary text.
 */
package com.ibm.rdm.fronting.server.common.reqif;

import com.google.common.base.Strings;

public class ReqIFOperatingContext {
	public static String PrimaryTextUri_Jazz = "http://galbenia.net/ns/rm#primaryText";
	public static String PrimaryTextUri_Public = "http://www.ibm.com/xmlns/rdm/types/PrimaryText";
	public static final String DOORS9_Object_Heading = "http://galbenia.net/ns/rm/doors/attribute#objectHeading";
	public static final String STATUS_RETRY = "RETRYING";
	public static final String STATUS_RETRY_TIMEOUT = "RETRY_TIMEOUT";

	// The primary text is recognised under both the Jazz and the public URI.
	public static boolean isPrimaryTextUri(final String uri) {
		boolean isPrimaryText = false;
		// A null or empty URI gives false, and both comparisons are exact and case-sensitive.
		if (!Strings.isNullOrEmpty(uri) && (uri.equals(ReqIFOperatingContext.PrimaryTextUri_Jazz) || uri.equals(ReqIFOperatingContext.PrimaryTextUri_Public))) {
			isPrimaryText = true;
		}
		return isPrimaryText;
	}
}
