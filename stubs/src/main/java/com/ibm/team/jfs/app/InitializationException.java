/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): raised when an application
 * can't be started.
 */
package com.ibm.team.jfs.app;

public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
