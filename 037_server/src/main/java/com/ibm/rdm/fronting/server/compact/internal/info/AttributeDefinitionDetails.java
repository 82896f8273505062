package com.ibm.rdm.fronting.server.compact.internal.info;

/**
 * What a compact rendering needs to know of an attribute definition: its URI, display title,
 * the well-known property it is the same as, and whether it is mandatory or multi-valued.
 */
public class AttributeDefinitionDetails {

	private String uri;
	private String title;
	private String sameAs;
	private boolean mandatory;
	private boolean multiValued;

	/**
	 * Pairs with setUri: both use the uri field.
	 */
	public String getUrl() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSameAs() {
		return sameAs;
	}

	public void setSameAs(String sameAs) {
		this.sameAs = sameAs;
	}

	/**
	 * Both flags start false, so a definition never set otherwise counts as optional and
	 * single-valued.
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public boolean isMultiValued() {
		return multiValued;
	}

	public void setMultiValued(boolean multiValued) {
		this.multiValued = multiValued;
	}
}
