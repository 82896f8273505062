package com.ibm.rdm.fronting.server.services.migration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A wrapper of an uploaded file on the Jazz Requirements Server (a reference element): the
 * resource it refers to, its id, title and description, its links and its attribute values
 * grouped by attribute group.
 */
public class JRSWrapperResource {

	/** One link of the wrapper: its title and target. */
	public static class LinkEntry {
		/**
		 * Either field may be null.
		 */
		public String title;
		public String href;

		public LinkEntry(String title, String href) {
			this.title = title;
			this.href = href;
		}
	}

	private String reference;
	private String id;
	private String title;
	private String description;
	/**
	 * Never null. The getters return these live objects, and the parser fills them in place.
	 */
	private List<LinkEntry> links = new ArrayList<LinkEntry>();
	/**
	 * Keeps groups in the order their keys first appear.
	 */
	private Map<String, Map<String, String>> attributes = new LinkedHashMap<String, Map<String, String>>();

	/** The link of the wrapped resource; null when the wrapper names none. */
	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<LinkEntry> getLinks() {
		return links;
	}

	/** Attribute group key to (attribute name to value). */
	public Map<String, Map<String, String>> getAttributes() {
		return attributes;
	}
}
