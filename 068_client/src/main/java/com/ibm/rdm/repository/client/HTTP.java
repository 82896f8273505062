/*
 * Groups string constants for the HTTP and HTTPS schemes, their default ports and request and
 * response header names, plus an enum of the request methods this client names. Everything is
 * static and final, so nothing is ever instantiated or initialized at runtime.
 */
package com.ibm.rdm.repository.client;

/**
 * HTTP protocol, port and header constants.
 */
public final class HTTP {
	public static final String HTTP_PROTOCOL = "http"; //$NON-NLS-1$
	public static final String HTTPS_PROTOCOL = "https"; //$NON-NLS-1$
	/**
	 * Ports are held as Strings, not ints; by name HTTP_PORT pairs with HTTP_PROTOCOL and
	 * HTTPS_PORT with HTTPS_PROTOCOL.
	 */
	public static final String HTTP_PORT = "9080"; //$NON-NLS-1$
	public static final String HTTPS_PORT = "9443"; //$NON-NLS-1$
	

	
	/**
	 * Although Headers is a non-static inner class, its members are compile-time constants, so
	 * they are read as HTTP.Headers.NAME with no instance of either class.
	 */
	public final class Headers {
		public static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
		public static final String E_TAG = "ETag"; //$NON-NLS-1$
		public static final String X_MEDIA_E_TAG = "X-Media-ETag"; //$NON-NLS-1$

		public static final String USER_ID = "X-com-ibm-team-userid"; //$NON-NLS-1$

		public static final String OWNING_TEAM = "X-Owning-Team"; //$NON-NLS-1$

		public static final String CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$

		public static final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$

		public static final String LAST_MODIFIED = "Last-Modified"; //$NON-NLS-1$

		public static final String IF_NONE_MATCH = "If-None-Match"; //$NON-NLS-1$
		
		public static final String IF_UNMODIFIED_SINCE = "If-Unmodified-Since"; //$NON-NLS-1$ 
		
		public static final String IF_MATCH = "If-Match"; //$NON-NLS-1$ 

		public static final String ACCEPT = "Accept"; //$NON-NLS-1$
		
		/**
		 * Unlike the other names this one is lower-case; header names are case-insensitive in
		 * HTTP, so this only matters to code comparing strings exactly.
		 */
		public static final String SLUG = "slug";
		
		public static final String DELEGATE_HEADER = "X-com-ibm-team-server-delegate";
	}
	
	public enum Method {
		GET, PUT, POST, DELETE, HEAD;
	}
}
