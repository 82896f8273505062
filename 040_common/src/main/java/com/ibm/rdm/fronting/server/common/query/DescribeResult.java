/*
 * Holds the description of one resource: its about URL, or a node id when isNode is true, plus its
 * property entries grouped by property name. Name lookups return an empty array or null when the
 * name is absent. The NS variants keep only entries whose namespace equals the one given.
 * getDescribeEntryMap exposes the live map, which SAXDescribeParser fills directly.
 */
package com.ibm.rdm.fronting.server.common.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DescribeResult {
	private String aboutResourceURL = null;

	private boolean isNode = false;
	Map<String, List<DescribeEntry>> describeEntries = new HashMap<String, List<DescribeEntry>>();
	
	/**
	 * Flattens all lists into one; names come in HashMap order, which is unspecified, but entries
	 * under one name keep their insertion order.
	 */
	public List<DescribeEntry> getDescribeEntryList() {
		List<DescribeEntry> describeEntriesList = new ArrayList<DescribeEntry>();
		Iterator it = describeEntries.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			List<DescribeEntry> entries = describeEntries.get(key);
			describeEntriesList.addAll(entries);
		}
		return describeEntriesList;
	}
	
	public Map<String, List<DescribeEntry>> getDescribeEntryMap() {
		return describeEntries;
	}
	
	public DescribeEntry[] getDescribeEntries(String key) {
		List<DescribeEntry> entries = describeEntries.get(key);
		if(entries==null)
			return new DescribeEntry[0];			
		return entries.toArray(new DescribeEntry[0]);
	}
	
	/**
	 * Entries with a null namespace never match, even when the namespace argument is null.
	 */
	public DescribeEntry[] getDescribeEntriesNS(String key, String namespace) {
		List<DescribeEntry> entries = describeEntries.get(key);
		if(entries==null)
			return new DescribeEntry[0];
		
		ArrayList<DescribeEntry> results = new ArrayList<DescribeEntry>();
		for (DescribeEntry describeEntry : entries) {
			if(describeEntry.getNamespace()!=null && describeEntry.getNamespace().equals(namespace))
				results.add(describeEntry);
		}
		return results.toArray(new DescribeEntry[0]);
	}	
	
	/**
	 * Returns the first entry in insertion order, or null when the name is missing or its list is
	 * empty.
	 */
	public DescribeEntry getFirstDescribeEntry(String key) {
		List<DescribeEntry> entries = describeEntries.get(key);
		if(entries==null || entries.isEmpty())
			return null;			
		return entries.get(0);
	}
	
	public DescribeEntry getFirstDescribeEntryNS(String key, String namespace) {
		List<DescribeEntry> entries = describeEntries.get(key);
		if(entries==null || entries.isEmpty())
			return null;		
		
		for (DescribeEntry describeEntry : entries) {
			if(describeEntry.getNamespace()!=null && describeEntry.getNamespace().equals(namespace))
				return describeEntry;
		}
		
		return null;
	}
	
	public String getAboutResourceURL() {
		return aboutResourceURL;
	}
	
	public void setAboutResourceURL(String aboutResourceURL) {
		this.aboutResourceURL = aboutResourceURL;
	}
	
	public boolean isNode() {
		return isNode;
	}
	
	public void setIsNode(boolean isNode) {
		this.isNode = isNode;
	}

	
}
