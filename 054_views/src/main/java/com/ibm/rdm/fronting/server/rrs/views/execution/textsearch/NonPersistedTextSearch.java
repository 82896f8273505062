/*
 * Runs a text search and returns its results as an in-memory list, delegating the query to the
 * inherited textSearch method.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.textsearch;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.TextSearch;
import com.ibm.rdm.fronting.server.services.query.internal.TextSearchResultsSaxHandler;

import java.util.List;

public class NonPersistedTextSearch extends TextSearch<List<TextSearchResultsSaxHandler.SearchResult>> {

	public NonPersistedTextSearch(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context);
	}

	@Override
	public List<TextSearchResultsSaxHandler.SearchResult> search(String searchString) {
		// Any exception from the search, checked or unchecked, is rethrown as a RuntimeException
		// with the original as its cause. This keeps the search signature free of checked
		// exceptions.
		try {
			return textSearch(searchString);
		} catch (Exception e) {
			throw new RuntimeException("Error executing text search: " + e, e); //$NON-NLS-1$
		}
	}

}
