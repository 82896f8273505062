package com.ibm.rdm.client.api;

/**
 * A process role defined in a project area, as listed by the project's roles resource.
 */
public class Role {

	private final String url;
	private final String id;
	private final String label;

	/**
	 * Package-private, so only this package creates roles.
	 */
	Role(String url, String id, String label) {
		this.url = url;
		this.id = id;
		this.label = label;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}
