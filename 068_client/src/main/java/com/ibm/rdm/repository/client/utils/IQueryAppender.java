package com.ibm.rdm.repository.client.utils;

/**
 * Allows to modify a query string before it is used.
 */
public interface IQueryAppender {

	/**
	 * An appender that does not modify the query.
	 */
	public static IQueryAppender DEFAULT = new IQueryAppender() {
		public String appendToQuery(String query) {
			return query;
		}
	};

	/**
	 * Appends a snippet to the base query.
	 * 
	 * @param baseQuery
	 *            The actual query string
	 * 
	 * @return The new query string
	 */
	public String appendToQuery(String baseQuery);
}
