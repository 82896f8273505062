package com.ibm.rdm.rql.parser;

/**
 * Thrown by {@link RqlParser} when the query text does not follow the RQL grammar, lexical errors
 * included. The message tells what was found, where (line and column, from 1) and what was
 * expected.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Callers get the position only through this message text.
	 */
	public ParseException(String message) {
		super(message);
	}
}
