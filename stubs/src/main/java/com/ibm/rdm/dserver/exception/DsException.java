/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 */
package com.ibm.rdm.dserver.exception;

/** An error of the D-Server. */
public class DsException extends Exception {

	public DsException(String message) {
		super(message);
	}

	public DsException(String message, Throwable cause) {
		super(message, cause);
	}
}
