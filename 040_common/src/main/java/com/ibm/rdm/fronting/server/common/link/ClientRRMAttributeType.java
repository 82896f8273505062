/*
 * Holds one attribute type of a link type: its label, its value type URL, and either an about URL
 * when it is defined inline or a resource URL when it only refers to another type.
 * SAXLinkTypesHandler sets one of the two URLs and clears the other, and ClientLinkType keys its
 * maps by whichever one applies.
 */
package com.ibm.rdm.fronting.server.common.link;

public class ClientRRMAttributeType {
	
	private String label;
	private String valueType;
	private String resourceRefUrl;
	private String aboutRefUrl;
	boolean isShared = false;

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setValueType(String type) {
		this.valueType = type;
	}

	public String getValueType() {
		return valueType;
	}
	
	public void setResourceRefUrl(String resourceRefUrl) {
		this.resourceRefUrl = resourceRefUrl;
	}

	public String getResourceRefUrl() {
		return resourceRefUrl;
	}
	
	public void setAboutRefUrl(String aboutRefUrl) {
		this.aboutRefUrl = aboutRefUrl;
	}

	public String getAboutRefUrl() {
		return aboutRefUrl;
	}
}
