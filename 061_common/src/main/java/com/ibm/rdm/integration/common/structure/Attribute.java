package com.ibm.rdm.integration.common.structure;

/**
 * An attribute of a requirement as ReqPro knows it: its display name and the kind of value it
 * holds.
 */
public class Attribute {

	/**
	 * The kinds of attribute values; LIST values are literals of an enumeration, the others are
	 * field values.
	 */
	public enum AttributeType {
		/**
		 * LIST is the only kind whose values are enumeration literals; the other four hold plain
		 * field values.
		 */
		STRING, DATE, NUMBER, DECIMAL, LIST
	}

	private final String name;
	private final AttributeType type;

	/**
	 * Neither argument is checked, so name and type may be null.
	 */
	public Attribute(String name, AttributeType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public AttributeType getType() {
		return type;
	}
}
