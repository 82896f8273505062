/*
 * Checked exception for discovery failures that wraps the underlying cause, such as an ETL error.
 */
package com.ibm.rational.rpe.xdc;

public class XDCException extends Exception {
	private static final long serialVersionUID = -1996910598138280743L;

	public XDCException() {
		super();
	}

	public XDCException(Throwable cause) {
		super(cause);
	}
	
	
}
