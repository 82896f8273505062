/*
 * Callback contract for a search: a start notice, then either finished with its results or
 * cancelled.
 */
package com.ibm.rdm.ui.search;

import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.ui.search.views.SearchJob;

public interface ISearchStatusListener {
	public void searchStarted();
	public void searchFinished(SearchJob searchJob, Results results); 
	public void searchCancelled(SearchJob searchJob);
}
