package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;

import java.util.Comparator;

/**
 * Orders entries by the given properties, the first property deciding first; ascending unless asked
 * otherwise.
 */
public class ResultsComparator implements Comparator<Entry> {

	private final QueryProperty[] sortBy;
	private final boolean ascending;

	public ResultsComparator(QueryProperty[] sortBy) {
		this(sortBy, true);
	}

	/**
	 * @param ascending false for the reverse order
	 */
	public ResultsComparator(QueryProperty[] sortBy, boolean ascending) {
		this.sortBy = sortBy;
		this.ascending = ascending;
	}

	/**
	 * The first property with a nonzero result decides, and if all are equal the result is 0.
	 * Descending negates that result.
	 */
	public int compare(Entry e1, Entry e2) {
		for (QueryProperty property : sortBy) {
			int result = property.compare(e1, e2);
			if (result != 0) {
				return ascending ? result : -result;
			}
		}
		return 0;
	}
}
