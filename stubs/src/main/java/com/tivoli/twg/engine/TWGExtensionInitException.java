/*
 * Stand-in for com.tivoli.twg.engine.TWGExtensionInitException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class TWGExtensionInitException extends Exception {
	public TWGExtensionInitException() {
		super();
	}

	public TWGExtensionInitException(String message) {
		super(message);
	}
}
