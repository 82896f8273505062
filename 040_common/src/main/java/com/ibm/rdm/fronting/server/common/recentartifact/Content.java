package com.ibm.rdm.fronting.server.common.recentartifact;

/**
 * Content of one feed entry, wrapping the parsed artifact. RecentFeedsUtil fills only the
 * artifact; type and lang stay null there.
 */
public class Content {

	protected Artifact artifact;
	protected String type;
	protected String lang;
	
	public Artifact getArtifact() {
		return artifact;
	}

	public void setArtifact(Artifact value) {
		this.artifact = value;
	}

	/**
	 * Gets the value of the type property.
	 * @return possible object is {@link String }
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * @param value allowed object is {@link String }
	 */
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * Gets the value of the lang property.
	 * @return possible object is {@link String }
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * Sets the value of the lang property.
	 * @param value allowed object is {@link String }
	 */
	public void setLang(String value) {
		this.lang = value;
	}
}
