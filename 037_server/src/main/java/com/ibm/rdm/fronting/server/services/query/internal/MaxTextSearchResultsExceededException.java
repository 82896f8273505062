/*
 * Declares an unchecked exception that adds no fields or constructors beyond RuntimeException's
 * default one.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

public class MaxTextSearchResultsExceededException extends RuntimeException {

	private static final long serialVersionUID = -8611473737942058267L;
	
}
