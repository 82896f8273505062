package com.ibm.rdm.fronting.server.common.recentartifact;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent artifacts feed. RecentFeedsUtil fills only the entry list; id, updated, title and eTag
 * stay null unless set by other code.
 */
public class RecentArtifactsFeed {

	protected String id;
	protected String updated;
	protected String title;
	protected List<Entry> entry;
	private String eTag;
	
	/**
	 * Gets the value of the id property.
	 * @return possible object is {@link String }
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * @param value allowed object is {@link String }
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the updated property.
	 * @return possible object is {@link String }
	 */
	public String getUpdated() {
		return updated;
	}

	/**
	 * Sets the value of the updated property.
	 * @param value allowed object is {@link String }
	 */
	public void setUpdated(String value) {
		this.updated = value;
	}

	/**
	 * Gets the value of the title property.
	 * @return possible object is {@link String }
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the value of the title property.
	 * @param value allowed object is {@link String }
	 */
	public void setTitle(String value) {
		this.title = value;
	}

	/**
	 * Gets the value of the entry property.
	 * 
	 * @return possible object is {@link Entry }
	 */
	public List<Entry> getEntry() {
		// The list is created lazily, so callers never get null and add entries straight to the
		// returned live list.
		if (entry == null) {
			entry = new ArrayList<Entry>();
		}
		return this.entry;
	}

	public String getETag() {
		return eTag;
	}
	
	public void setETag(String eTag) {
		this.eTag = eTag;
	}
}
