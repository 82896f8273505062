package com.ibm.rdm.fronting.server.common.query;

import com.ibm.rdm.fronting.server.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the describe result.
 *
 */
public class DescribeResult {
	
	private String aboutResourceURL = null;
	private boolean isNode = false;
	/**
	 * Entries are grouped by local property name, so properties with the same local name from
	 * different namespaces share one list.
	 */
	Map<String, List<DescribeEntry>> describeEntries = new HashMap<String, List<DescribeEntry>>();
	
	/**
	 * Gets the list of entries of this describe result
	 * @return List<DescribeEntry>
	 */
	public List<DescribeEntry> getDescribeEntryList() {
		// Returns a new flattened list each call; order across names follows the hash map and is
		// not stable.
		List<DescribeEntry> describeEntriesList = new ArrayList<DescribeEntry>();
		for (String key : describeEntries.keySet()) {
			List<DescribeEntry> entries = describeEntries.get(key);
			describeEntriesList.addAll(entries);
		}
		return describeEntriesList;
	}
	
	/**
	 * Gets the list of entries of this describe result as a map
	 * @return Map<String, List<DescribeEntry>>
	 */
	public Map<String, List<DescribeEntry>> getDescribeEntryMap() {
		// Returns the live map, so changes made by callers alter this result.
		return describeEntries;
	}
	
	/**
	 * Gets the entries with given entry name
	 * @param entryName
	 * @return the describe entries array with given entry name
	 */
	public DescribeEntry[] getDescribeEntries(String entryName) {
		List<DescribeEntry> describeEntryList = describeEntries.get(entryName);
		if(describeEntryList == null) {
			// An unknown name gives an empty array, never null.
			return new DescribeEntry[0];
		}
		return describeEntryList.toArray(new DescribeEntry[0]);
	}
	
	/**
	 * Gets the entries with given entry name and namespace
	 * @param entryName
	 * @param namespace
	 * @return the describe entries array with given entry name and namespace
	 */
	public DescribeEntry[] getDescribeEntriesNS(String entryName, String namespace) {
		List<DescribeEntry> describeEntryList = describeEntries.get(entryName);
		if(describeEntryList == null) {
			return new DescribeEntry[0];
		}
		ArrayList<DescribeEntry> entryList = new ArrayList<DescribeEntry>();
		for (DescribeEntry describeEntry : describeEntryList) {
			// Entries with a null namespace never match, even when namespace is null.
			if (describeEntry.getNamespace() == null || !describeEntry.getNamespace().equals(namespace)) {
				continue;
			}
			entryList.add(describeEntry);
		}
		
		return entryList.toArray(new DescribeEntry[0]);
	}
	
	/**
	 * Gets the first entry with given entry name
	 * @param entryName
	 * @return the first describe entry with given entry name, or null
	 */
	public DescribeEntry getFirstDescribeEntry(String entryName) {
		List<DescribeEntry> describeEntryList = describeEntries.get(entryName);
		if(describeEntryList == null || describeEntryList.isEmpty()) {
			return null;
		}
		return describeEntryList.get(0);
	}
	
	/**
	 * Gets the first entry with given entry name and namespace
	 * @param entryName
	 * @param namespace
	 * @return the first describe entry with given entry name and namespace, or null
	 */
	public DescribeEntry getFirstDescribeEntryNS(String entryName, String namespace) {
		List<DescribeEntry> describeEntryList = describeEntries.get(entryName);
		// Returns null when nothing is stored under the name or no entry has a matching namespace.
		if(describeEntryList == null || describeEntryList.isEmpty()) {
			return null;
		}
		for (DescribeEntry describeEntry : describeEntryList) {
			if (describeEntry.getNamespace() == null || !describeEntry.getNamespace().equals(namespace)) {
				continue;
			}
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

	/**
	 * @return True if the describe result is returned as a node
	 */
	public boolean isNode() {
		return isNode;
	}

	public void setIsNode(boolean isNode) {
		this.isNode = isNode;
	}

	@Override
	public String toString() {
		return "DescribeResult [aboutResourceURL=" + aboutResourceURL
				+ ", isNode=" + isNode + ", describeEntries="
				+ ObjectUtil.renderMap(describeEntries) + "]";
	}
}
