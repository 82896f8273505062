/*
 * Checked exception for a security failure, with the usual no-argument, message,
 * message-with-cause and cause constructors.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import java.io.Serializable;

public class ReqProSecurityException extends Exception implements Serializable  {
	
	private static final long serialVersionUID = 1L;

	public ReqProSecurityException() {
		super();
	}

	public ReqProSecurityException(String msg) {
		super(msg);
	}

	public ReqProSecurityException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ReqProSecurityException(Throwable cause) {
		super(cause);
	}

	/**
	 * An Exception argument resolves here rather than to the Throwable overload; both pass the
	 * cause on.
	 */
	public ReqProSecurityException(Exception e) {
		super(e);
	}
}
