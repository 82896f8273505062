package com.ibm.rdm.ui.export.word.helpers;

/**
 * One attribute of an attribute group as written in an export: its display name and its value as
 * text.
 */
public class AttributeGroupElementHelper {

	private final String name;
	private final String value;

	/**
	 * Built by AttributeGroupsQueryHelper with the style's display name; an attribute the element
	 * lacks gets "" as value.
	 */
	public AttributeGroupElementHelper(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
