/*
 * A checked exception for the sync REST calls. Each constructor passes its message and cause
 * straight to Exception.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.io.Serializable;

public class RqRESTException extends Exception implements Serializable{

	private static final long serialVersionUID = 1L;

	public RqRESTException() {
		super();
	}

	public RqRESTException(String message) {
		super(message);
	}

	public RqRESTException(String message, Throwable cause) {
		super(message, cause);
	}

	public RqRESTException(Throwable cause) {
		super(cause);
	}

	public RqRESTException(Exception e) {
		super(e);
	}

}
