/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): failure of a JPI (the original,
 * permanent form of a URL) to URL mapping operation.
 */
package com.ibm.team.jfs.app.util.jpimapping;

public class JPIMappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public JPIMappingException(String message) {
		super(message);
	}

	public JPIMappingException(Throwable cause) {
		super(cause);
	}

	public JPIMappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
