/*
 * Stand-in for com.tivoli.twg.libs.ServiceNodeException of the systems-management server's libraries, which can't be had.
 * Thrown by the service node stand-in.
 */
package com.tivoli.twg.libs;

public class ServiceNodeException extends Exception {
	public ServiceNodeException() {
		super();
	}

	public ServiceNodeException(String message) {
		super(message);
	}
}
