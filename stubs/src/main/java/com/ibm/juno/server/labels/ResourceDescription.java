/*
 * Stand-in for com.ibm.juno.server.labels.ResourceDescription of the maker's REST/serialization
 * framework, which can't be had: a child resource listed by a REST resource: its name (a
 * link to parent/name) and description.
 */
package com.ibm.juno.server.labels;

import com.ibm.juno.core.utils.Link;

public class ResourceDescription {

	private final Link name;
	private final String description;

	/**
	 * @param parent the path of the listing resource relative to the servlet context's root (e.g.
	 *            "linkIndex"), so that the link resolves from the listing page
	 * @param name the child's path segment
	 * @param description what the child serves
	 */
	public ResourceDescription(String parent, String name, String description) {
		this.name = new Link(name, parent == null || parent.isEmpty() ? name : parent + "/" + name);
		this.description = description;
	}

	public Link getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
