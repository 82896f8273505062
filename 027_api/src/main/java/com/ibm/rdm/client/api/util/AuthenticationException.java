package com.ibm.rdm.client.api.util;

import java.io.IOException;

/**
 * Thrown when a repository does not accept the user's credentials or the login exchange fails.
 * It is an IOException so that it travels through the REST calls' throws clauses.
 */
public class AuthenticationException extends IOException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
