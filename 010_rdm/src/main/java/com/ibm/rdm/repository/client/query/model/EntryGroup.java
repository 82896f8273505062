/*
 * A group of entries sharing a common value and a display label; the two-argument constructor
 * supplies a new EntryGroupComparator.
 */
package com.ibm.rdm.repository.client.query.model;

public class EntryGroup extends Group<Entry>{

	public EntryGroup(Object commonValue, String displayValue) {
		super(commonValue, displayValue, new EntryGroupComparator());
	}
	
	public EntryGroup(Object commonValue, String displayValue, EntryGroupComparator comparator) {
		super(commonValue, displayValue, comparator);
	}

}
