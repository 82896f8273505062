/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): the engine's checked error.
 */
package com.ibm.rational.rpe.common.utils;

public class RPEException extends Exception {

	private static final long serialVersionUID = 1L;

	public RPEException(String message) {
		super(message);
	}
}
