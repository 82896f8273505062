package com.ibm.rdm.fronting.server.compact.internal.info;

/**
 * A one-line summary of a related resource: its icon, identifier and title.
 */
public class ResourceSummary extends CompactInfoBean {

	/**
	 * All three fields start null, and a renderer has to allow for any that were never set.
	 */
	private String iconUrl;
	private String id;
	private String title;

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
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
}
