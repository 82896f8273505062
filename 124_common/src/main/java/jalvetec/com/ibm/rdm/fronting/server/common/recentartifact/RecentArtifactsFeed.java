package jalvetec.com.ibm.rdm.fronting.server.common.recentartifact;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent-artifacts feed. RecentFeedsUtil fills only the entry list, so id, updated, title and eTag
 * stay null unless a caller sets them.
 */
public class RecentArtifactsFeed {

	protected String id;
	protected String updated;
	protected String title;
	protected List<Entry> entry;

	private String	eTag;
	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the updated property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUpdated() {
		return updated;
	}

	/**
	 * Sets the value of the updated property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setUpdated(String value) {
		this.updated = value;
	}

	/**
	 * Gets the value of the title property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the value of the title property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setTitle(String value) {
		this.title = value;
	}

	/**
	 * Gets the value of the entry property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside this object. This is why there is not a <CODE>set</CODE> method
	 * for the entry property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getEntry().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Entry }
	 * 
	 * 
	 */
	public List<Entry> getEntry() {
		// Created on first use, so callers never get null. Every call returns the same list
		// instance.
		if (entry == null) {
			entry = new ArrayList<Entry>();
		}
		return this.entry;
	}
	
	public String getETag() {
		return eTag;
	}
	
	public void setETag( String tag ) {
		eTag = tag;
	}

}
