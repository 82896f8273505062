/*
 * Runs a full-text search limited to the glossary service name and scoped to the baseline URL
 * given at construction, then returns the raw results. A truncated result set is reported as
 * MaxTextSearchResultsExceededException instead of being returned. Any other failure is wrapped in
 * a RuntimeException.
 */
package com.ibm.rdm.fronting.server.rrs.glossary.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.MaxTextSearchResultsExceededException;
import com.ibm.rdm.fronting.server.services.query.internal.TextSearch;
import com.ibm.rdm.fronting.server.services.query.internal.TextSearchResultsSaxHandler;

import java.util.List;

public class GlossaryTermTextSearch extends TextSearch<List<TextSearchResultsSaxHandler.SearchResult>> {

	private String baselineUrl;

	public GlossaryTermTextSearch(IInternalHttpServiceExecutionContext executionContext, String baselineUrl) {
		super(executionContext);
		this.baselineUrl = baselineUrl;
	}

	@Override
	protected String getNamespaceToSearch() {
		return RRCConstants.Service.Glossary.getName();
	}

	@Override
	public List<TextSearchResultsSaxHandler.SearchResult> search(String serviceSearchPart) throws MaxTextSearchResultsExceededException {
		try {
			List<TextSearchResultsSaxHandler.SearchResult> resources = textSearch(serviceSearchPart, baselineUrl);
			// This is checked after textSearch returns, so partial results are thrown away instead
			// of reaching the caller.
			if (isPartialResults()) {
				throw new MaxTextSearchResultsExceededException();
			}
			return resources;
		} catch (MaxTextSearchResultsExceededException e) {
			throw e;
		} catch (Exception e) {
            throw new RuntimeException("Error executing text search: " + e, e);
		}
	}

}
