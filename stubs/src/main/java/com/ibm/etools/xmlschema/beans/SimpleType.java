/*
 * Stand-in for com.ibm.etools.xmlschema.beans.SimpleType, the base of the generated beans for
 * schema simple types (the tooling's runtime can't be had): one DOM element holding a text value.
 */
package com.ibm.etools.xmlschema.beans;

import org.w3c.dom.Element;

public class SimpleType {

	protected Element element;
	protected Factory factory;

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public void setFactory(Factory factory) {
		this.factory = factory;
	}

	public String getValue() {
		return element.getTextContent();
	}

	public void setValue(String value) {
		element.setTextContent(value);
	}

	public String toString() {
		return getValue();
	}
}
