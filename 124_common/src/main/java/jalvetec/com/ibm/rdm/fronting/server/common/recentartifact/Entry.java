package jalvetec.com.ibm.rdm.fronting.server.common.recentartifact;

/**
 * One entry of a recent-artifacts feed. updated holds the raw element text, not a parsed date, and
 * is null when the element is absent.
 */
public class Entry {

	protected String updated;
	protected Content content;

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
	 * Gets the value of the content property.
	 * 
	 * @return possible object is {@link Content }
	 * 
	 */
	public Content getContent() {
		return content;
	}

	/**
	 * Sets the value of the content property.
	 * 
	 * @param value allowed object is {@link Content }
	 * 
	 */
	public void setContent(Content value) {
		this.content = value;
	}

}
