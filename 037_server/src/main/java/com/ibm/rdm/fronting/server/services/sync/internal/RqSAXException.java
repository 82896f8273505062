package com.ibm.rdm.fronting.server.services.sync.internal;

import org.xml.sax.SAXException;

/**
 * Helper class for SAX Exceptions.
 */
public class RqSAXException extends SAXException {
	
	/**
	 * Kept separately from the SAXException message so getMessage can return a value that differs
	 * from the one passed to super.
	 */
	private final String message;
	
	private static final long serialVersionUID = 2320529769881385415L;
	
	/**
	 * Default construction, stores an empty message.
	 */
	public RqSAXException() {
		super();
		message = "";
	}
	
	/**
	 * Construction wrapping another exception, stores an empty message.
	 */
	public RqSAXException(Exception e) {
		super(e);
		message = "";
	}
	
	/**
	 * Construction with message property to store
	 * @param message Message associated with the SAXException being thrown
	 */
	public RqSAXException(String message) {
		super(message);
		this.message = message;
	}
	
	/**
	 * Constructor for Rq specific exceptions; the message is passed to the SAXException while an empty message is stored
	 * @param message The Rq Specific message content
	 * @param e The wrapped exception deriving from another API, which is generated
	 */
	public RqSAXException(String message, Exception e) {
		// The message goes only to SAXException; getMessage still returns empty here, so read the
		// text through toString or the superclass.
		super(message, e);
		this.message = "";
	}

	/**
	 * Get the exception encapsulated by SAXException
	 * @return The exception abstracted by the encapsulating SAXException
	 */
	public Exception getException() {
		return super.getException();
	}
	
	/**
	 * Get the message for the 'actual' exception, rather than the generic encapsulated exception
	 * @return The message associated with this specific exception
	 */
	@Override
	public String getMessage() {
		// Returns the stored field, never the SAXException message, so only the String constructor
		// yields a non-empty result.
		return message;
	}
	
	public String toString() {
		return super.toString();
	}
	
}
