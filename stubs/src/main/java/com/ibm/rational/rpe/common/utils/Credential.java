/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): the credentials the engine uses to read templates and data sources: a user name, a
 * password and the cookies of an authenticated session.
 */
package com.ibm.rational.rpe.common.utils;

public class Credential {

	private final String user;
	private final String password;
	private final String cookies;

	public Credential(String user, String password, String cookies) {
		this.user = user;
		this.password = password;
		this.cookies = cookies;
	}

	public String getCookies() {
		return cookies;
	}
}
