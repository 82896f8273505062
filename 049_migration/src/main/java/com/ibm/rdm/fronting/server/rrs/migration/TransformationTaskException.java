package com.ibm.rdm.fronting.server.rrs.migration;

/**
 * An exception signalling an error in a transformation task.
 *
 */
public class TransformationTaskException extends RuntimeException {

	/**
	 * Constructor always needs a message and a cause.
	 */
	private static final long serialVersionUID = 1L;
	
	public TransformationTaskException(String message, Throwable cause) {
		super(message, cause);
	}
}
