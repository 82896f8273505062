package com.ibm.trl.acf.api;

/**
 * Validation found active content in the content.
 */
public class ActiveContentDetectedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only state; no cause is kept.
	 */
	public ActiveContentDetectedException(String message) {
		super(message);
	}
}
