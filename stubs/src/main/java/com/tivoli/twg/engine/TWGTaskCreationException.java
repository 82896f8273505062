/*
 * Stand-in for com.tivoli.twg.engine.TWGTaskCreationException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class TWGTaskCreationException extends Exception {
	public TWGTaskCreationException() {
		super();
	}

	public TWGTaskCreationException(String message) {
		super(message);
	}
}
