/*
 * Stand-in for com.tivoli.twg.libs.BadServiceNodeImplException of the systems-management server's libraries, which can't be had.
 * Thrown by the service node stand-in.
 */
package com.tivoli.twg.libs;

public class BadServiceNodeImplException extends ServiceNodeException {
	public BadServiceNodeImplException() {
		super();
	}

	public BadServiceNodeImplException(String message) {
		super(message);
	}
}
