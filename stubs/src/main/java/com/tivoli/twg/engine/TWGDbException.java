/*
 * Stand-in for com.tivoli.twg.engine.TWGDbException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class TWGDbException extends Exception {
	public TWGDbException() {
		super();
	}

	public TWGDbException(String message) {
		super(message);
	}
}
