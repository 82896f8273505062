/*
 * Stand-in for com.tivoli.twg.libs.ServiceNodeClosedException of the systems-management server's libraries, which can't be had.
 * Thrown by the service node stand-in.
 */
package com.tivoli.twg.libs;

public class ServiceNodeClosedException extends ServiceNodeException {
	public ServiceNodeClosedException() {
		super();
	}

	public ServiceNodeClosedException(String message) {
		super(message);
	}
}
