/*
 * Receives term search results that TermUtil delivers from background jobs.
 */
package com.ibm.rdm.ba.term.ui.util;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;

import java.util.List;

public interface ITermSearchResultsCallback {

	public void setSearchResult(List<TermEntry> entries);
}
