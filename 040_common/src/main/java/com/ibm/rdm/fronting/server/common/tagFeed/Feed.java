/*
 * Holds the header values of an Atom feed and its list of Entry objects.
 */
package com.ibm.rdm.fronting.server.common.tagFeed;

import java.util.ArrayList;
import java.util.List;

public class Feed {

	protected String title;
	/**
	 * A plain string here, unlike the calendar times on Entry.
	 */
	protected String updated;
	protected Link link;
	protected String generator;
	protected List<Entry> entry;

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String value) {
		this.updated = value;
	}

	public Link getLink() {
		return link;
	}

	public void setLink(Link value) {
		this.link = value;
	}

	public String getGenerator() {
		return generator;
	}

	public void setGenerator(String value) {
		this.generator = value;
	}

	/**
	 * Creates the list on first use, so it is never null and callers add entries to the returned
	 * list.
	 */
	public List<Entry> getEntry() {
		if (entry == null) {
			entry = new ArrayList<Entry>();
		}
		return this.entry;
	}

}
