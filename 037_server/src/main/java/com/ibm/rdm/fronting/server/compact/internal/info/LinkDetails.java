/*
 * A bean holding a link count and a list of link summaries, with a filter that drops summaries of
 * one link type.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import java.util.ArrayList;
import java.util.List;

public class LinkDetails extends CompactInfoBean {

	private int count;
	private List<LinkSummary> linkSummaries;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<LinkSummary> getLinkSummaries() {
		return linkSummaries;
	}

	public void setLinkSummaries(List<LinkSummary> linkSummaries) {
		this.linkSummaries = linkSummaries;
	}

	/**
	 * Builds a new list of the summaries whose type differs from the argument and swaps it in,
	 * leaving the count as it was; the list and each summary's type must be non-null.
	 */
	public void removeLinksOfType(String linkType) {
		List<LinkSummary> removed = new ArrayList<LinkSummary>();
		for(LinkSummary summary:this.linkSummaries){
			if (!summary.getLinkType().equals(linkType)) {
				removed.add(summary);
			}
		}
		setLinkSummaries(removed);
	}

}
