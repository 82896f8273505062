/*
 * Pairs a list of compact resource infos with a separately set total count.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import java.util.List;

public class LinkList {
	private List<ICompactResourceInfo> links; 
	private int count;
	
	public List<ICompactResourceInfo> getLinks() {
		return links;
	}
	public void setLinks(List<ICompactResourceInfo> links) {
		this.links = links;
	}
	public int count() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	
	
	/**
	 * True when fewer links are held than count says exist, e.g. 5 held of 12; links must be set
	 * first or this throws.
	 */
	public boolean hasMoreLinks(){
		if (links.size() < count){
			return true;
		}
		return false;
	}
}
