/*
 * String names for the paging links of a query result: first, previous, next, last and the current
 * page.
 */
package com.ibm.rdm.fronting.server.common.query;

/**
 * Query result pseudo constants.
 * 
 *
 */
public class QueryResultConstants {

	public static final String FIRST_PAGE = "first";
	public static final String PREVIOUS_PAGE = "previous";
	public static final String NEXT_PAGE = "next";
	public static final String LAST_PAGE = "last";
	public static final String SELF_PAGE = "self";
	
}
