package com.ibm.rdm.repository.client.query;

import java.util.Comparator;

/**
 * Orders entries by the given properties, the first property deciding first.
 */
public class ResultsComparator implements Comparator<Entry> {

	private QueryProperty[] sortBy;

	public ResultsComparator(QueryProperty[] sortBy) {
		this.sortBy = sortBy;
	}

	public int compare(Entry e1, Entry e2) {
		// sortBy must not be null. An empty array leaves every pair equal.
		for (QueryProperty property : sortBy) {
			int result = property.compare(e1, e2);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
