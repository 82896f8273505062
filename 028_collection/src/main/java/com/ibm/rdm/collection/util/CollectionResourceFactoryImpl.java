/*
 * Builds collection resources for the common resource framework. createResource hands straight to
 * the superclass, doCreateResource makes a CollectionResourceImpl with preset save options, and
 * postCreateResource turns off modification tracking after the superclass step.
 */
package com.ibm.rdm.collection.util;

import com.ibm.rdm.base.resource.BaseConstants;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceFactoryImpl;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.ElementHandlerImpl;

public class CollectionResourceFactoryImpl extends CommonResourceFactoryImpl {
	
	public CollectionResourceFactoryImpl(){
		super();
	}
	
	@Override
	public Resource createResource(URI uri){
		return super.createResource(uri);
	}

	@Override
	protected CommonResource doCreateResource(URI uri) {
		CollectionResourceImpl resource = new CollectionResourceImpl(uri);
		// The shared base defaults go in first so that the entries put after them replace any
		// default stored under the same key.
		resource.getDefaultSaveOptions().putAll(BaseConstants.ResourceDefaults.DEFAULT_SAVE_OPTIONS);
		resource.getDefaultSaveOptions().put(XMLResource.OPTION_ELEMENT_HANDLER, new ElementHandlerImpl(false));
		// set media type
		resource.getDefaultSaveOptions().put("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE", MimeTypeRegistry.COLLECTION.getMimeType());
		return resource;
	}

	@Override
	protected void postCreateResource(CommonResource resource) {
		super.postCreateResource(resource);
		// The cast expects a resource made by doCreateResource; any other CommonResource would
		// raise ClassCastException here.
		CollectionResourceImpl collRes = (CollectionResourceImpl)resource;
		collRes.setTrackingModification(false);
		// set media type
		resource.getDefaultSaveOptions().put("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE", MimeTypeRegistry.COLLECTION.getMimeType());

	}
}
