/*
 * Holds the properties parsed for one described subject: its URL, or a converted blank-node id
 * when isNode is true, and its entries grouped by name. Parsers fill the grouping through the live
 * map from getDescribeEntryMap. The other readers look up a name, optionally filter by namespace,
 * and return copies or the first match.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.fronting.server.common.util.ObjectUtil;

public class DescribeResult {

	private String aboutResourceURL = null;
	private boolean isNode = false;
	
	/**
	 * Key is the entry name. Each list keeps entries in the order they were added, so one name
	 * from different namespaces shares a list.
	 */
	Map<String, List<DescribeEntry>> describeEntries = new HashMap<String, List<DescribeEntry>>();
	
	public DescribeResult() {

	}
	
	/**
	 * Builds a new flat list on each call. Groups come in HashMap key order, so names do not
	 * appear in parse order.
	 */
	public List<DescribeEntry> getDescribeEntryList() {
		List<DescribeEntry> describeEntriesList = new ArrayList<DescribeEntry>();
		for (String key : describeEntries.keySet()) {
			List<DescribeEntry> entries = describeEntries.get(key);
			describeEntriesList.addAll(entries);
		}		
		return describeEntriesList;
	}

	public Map<String, List<DescribeEntry>> getDescribeEntryMap() {
		return describeEntries;
	}
	
	public DescribeEntry[] getDescribeEntries(String name) {
		
		List<DescribeEntry> entries = describeEntries.get(name);
		// An unknown name gives an empty array rather than null.
		if (entries == null) {
			return new DescribeEntry[0];
		}
		return entries.toArray(new DescribeEntry[0]);
	}
	
    public DescribeEntry[] getDescribeEntriesNS(String name, String namespace) {
		
		List<DescribeEntry> entries = describeEntries.get(name);
		if (entries == null) {
			return new DescribeEntry[0];
		}
		
		ArrayList<DescribeEntry> results = new ArrayList<DescribeEntry>();
		for (DescribeEntry describeEntry : entries) {	
			// An entry with a null namespace never matches, even when the namespace asked for is
			// null.
			if (describeEntry.getNamespace() != null && describeEntry.getNamespace().equals(namespace)) {
				results.add(describeEntry);
			}
		}
		
		return results.toArray(new DescribeEntry[0]);
	}
    
	public DescribeEntry getFirstDescribeEntry(String name) {
		
		List<DescribeEntry> entries = describeEntries.get(name);
		// Returns null when the name is absent or its list is empty.
		if (entries != null && !entries.isEmpty()) {
			return entries.get(0);
		}

		return null;
	}
    
	public DescribeEntry getFirstDescribeEntryNS(String name, String namespace) {
		
		List<DescribeEntry> entries = describeEntries.get(name);
		if (entries != null && !entries.isEmpty()) {
			for (DescribeEntry describeEntry : entries) {	
				if (describeEntry.getNamespace() != null && describeEntry.getNamespace().equals(namespace)) {
					return describeEntry;
				}
			}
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
	 * True if the describe result is about an anonymous (blank) description.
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
