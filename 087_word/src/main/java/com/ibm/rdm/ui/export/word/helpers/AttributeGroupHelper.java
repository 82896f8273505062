package com.ibm.rdm.ui.export.word.helpers;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * An attribute group of an element with its style (display name) and its attributes, in the
 * order of the style.
 */
public class AttributeGroupHelper {

	private final AttributeGroupStyle attributeGroupStyle;
	private final List<AttributeGroupElementHelper> attributes = new ArrayList<AttributeGroupElementHelper>();

	public AttributeGroupHelper(AttributeGroupStyle attributeGroupStyle) {
		this.attributeGroupStyle = attributeGroupStyle;
	}

	public AttributeGroupStyle getAttributeGroupStyle() {
		return attributeGroupStyle;
	}

	/**
	 * The live list: AttributeGroupsQueryHelper fills it through this getter, in the order of the
	 * style.
	 */
	public List<AttributeGroupElementHelper> getAttributes() {
		return attributes;
	}
}
