/*
 * Defines an EMF resource that holds one attribute group style, with constants for its file
 * extension, encoding and media type, and a factory type whose shared instance is this package's
 * factory implementation.
 */
package com.ibm.rdm.emf.resource.attribute.style;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.emf.resource.common.CommonResource;

import org.eclipse.emf.ecore.resource.Resource;

public interface AttributeGroupStyleResource extends CommonResource {
	
	public static final String FILE_EXTENSION = "agstyle";
	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final String MEDIA_TYPE = "application/x-com.ibm.rdm.attributegroupstyle+xml";
	
	public AttributeGroupStyle getAttributeGroupStyle();
	public void setAttributeGroupStyle(AttributeGroupStyle attributeGroupStyle);
	
	public static interface Factory extends Resource.Factory {
		/**
		 * Created once when the interface is initialised, so every caller shares this one factory.
		 */
		public static final AttributeGroupStyleResource.Factory INSTANCE = new AttributeGroupStyleResourceFactoryImpl();
	}
}
