package com.ibm.rdm.web.htmlgen.exceptions;

/**
 * A resource could not be converted to its image and HTML page; the cause tells why.
 */
public class ConversionException extends Exception {

	/**
	 * Fixed serialization version of this exception.
	 */
	private static final long serialVersionUID = 1L;

	public ConversionException(Throwable cause) {
		super(cause);
	}

	public ConversionException(String message) {
		super(message);
	}
}
