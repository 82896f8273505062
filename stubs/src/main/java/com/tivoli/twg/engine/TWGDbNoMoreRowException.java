/*
 * Stand-in for com.tivoli.twg.engine.TWGDbNoMoreRowException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class TWGDbNoMoreRowException extends TWGDbException {
	public TWGDbNoMoreRowException() {
		super();
	}

	public TWGDbNoMoreRowException(String message) {
		super(message);
	}
}
