/*
 * Stand-in for com.tivoli.twg.engine.TWGExtensionTermException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class TWGExtensionTermException extends Exception {
	public TWGExtensionTermException() {
		super();
	}

	public TWGExtensionTermException(String message) {
		super(message);
	}
}
