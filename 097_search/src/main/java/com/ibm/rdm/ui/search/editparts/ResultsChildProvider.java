/*
 * Adapts a Results object to ChildProvider: children are its entries, and groups are read from and
 * written straight back to the wrapped Results, so setGroups changes what getResults() exposes.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.repository.client.query.model.Results;

import java.util.List;

public class ResultsChildProvider implements ChildProvider<EntryGroup>{

	private Results results;

	public ResultsChildProvider(Results results) {
		this.results = results;
	}
	
	public List<?> getChildren() {
		return results.getEntries();
	}

	public List<EntryGroup> getGroups() {
		return results.getGroups();
	}

	public void setGroups(List<EntryGroup> groups) {
		results.setGroups(groups);
	}

	public Results getResults() {
		return results;
	}

}
