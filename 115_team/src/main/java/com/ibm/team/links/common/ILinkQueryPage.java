package com.ibm.team.links.common;

/**
 * A page of the links a query found.
 */
public interface ILinkQueryPage {

	/** The links of this page. */
	ILinkCollection getLinks();

	/** The links of this page and of all pages after it. */
	ILinkCollection getAllLinksFromHereOn();

	/** The number of links the query found in all. */
	int getResultSize();
}
