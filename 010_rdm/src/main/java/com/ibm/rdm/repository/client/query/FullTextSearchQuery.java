/*
 * Sends a text search to the repository's search service. When a fetch query is given, each hit is
 * replaced by the entry that query reads for the same URL, and the hit order is kept.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A text search over the repository's search service. The hits are read again with the given
 * query, so they carry its entry class and properties.
 */
public class FullTextSearchQuery extends Query {

	private final String searchString;
	private final Query fetchQuery;

	public FullTextSearchQuery(String searchString, String mimeType, Project project, boolean searchContent, Query fetchQuery) {
		this.searchString = com.ibm.rdm.repository.client.query.model.FullTextSearchQuery.buildTextSearchString(searchString, mimeType, true, searchContent);
		this.fetchQuery = fetchQuery;
		// Adopting the fetch query's entry class makes the first parse create entries of that
		// class too.
		if (fetchQuery != null) {
			setEntryClass(fetchQuery.getEntryClass());
		}
		XStringParameter text = new XStringParameter("query"); //$NON-NLS-1$
		// A null search string still gives a condition, with empty text.
		text.is(this.searchString == null ? "" : this.searchString); //$NON-NLS-1$
		addCondition(text);
		if (project != null) {
			addCondition(XStringParameter.newResourceOwningTeamParameter(project));
		}
	}

	public String getSearchString() {
		return searchString;
	}

	public void setRepository(Repository repo) {
		if (repo != null)
			setQueryBaseUrl(repo.getResourceSearchUrl());
	}

	void parseResults(ResultSet results, InputStream response) {
		super.parseResults(results, response);
		if (fetchQuery == null || results.getEntries().isEmpty()) {
			return;
		}
		List<URL> urls = new ArrayList<URL>();
		for (Entry entry : results.getEntries()) {
			if (entry.getUrl() != null) {
				urls.add(entry.getUrl());
			}
		}
		// A second round trip, with one query per repository and no progress reporting.
		FetchProperties.FetchPropertiesMap fetched = FetchProperties.fetch(urls.toArray(new URL[urls.size()]), null, fetchQuery);
		// The list is rebuilt in hit order; hits without a URL, or not returned by the fetch, are
		// dropped.
		results.getEntries().clear();
		for (URL url : urls) {
			Entry entry = fetched.get(url);
			if (entry != null) {
				results.getEntries().add(entry);
			}
		}
	}
}
