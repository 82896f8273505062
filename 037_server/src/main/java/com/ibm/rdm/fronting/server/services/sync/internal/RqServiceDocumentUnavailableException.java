package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * Exception class thrown when a RqServiceDocument object cannot be instantiated for the purposes of the Sync API
 */
public class RqServiceDocumentUnavailableException extends Exception {

	/**
	 * Thrown when a service document cannot be built for the sync API; the constructors are
	 * package-private, so only this package creates it.
	 */
	private static final long serialVersionUID = -271492988095995886L;

	/**
	 * Constructor with exception message
	 * 
	 * @param msg
	 */
	RqServiceDocumentUnavailableException(String msg) {
		super(msg);
	}

	/**
	 * Constructor with exception
	 * 
	 * @param e
	 */
	RqServiceDocumentUnavailableException(Exception e) {
		super(e);
	}

}
