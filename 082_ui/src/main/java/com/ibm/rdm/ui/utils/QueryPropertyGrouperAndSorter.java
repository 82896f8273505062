/*
 * One object acts both as a sorter of query entries and as a grouper of query results, both keyed
 * on a single QueryProperty. Grouping sorts the entries by that property, lets the property build
 * the groups on the results, and then sorts inside each group with the sorter passed in.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.ResultsComparator;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.Grouper;
import com.ibm.rdm.ui.utils.GroupAndSortMenu.Sorter;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class QueryPropertyGrouperAndSorter extends Sorter<Entry> implements Grouper<Results, EntryGroup, Entry> {
	private String displayName;

	private QueryProperty property;
	
	/**
	 * Only when true can matches report a match with another grouper-and-sorter.
	 */
	private boolean hideMatchingSortWhenGroupActive;
	
	private ImageDescriptor icon;
	
	/**
	 * Defaults hideMatchingSortWhenGroupActive to true.
	 */
	public QueryPropertyGrouperAndSorter(String displayName, QueryProperty property, ImageDescriptor icon) {
		this(displayName, property, icon, true);
	}
	
	public QueryPropertyGrouperAndSorter(String displayName, QueryProperty property, ImageDescriptor icon, boolean hideMatchingSortWhenGroupActive) {
		this.displayName = displayName;
		this.icon = icon;
		this.property = property;
		
		this.hideMatchingSortWhenGroupActive = hideMatchingSortWhenGroupActive;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public ImageDescriptor getIcon() {
		return icon;
	}
	
	public QueryProperty getProperty() {
		return property;
	}
	
	public boolean matches(Sorter s) {
		if(s instanceof QueryPropertyGrouperAndSorter) {
			return matches((QueryPropertyGrouperAndSorter)s);
		}
		return false;
	}
	
	/**
	 * Compares properties by identity, so two distinct but equal QueryProperty objects do not
	 * match.
	 */
	public boolean matches(QueryPropertyGrouperAndSorter propertyGrouper) {
		if(hideMatchingSortWhenGroupActive) {
			if(propertyGrouper.getProperty() == property) {
				return true;
			}
			return false;
		}
		
		return false;
	}
	
	/**
	 * Builds a fresh single-property comparator on every comparison.
	 */
	public int compare(Entry e1, Entry e2) {
		return new ResultsComparator(new QueryProperty[]{property}).compare(e1, e2);
	}
	
	public List<EntryGroup> group(Results results, Sorter<Entry> sorter) {
		// With no property the groups are cleared and the result is whatever getGroups returns
		// afterwards.
		if(property == null) {
			results.setGroups(null);
		} else {
	        // Entries are put in property order before the property groups them.
	        Collections.sort(results.getEntries(), new ResultsComparator(new QueryProperty[]{property}));
	        property.group(results, null);
	        List<EntryGroup> groups = results.getGroups(); 
	        if(groups != null) {
	        	for (EntryGroup group : groups) {
					group.sort(sorter);
				}
	        }
		}
        return results.getGroups();
	}
}
