/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): decides which cookies of an
 * incoming request may be passed on to another server (an OSGi service of the host).
 */
package com.ibm.team.jfs.app.util.oauth;

public interface ICookieFilter {

	/**
	 * The part of a Cookie header that may be sent to the URI, or null when nothing may.
	 */
	String filter(String targetUri, String cookieHeader);

	/** Forgets what was worked out for earlier targets (e.g. after the friends changed). */
	void resetCache();
}
