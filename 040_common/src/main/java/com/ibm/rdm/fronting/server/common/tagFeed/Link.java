/*
 * Holds the rel, type and href of a feed link as plain strings, with no checks on any of them.
 */
package com.ibm.rdm.fronting.server.common.tagFeed;

public class Link {

	protected String rel;
	protected String type;
	protected String href;

	public String getRel() {
		return rel;
	}

	public void setRel(String value) {
		this.rel = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String value) {
		this.href = value;
	}

}
