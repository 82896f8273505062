/*
 * Builds the test server's secure base URI and its login credentials once, when the class loads,
 * from system properties with built-in defaults. For example, with no properties set, the host is
 * localhost and the port is 9443, followed by the /jazz path.
 */
package com.ibm.team.repository.service;

public class RestClientUtils {

	private static String serverURI = new StringBuilder() //
			.append("https://") //$NON-NLS-1$
			.append(System.getProperty("server.address", "localhost")) //$NON-NLS-1$ //$NON-NLS-2$
			.append(":") //$NON-NLS-1$
			.append(System.getProperty("server.port.secure", "9443")) //$NON-NLS-1$ //$NON-NLS-2$
			.append("/jazz") //$NON-NLS-1$
			.toString();

	/**
	 * Read only at class load; setting these properties later does not change what the getters
	 * return.
	 */
	private static String serverUserId = System.getProperty("server.user", "ADMIN"); //$NON-NLS-1$ //$NON-NLS-2$
	private static String serverPassword = System.getProperty("server.password", "ADMIN"); //$NON-NLS-1$ //$NON-NLS-2$

	public static String getServerURI() {
		return serverURI;
	}

	public static String getServerUserId() {
		return serverUserId;
	}

	public static String getServerPassword() {
		return serverPassword;
	}
}
