package com.ibm.rdm.fronting.server.integration.reqpro;

import java.io.Serializable;

/* This class creates a new type of exception which is a RESTException type.
 */
public class ReqProRESTException extends Exception implements Serializable  {
	
	private static final long serialVersionUID = 1L;

	public ReqProRESTException() {
		super();
	}

	public ReqProRESTException(String msg) {
		super(msg);
	}

	public ReqProRESTException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ReqProRESTException(Throwable cause) {
		super(cause);
	}

	public ReqProRESTException(Exception e) {
		super(e);
	}
}
