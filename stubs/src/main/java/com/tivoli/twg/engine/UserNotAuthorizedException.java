/*
 * Stand-in for com.tivoli.twg.engine.UserNotAuthorizedException of the systems-management server, which can't be had.
 * Thrown by the server's interfaces.
 */
package com.tivoli.twg.engine;

public class UserNotAuthorizedException extends Exception {
	public UserNotAuthorizedException() {
		super();
	}

	public UserNotAuthorizedException(String message) {
		super(message);
	}
}
