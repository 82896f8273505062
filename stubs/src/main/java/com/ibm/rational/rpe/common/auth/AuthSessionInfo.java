/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): the authenticated session the engine reuses when it reads from the host's server
 * (the cookies of the signed-in user).
 */
package com.ibm.rational.rpe.common.auth;

public class AuthSessionInfo {

	private static String cookies;

	private AuthSessionInfo() {
	}

	/**
	 * @param sessionCookies the session's cookies, "name=value" pairs separated by ";"
	 */
	public static synchronized void setCookies(String sessionCookies) {
		cookies = sessionCookies;
	}
}
