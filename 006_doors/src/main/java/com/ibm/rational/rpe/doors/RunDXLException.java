package com.ibm.rational.rpe.doors;

/**
 * Checked exception raised when a DXL script cannot be run or reports an error; the message is
 * the script's error text or a message from the resources bundle.
 */
public class RunDXLException extends Exception {
	/**
	 * Version 1 of the serialized form of this exception.
	 */
	private static final long serialVersionUID = 1L;

	public RunDXLException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString(), or null when the cause is null.
	 */
	public RunDXLException(Throwable cause) {
		super(cause);
	}

	public RunDXLException(String message, Throwable cause) {
		super(message, cause);
	}
}
