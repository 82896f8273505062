package com.ibm.trl.acf.api;

/**
 * A processor could not process the content.
 */
public class ActiveContentProcessorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActiveContentProcessorException(String message) {
		super(message);
	}

	/**
	 * The detail message is taken from the cause's toString.
	 */
	public ActiveContentProcessorException(Throwable cause) {
		super(cause);
	}
}
