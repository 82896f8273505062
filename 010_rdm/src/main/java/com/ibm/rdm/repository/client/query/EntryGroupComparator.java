/*
 * Orders entry groups by the natural String order of their display values.
 */
package com.ibm.rdm.repository.client.query;

import java.util.Comparator;

public class EntryGroupComparator implements Comparator<EntryGroup> {
	
	public int compare(EntryGroup g1, EntryGroup g2) {
		return g1.getDisplayValue().compareTo(g2.getDisplayValue());
	}

}
