/*
 * Creates attribute group style resources: doCreateResource builds one and sets UTF-8 encoding,
 * then postCreateResource adds load and save defaults after the superclass's own.
 */
package com.ibm.rdm.emf.resource.attribute.style;

import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceFactoryImpl;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.ElementHandlerImpl;

public class AttributeGroupStyleResourceFactoryImpl extends CommonResourceFactoryImpl implements AttributeGroupStyleResource.Factory {

	public CommonResource doCreateResource(URI uri) {
		CommonResource result = new AttributeGroupStyleResourceImpl(uri);
		result.setEncoding(AttributeGroupStyleResource.DEFAULT_ENCODING);
		return result;
	}
	
	protected void postCreateResource(CommonResource resource) {
		super.postCreateResource(resource);
		// Loading skips a document-root wrapper, so the parsed style object lands directly in the
		// resource contents.
		resource.getDefaultLoadOptions().put(XMLResource.OPTION_SUPPRESS_DOCUMENT_ROOT, Boolean.TRUE);
		// On save this handler picks the root element for content stored without a document root.
		resource.getDefaultSaveOptions().put(XMLResource.OPTION_ELEMENT_HANDLER, new ElementHandlerImpl( false ));
	}

}
