/*
 * Holds one page of query results: the query URL, a title, links to the first, previous, next and
 * last pages, and the list of Result rows. It is a plain holder filled by setters. Every field is
 * null until set, including the result list.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

import java.util.Arrays;
import java.util.List;

public class QueryResults {

	private String queryUrl;
	private String firstPageUrl;
	private String previousPageUrl;
	private String nextPageUrl;
	private String lastPageUrl;
	private String title;	
	/**
	 * Not initialised, so getResults returns null until setResults is called.
	 */
	private List<Result> results;

	public String getQueryUrl() {
		return queryUrl;
	}
	
	public List<Result> getResults() {
        return results;
    }
	
	public void setQueryUrl(String queryUrl) {
		this.queryUrl = queryUrl;
	}
	
	public void setResults(List<Result> results) {
		this.results = results;
	}

	public void setFirstPageUrl(String firstPageUrl) {
		this.firstPageUrl = firstPageUrl;
	}

	public String getFirstPageUrl() {
		return firstPageUrl;
	}

	/**
	 * Returns the URL of the previous page of query results.
	 */
    public String getPreviousPageUrl() {
        return previousPageUrl;
    }

	public void setPreviousPageUrl(String previousPageUrl) {
		this.previousPageUrl = previousPageUrl;
	}

	public void setNextPageUrl(String nextPageUrl) {
		this.nextPageUrl = nextPageUrl;
	}

	public String getNextPageUrl() {
		return nextPageUrl;
	}

	public void setLastPageUrl(String lastPageUrl) {
		this.lastPageUrl = lastPageUrl;
	}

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
		// A null result list prints as "null"; otherwise each Result is rendered through
		// Arrays.toString.
		return "QueryResults [title=" + title + ", firstPageUrl=" + firstPageUrl
				+ ", lastPageUrl=" + lastPageUrl + ", nextPageUrl=" + nextPageUrl + ", previousPageUrl=" + previousPageUrl
				+ ", queryUrl=" + queryUrl + ", results=" + (results == null ? "null" : Arrays.toString(results.toArray()))
				+ "]";
	}

	
}
