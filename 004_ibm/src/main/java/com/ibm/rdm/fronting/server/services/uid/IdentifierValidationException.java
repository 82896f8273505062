/*
 * Checked exception that carries only a message and adds no fields or behaviour.
 */
package com.ibm.rdm.fronting.server.services.uid;

public class IdentifierValidationException extends Exception {

	public IdentifierValidationException (String message) {
		super(message);
	}
}
