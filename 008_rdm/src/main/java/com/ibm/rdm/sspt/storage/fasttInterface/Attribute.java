package com.ibm.rdm.sspt.storage.fasttInterface;

/**
 * a name/value pair read by the parser
 * 
 */
class Attribute {

	private String name;
	private String value;

	String getName() {
		return name;
	}

	String getVal() {
		return value;
	}

	/**
	 * @param name
	 *            of the attribute
	 * @param val
	 *            the attribute value
	 */
	Attribute(String name, String val) {
		this.name = name;
		this.value = val;
	}
}
