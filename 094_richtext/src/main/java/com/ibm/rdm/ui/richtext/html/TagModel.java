/*
 * Element node of the parsed HTML tree, holding its tag name, attributes and child nodes in the
 * order WellFormer adds them while parsing.
 */
package com.ibm.rdm.ui.richtext.html;

import java.util.ArrayList;
import java.util.List;

public class TagModel  extends HTMLModel {

	private HTMLAttributes attributes;
	private List<HTMLModel> children;
	private String tag;

	public TagModel(String tag) {
		this.tag = tag;
		this.attributes = new HTMLAttributes();
		this.children = new ArrayList<HTMLModel>();
	}

	public void addAttribute(String name, Object value) {
		attributes.addAttribute(name, value);
	}

	public void addChild(HTMLModel child) {
		children.add(child);
	}

	public List<HTMLAttribute> getAttributes() {
		return attributes.getAttributes();
	}
	
	/**
	 * An absent attribute gives null, so callers such as handleImg check for null before using the
	 * value.
	 */
	public Object getAttributeValue(String name) {
		if (hasAttribute(name)) {
			return attributes.getAttribute(name).getValue();
		}
		return null;
	}

	/**
	 * Returns the live list, so adding to it changes this node.
	 */
	public List<HTMLModel> getChildren() {
		return children;
	}

	public String getValue() {
		return this.tag;
	}

	public boolean hasAttribute(String name) {
		if (attributes.getAttribute(name) != null) {
			return true;
		}
		return false;
	}

}
