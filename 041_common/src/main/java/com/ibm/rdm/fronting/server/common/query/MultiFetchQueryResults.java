/*
 * Holds one page of query results: the query URL, the URL of the next page, and the describe
 * results, with a lookup of those results keyed by their about URL.
 */
package com.ibm.rdm.fronting.server.common.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiFetchQueryResults {

	private String queryUrl;
	private String nextPageUrl;
	private List<DescribeResult> describeResults = new ArrayList<DescribeResult>();
	private Map<String, DescribeResult> resultMap;	

	/**
	 * The map is created once and then refilled from the current list on every call. Entries for
	 * results no longer in the list stay in it, and for duplicate about URLs the later result
	 * wins.
	 */
	public Map<String, DescribeResult> getDescribeResultMap() {
		if (resultMap == null) {
			resultMap = new HashMap<String, DescribeResult>(describeResults.size());
		}
		for (DescribeResult result : describeResults) {
			resultMap.put(result.getAboutResourceURL(), result);
		}
		return resultMap;
	}

	public String getQueryUrl() {
		return queryUrl;
	}
	
	public List<DescribeResult> getResults() {
        return describeResults;
    }
	
	public void setQueryUrl(String queryUrl) {
		this.queryUrl = queryUrl;
	}
	
	public void setResults(List<DescribeResult> describeResults) {
		this.describeResults = describeResults;
	}

	public void setNextPageUrl(String nextPageUrl) {
		this.nextPageUrl = nextPageUrl;
	}

	public String getNextPageUrl() {
		return nextPageUrl;
	}
}
