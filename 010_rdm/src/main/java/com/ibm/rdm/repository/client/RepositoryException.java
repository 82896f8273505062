package com.ibm.rdm.repository.client;

import java.io.IOException;

/**
 * A repository could not be reached or refused a request.
 */
public class RepositoryException extends IOException {

	/**
	 * Extends IOException so that code already handling I/O failures also catches repository
	 * failures.
	 */
	private static final long serialVersionUID = 1L;

	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
