/*
 * Narrows a SPARQL row query to the resources found by a text search. The search string and result
 * limit come from the base class. On the first transformSparql call the search runs and its result
 * list is cached in results. Each call then splices a FILTER into the query that matches ?R1
 * against those URLs. Without a text search query, the SPARQL passes through unchanged.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.textsearch;

import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.NoResultsException;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.ViewExecutionException;
import com.ibm.rdm.fronting.server.services.query.internal.TextSearchResultsSaxHandler;

import java.util.List;

public class NonPersistedTextSearchQueryTransformer
		extends TextSearchQueryTransformer<List<TextSearchResultsSaxHandler.SearchResult>> {

	private List<TextSearchResultsSaxHandler.SearchResult> results;

	public NonPersistedTextSearchQueryTransformer(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService, View view) {
		super(context, domainService, view);
	}

	@Override
	public String transformSparql(String rowSparql) throws ViewExecutionException {
		if (textSearchQuery != null) {
			// run the text search only once and reuse its results
			if (results == null) {
				textSearch = new NonPersistedTextSearch(context, domainService);
				textSearch.setMaxResults(maxTextSearchResults);
				results = textSearch.search(textSearchQuery);
				// The partial-results flag must be copied while this search instance is current,
				// since it reports on the run just made.
				partialResults = textSearch.isPartialResults();
				// An empty result means no row can match, so NoResultsException is thrown instead
				// of building a filter.
				if (results.size() == 0) {
					throw new NoResultsException();
				}
			}
			rowSparql = addTextSearchConstraint(rowSparql, results);
		}
		return rowSparql;
	}

	private String addTextSearchConstraint(String rowSparql, List<TextSearchResultsSaxHandler.SearchResult> results) {
		// add a filter that restricts the results of the query to be one of the
		// results
		// returned by the textSearch
		StringBuilder sb = new StringBuilder();
		// With two results the filter reads FILTER (?R1 = <u1> || ?R1 = <u2>) .
		sb.append("  FILTER (");
		int i = 0;
		for (TextSearchResultsSaxHandler.SearchResult result : results) {
			if (i++ > 0) {
				sb.append(" || ");
			}
			sb.append("?R1").append(" = <").append(result.url).append(">");
		}
		sb.append(") .");
		String filter = sb.toString();

		// The filter goes on a new line right after the first line following "WHERE {" that
		// mentions ?R1, which places it inside the WHERE block.
		int whereIdx = rowSparql.indexOf("WHERE {");
		int idx = rowSparql.indexOf("?R1", whereIdx);
		int nextNl = rowSparql.indexOf("\n", idx);
		return rowSparql.substring(0, nextNl) + " \n" + filter + rowSparql.substring(nextNl);
	}

}
