/*
 * Builds BaseResourceImpl resources for a URI. Before handing each one out, it copies the shared
 * encoding and default load and save options from BaseConstants into that resource's own option
 * maps.
 */
package com.ibm.rdm.base.resource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * The resource factory for com.ibm.rdm.base.Element.
 */
public class BaseResourceFactoryImpl extends ResourceFactoryImpl {

	protected void configureResourceOptions(BaseResource resource)
	{
    	resource.setEncoding(BaseConstants.ResourceDefaults.DEFAULT_ENCODING);
    	// putAll copies the entries into the resource's own maps, so later per-resource changes
    	// leave the shared unmodifiable defaults untouched.
    	resource.getDefaultLoadOptions().putAll(BaseConstants.ResourceDefaults.DEFAULT_LOAD_OPTIONS); 
    	resource.getDefaultSaveOptions().putAll(BaseConstants.ResourceDefaults.DEFAULT_SAVE_OPTIONS);
    	resource.getDefaultSaveOptions().put(BaseConstants.OPTION_MEDIA_TYPE, resource.getMediaType());
	}
	
	public Resource createResource(URI uri) {
		BaseResourceImpl result = new BaseResourceImpl(uri);
		configureResourceOptions(result);
		return result;
	}
}
