package com.ibm.rdm.fronting.server.common.views;

/**
 * Names of the params that can be held by a View/ViewState.
 */
public class ViewParams {
	/**
	 * Specifies a page number of result.
	 */
	public final static String PAGE = "page";

	/**
	 * Specifies the page size.
	 */
	public final static String SIZE = "size";

	/**
	 * Limits the number of text search results.
	 */
	public final static String MAX_TEXT_SEARCH_RESULTS = "maxTextSearchResults";

	/**
	 * Boolean property specifying if the full object will be returned by the
	 * view. Defaults to true.
	 */
	public final static String FULL_OBJECT = "fullObject";

	/**
	 * Specifies the default traversal direction when drilling down through
	 * links.
	 */
	public final static String DEFAULT_LINK_DIR = "defaultLinkDir";

	/**
	 * Specifies the multi-value attributes to fetch.
	 */
	public final static String MULTI_VALUE_TO_FETCH = "multiValueToFetch";

	/**
	 * Boolean flag to turn off the fetch of multi-value attributes.
	 */
	public final static String MULTI_VALUE_FETCH_ENABLED = "multiValueFetchEnabled";

	/**
	 * Boolean flag to turn on the summary. Defaults to false.
	 */
	public final static String SUMMARY = "summary";
	
	/**
	 * Boolean flag controlling whether the count is calculated for the view.
	 * Defaults to true.
	 */
	public final static String COUNT = "count";
}
