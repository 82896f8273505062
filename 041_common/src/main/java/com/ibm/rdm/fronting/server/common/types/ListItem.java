package com.ibm.rdm.fronting.server.common.types;

/**
 * One entry of an enumerated attribute type: written as "&lt;type url&gt;#id" with its title and
 * value.
 */
public class ListItem {

	/**
	 * The id becomes the fragment of the entry URI, so equal ids within one attribute type name
	 * the same resource.
	 */
	private String id;
	private String title;
	private String value;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
