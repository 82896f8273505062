/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): HTTP constants shared by
 * the host and its services.
 */
package com.ibm.team.jfs.app.http.util;

public final class HttpConstants {

	private HttpConstants() {
	}

	/** The HTTP methods the host dispatches to a service's handlers. */
	public enum HttpMethod {
		OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE;

		/** The method of that name (method names are case-sensitive), or null if it is none of these. */
		public static HttpMethod fromString(String method) {
			if (method == null) {
				return null;
			}
			for (HttpMethod m : values()) {
				if (m.name().equals(method)) {
					return m;
				}
			}
			return null;
		}
	}
}
