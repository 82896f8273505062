package com.ibm.rdm.fronting.server.common.query;

import java.util.Arrays;
import java.util.List;

/**
 * Represents the result of a query
 * 
 * 
 */
public class QueryResults {

	private String queryUrl;
	private String firstPageUrl;
	private String previousPageUrl;
	private String nextPageUrl;
	private String lastPageUrl;
	private String title;
	/**
	 * -1 means the total is unknown until it is set.
	 */
	private int totalResults = -1;
	
	private boolean isPartialResult = false;
	private String reason;
	
	private String lastIndexedResourceTimeStamp;
	
	/**
	 * Null until set; toString prints "null" in that case.
	 */
	private List<Result> results;

	/**
	 * Get the queryURL of this QueryResults
	 */
	public String getQueryUrl() {
		return queryUrl;
	}

	/**
	 * Get the results of this queryResults
	 */
	public List<Result> getResults() {
		return results;
	}

	/**
	 * Set the queryURL of this QueryResults
	 */
	public void setQueryUrl(String queryUrl) {
		this.queryUrl = queryUrl;
	}

	/**
	 * Set the results of this queryResults
	 */
	public void setResults(List<Result> results) {
		this.results = results;
	}


	/**
	 * Sets the url for the first page of results
	 */
	public void setFirstPageUrl(String nextPageUrl) {
		// The parameter name aside, this sets the first page URL.
		this.firstPageUrl = nextPageUrl;
	}

	/**
	 * @return the url for the first page of results
	 */
	public String getFirstPageUrl() {
		return firstPageUrl;
	}
	
	/**
	 * @return the url for the previous page of results
	 */
	public String getPreviousPageUrl() {
		return previousPageUrl;
	}

	/**
	 * Sets the url for the previous page of results
	 */
	public void setPreviousPageUrl(String previousPageUrl) {
		this.previousPageUrl = previousPageUrl;
	}
	
	/**
	 * Sets the url for the next page of results
	 */
	public void setNextPageUrl(String nextPageUrl) {
		this.nextPageUrl = nextPageUrl;
	}

	/**
	 * @return the url for the next page of results
	 */
	public String getNextPageUrl() {
		return nextPageUrl;
	}

	/**
	 * Sets the url for the last page of results
	 */
	public void setLastPageUrl(String lastPageUrl) {
		this.lastPageUrl = lastPageUrl;
	}

	/**
	 * @return the url for the last page of results
	 */
	public String getLastPageUrl() {
		return lastPageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public String toString() {
		// Title, paging links, query URL and results are printed; total, partial flag, reason and
		// timestamp are left out.
		StringBuilder sb = new StringBuilder();
		sb.append("QueryResults [");
		sb.append("title="); sb.append(title); sb.append(", ");
		sb.append("firstPageUrl="); sb.append(firstPageUrl); sb.append(", ");
		sb.append("lastPageUrl="); sb.append(lastPageUrl); sb.append(", ");
		sb.append("nextPageUrl="); sb.append(nextPageUrl); sb.append(", ");
		sb.append("previousPageUrl="); sb.append(previousPageUrl); sb.append(", ");
		sb.append("queryUrl="); sb.append(queryUrl); sb.append(", ");
		sb.append("results="); sb.append(results == null ? "null" : Arrays.toString(results.toArray()));
		sb.append("]");
		
		return sb.toString();
	}

	public int getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	public boolean getPartialResult() {
		return isPartialResult;
	}

	public void setPartialResult(boolean isPartialResult) {
		this.isPartialResult = isPartialResult;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLastIndexedResourceTimeStamp() {
		return lastIndexedResourceTimeStamp;
	}

	public void setLastIndexedResourceTimeStamp(String lastIndexedResourceTimeStamp) {
		this.lastIndexedResourceTimeStamp = lastIndexedResourceTimeStamp;
	}

}
