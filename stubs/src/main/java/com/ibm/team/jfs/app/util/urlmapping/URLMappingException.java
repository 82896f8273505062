/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): failure to read the URL mapping
 * events of a server rename.
 */
package com.ibm.team.jfs.app.util.urlmapping;

public class URLMappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public URLMappingException(String message) {
		super(message);
	}

	public URLMappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
