/*
 * Holds the URI written into an Atom entry's contributor element.
 */
package com.ibm.rdm.fronting.server.common.tagFeed;

public class Contributor {

	protected String uri;

	public String getUri() {
		return uri;
	}

	public void setUri(String value) {
		this.uri = value;
	}
}
