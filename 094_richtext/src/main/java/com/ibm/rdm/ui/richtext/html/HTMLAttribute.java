package com.ibm.rdm.ui.richtext.html;

/**
 * One attribute of an HTML element: its name and value.
 */
public class HTMLAttribute {

	private String name;
	
	/**
	 * The value can be any object, not only a string.
	 */
	private Object value;

	/**
	 * Neither argument is checked for null.
	 */
	public HTMLAttribute(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
