/*
 * Stand-in for com.tivoli.twg.engine.TWGPersistentObjectSaveException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class TWGPersistentObjectSaveException extends Exception {
	public TWGPersistentObjectSaveException() {
		super();
	}

	public TWGPersistentObjectSaveException(String message) {
		super(message);
	}
}
