/*
 * Collects FetchData in insertion order; getAll returns the live list, and toString prints one
 * entry per line.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.multifetch;

import java.util.ArrayList;
import java.util.List;

class FetchDataGroup {

	private List<FetchData> fieldData = new ArrayList<FetchData>();
	
	public void add (FetchData fetchData) {
		fieldData.add(fetchData);		
	}
	
	public List<FetchData> getAll() {
		return fieldData;		
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (FetchData fd : fieldData) {
			sb.append(fd);
			sb.append("\n");
		}
		return sb.toString();
	}
	
}
