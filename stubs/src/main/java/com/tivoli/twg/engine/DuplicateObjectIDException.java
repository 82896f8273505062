/*
 * Stand-in for com.tivoli.twg.engine.DuplicateObjectIDException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class DuplicateObjectIDException extends Exception {
	public DuplicateObjectIDException() {
		super();
	}

	public DuplicateObjectIDException(String message) {
		super(message);
	}
}
