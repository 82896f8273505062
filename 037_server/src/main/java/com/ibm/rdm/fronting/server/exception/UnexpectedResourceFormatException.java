/*
 * Signals a resource in an unexpected format, reported with status 500.
 */
package com.ibm.rdm.fronting.server.exception;

public class UnexpectedResourceFormatException extends RRSException {

	public UnexpectedResourceFormatException(String message) {
		super(message);
	}

}
