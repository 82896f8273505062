package com.ibm.rdm.integration.common.structure;

/**
 * The value, as text, of one attribute of a requirement.
 */
public class AttributeValue {

	private final Attribute attribute;
	private final String value;

	/**
	 * The value is kept as given; neither argument is checked for null.
	 */
	public AttributeValue(Attribute attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}
}
