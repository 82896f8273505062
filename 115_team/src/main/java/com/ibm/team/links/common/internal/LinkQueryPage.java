/*
 * Keeps a whole query result in one page, so the page's links and the links from here on are the
 * same set.
 */
package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;

/**
 * A query result held whole in one page.
 */
public class LinkQueryPage implements ILinkQueryPage {

	private final ILink[] links;

	public LinkQueryPage(ILink[] links) {
		this.links = links;
	}

	public ILinkCollection getLinks() {
		// Each call builds a new list copied from the array, so changing the returned collection
		// leaves the page intact.
		return new LinkCollection(links);
	}

	public ILinkCollection getAllLinksFromHereOn() {
		return new LinkCollection(links);
	}

	public int getResultSize() {
		return links.length;
	}
}
