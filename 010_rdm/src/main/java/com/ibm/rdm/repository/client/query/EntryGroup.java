/*
 * Holds the entries that share one grouping value, together with the label shown for that value
 * and the comparator used to order groups.
 */
package com.ibm.rdm.repository.client.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EntryGroup {
	
	private Object commonValue;
	private String displayValue;
	/**
	 * This list is package-private so query code can fill it directly; callers outside the package
	 * get only the read-only view from getEntries.
	 */
	List<Entry> entries = new ArrayList<Entry>();
	private EntryGroupComparator comparator;
	
	/**
	 * By default, groups are ordered by their display value.
	 */
	EntryGroup(Object commonValue, String displayValue) {
		this(commonValue, displayValue, new EntryGroupComparator());
	}
	
	EntryGroup(Object commonValue, String displayValue, EntryGroupComparator comparator) {
		this.commonValue = commonValue;
		this.displayValue = displayValue;
		this.comparator = comparator;
	}
	
	public String getDisplayValue() {
		return displayValue;
	}
	
	public Object getCommonValue() {
		return commonValue;
	}
	
	public List<Entry> getEntries() {
		return Collections.unmodifiableList(entries);
	}
	
	void addEntry(Entry entry) {
		entries.add(entry);
	}
	
	void addEntries(List<Entry> entries) {
		this.entries.addAll(entries);
	}
	
	public Comparator getComparator() {
		return comparator;
	}
}
