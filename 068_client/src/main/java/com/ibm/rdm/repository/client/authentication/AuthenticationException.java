/*
 * Checked IOException subtype that carries only a message, with no cause.
 */
package com.ibm.rdm.repository.client.authentication;

import java.io.IOException;

public class AuthenticationException extends IOException {

	public AuthenticationException(String message) {
		super(message);
	}

}
