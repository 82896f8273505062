package com.ibm.rdm.repository.client.query.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A group of entries. Entries can be added to the group. The group is associated with a commonValue
 * @param <ElementType> class of entries in the group
 */
public class Group<ElementType> {

    /**
     * Entries in a group share this value of the grouping property.
     */
    private Object commonValue;
    private String displayValue;
    List<ElementType> entries = new ArrayList<ElementType>();
    /**
     * This comparator is only stored and returned; sort() uses the one passed in, not this one.
     */
    private Comparator comparator;
    
    public Group(Object commonValue, String displayValue, Comparator comparator) {
        this.commonValue = commonValue;
        this.displayValue = displayValue;
        this.comparator = comparator;
    }
    
    /**
	 * Get the display value
	 * @return display Value
	 */
	public String getDisplayValue() {
		return displayValue;
	}
    
    /**
	 * Get the property value used as a basis to group the Entries
	 * @return property value
	 */
	public Object getCommonValue() {
		return commonValue;
	}
    
    /**
     * Sorts in place, so lists returned by getEntries() and getModifiableEntries() show the new
     * order.
     */
    public void sort(Comparator comparator) {
        Collections.sort(entries, comparator);
    }

    /**
     * Get all the entries in the group
     * @return Returns the entries.
     */
    public List<ElementType> getEntries() {
    	// A read-only view over the live list, so later additions show through it.
    	return Collections.unmodifiableList(entries);
    }
    
	/**
	 * Hands out the backing list itself; changes made through it alter the group.
	 */
	public List<ElementType> getModifiableEntries() {
		return entries;
	}
    
    public void addEntry(ElementType entry) {
        entries.add(entry);
    }
    
    void addEntries(List<ElementType> entries) {
        this.entries.addAll(entries);
    }

	public Comparator getComparator() {
		return comparator;
	}
}
