/*
 * Checked exception holding a message, a cause, or both; each constructor hands its arguments
 * unchanged to the matching Exception constructor.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.io.Serializable;

public class RqSecurityException extends Exception implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public RqSecurityException()
	{
		super();
	}
	
	public RqSecurityException(String message) {
		super(message);
	}
	
	public RqSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public RqSecurityException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Java picks this overload over the Throwable one for any Exception argument; both reach the
	 * same superclass constructor.
	 */
	public RqSecurityException(Exception e) {
		super(e);
	}
	
}
