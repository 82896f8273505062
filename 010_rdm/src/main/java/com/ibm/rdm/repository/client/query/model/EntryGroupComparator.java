/*
 * Orders groups by display value, comparing lowercased copies so "Apple" and "apple" compare
 * equal.
 */
package com.ibm.rdm.repository.client.query.model;

import java.util.Comparator;

public class EntryGroupComparator implements Comparator<EntryGroup> {
	public int compare(EntryGroup g1, EntryGroup g2) {
		return g1.getDisplayValue().toLowerCase().compareTo(g2.getDisplayValue().toLowerCase());
	}
}
