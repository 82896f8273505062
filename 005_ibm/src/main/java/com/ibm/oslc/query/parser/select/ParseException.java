package com.ibm.oslc.query.parser.select;

/**
 * Thrown by every OSLC query clause parser (select, where, orderBy, searchTerms and prefix) when
 * its input does not follow the clause syntax, cannot be read, or is refused by the query manager.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Used for syntax and read errors, which carry no cause.
	 */
	public ParseException(String message) {
		super(message);
	}

	/**
	 * Used when the query manager refuses a part; the OslcQueryException is kept as the cause.
	 */
	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
