/*
 * Pairs an attribute definition with a displayed value, an optional image and optional related
 * URIs; the name shown is the definition's title.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import java.util.ArrayList;
import java.util.List;

public class AttributeValue extends CompactInfoBean implements NameValue {

	private AttributeDefinitionDetails add;
	private Object value;
	private String image;
	private List<String> uriValues;
	
	
	/**
	 * Leaves uriValues null; the other constructor starts it as a one-element list.
	 */
	public AttributeValue(AttributeDefinitionDetails add, String value) {
		this.add = add;
		this.value = value;
	}

	public AttributeValue(AttributeDefinitionDetails add, String value, String uriValue) {
		this.add = add;
		this.value = value;
		uriValues = new ArrayList<String>();
		uriValues.add(uriValue);
	}

	
	public String getName() {
		return add.getTitle();
	}
	
	public Object getValue() {
		return value;
	}
	
	/**
	 * Both constructors and this setter take a String, so value is a String or null even though
	 * the field is typed Object.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getImage() {
		return image;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	
	public AttributeDefinitionDetails getAttributeDefintionDetails() {
		return add;
	}
	/**
	 * Returns the URIs related to this attribute, or null if none were given.
	 */
	
	public List<String> getUriValues() {
		return uriValues;
	}	
}
