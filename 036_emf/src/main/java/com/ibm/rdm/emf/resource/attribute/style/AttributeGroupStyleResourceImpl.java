/*
 * Resource that keeps its attribute group style as a contents entry and reports the package's
 * media type.
 */
package com.ibm.rdm.emf.resource.attribute.style;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.emf.resource.common.CommonResourceImpl;

import org.eclipse.emf.common.util.URI;

public class AttributeGroupStyleResourceImpl extends CommonResourceImpl implements AttributeGroupStyleResource {

	public AttributeGroupStyleResourceImpl(URI uri) {
		super(uri);
	}

	@Override
	public String getMediaType() {
		return AttributeGroupStyleResource.MEDIA_TYPE;
	}
	
	@Override
	public AttributeGroupStyle getAttributeGroupStyle() {
		// An empty resource throws IndexOutOfBoundsException here, and a non-style first object
		// fails the cast.
		return (AttributeGroupStyle) getContents().get(0);
	}

	@Override
	public void setAttributeGroupStyle(AttributeGroupStyle attributeGroupStyle) {
		// Appends rather than replaces, so on a non-empty resource the getter still returns the
		// earlier first object.
		getContents().add(attributeGroupStyle);
	}
}
