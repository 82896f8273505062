package com.ibm.rdm.fronting.server.services.trs.internal;

/**
 * Checked exception that carries only a message and adds no fields of its own.
 */
public class PostCancelledException extends Exception {
	private static final long serialVersionUID = -8339507179433976467L;

	public PostCancelledException(String message) {
		super(message);
	}
}
