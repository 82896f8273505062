package com.ibm.oslc.query.parser.managers;

/**
 * Thrown by an IOslcQueryManager callback that cannot accept a recognised query part. The parser
 * that made the call reports it as its ParseException.
 */
public class OslcQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This message appears in the ParseException text after "refused: ".
	 */
	public OslcQueryException(String message) {
		super(message);
	}
}
