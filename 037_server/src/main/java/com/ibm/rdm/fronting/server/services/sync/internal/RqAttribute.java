package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * An attribute of a requirement as ReqPro knows it: its label and whether it holds free text or
 * a list item.
 */
public class RqAttribute {

	/**
	 * STRING attributes are written to ReqPro as field values, LIST attributes as list values.
	 */
	public enum AttributeType {
		STRING, LIST
	}

	private final String name;
	private final AttributeType type;

	/**
	 * Both fields are set once here, so an attribute never changes after construction.
	 */
	public RqAttribute(String name, AttributeType type) {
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
