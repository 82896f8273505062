/*
 * Stand-in for com.tivoli.twg.engine.InvalidObjectIDException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class InvalidObjectIDException extends Exception {
	public InvalidObjectIDException() {
		super();
	}

	public InvalidObjectIDException(String message) {
		super(message);
	}
}
