package com.ibm.rdm.repository.client;

/**
 * A new resource could not be created in the repository; the message says why and is meant for
 * the user.
 */
public class ResourceCreationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through callers that declare no exceptions. Its message reaches the
	 * user.
	 */
	public ResourceCreationException(String message) {
		super(message);
	}

	public ResourceCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
