/*
 * Link names used to pick the first, previous, next, last and current page of results.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

public class QueryResultConstants {

	public static final String FIRST_PAGE = "first";
	public static final String PREVIOUS_PAGE = "previous";
	public static final String NEXT_PAGE = "next";
	public static final String LAST_PAGE = "last";
	public static final String SELF_PAGE = "self";
}
