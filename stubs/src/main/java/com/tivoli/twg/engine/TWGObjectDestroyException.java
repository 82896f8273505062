/*
 * Stand-in for com.tivoli.twg.engine.TWGObjectDestroyException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class TWGObjectDestroyException extends Exception {
	public TWGObjectDestroyException() {
		super();
	}

	public TWGObjectDestroyException(String message) {
		super(message);
	}
}
