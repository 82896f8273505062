/*
 * Holds the URI written into an Atom entry's author element.
 */
package com.ibm.rdm.fronting.server.common.tagFeed;

public class Author {

	protected String uri;

	public String getUri() {
		return uri;
	}

	public void setUri(String value) {
		this.uri = value;
	}

}
