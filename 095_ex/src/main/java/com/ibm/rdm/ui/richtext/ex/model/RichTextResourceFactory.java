package com.ibm.rdm.ui.richtext.ex.model;

import com.ibm.rdm.base.resource.BaseConstants;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceFactoryImpl;
import com.ibm.rdm.emf.resource.common.CommonResourceImpl;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.ElementHandlerImpl;

public class RichTextResourceFactory extends CommonResourceFactoryImpl {
	/**
	 * Creates an instance of the resource factory.
	 */
	public RichTextResourceFactory() {
	}

	/**
	 * Creates a rich text resource and sets the proper resource options.
	 *
	 * @return the rich text resource
	 */
	public CommonResource doCreateResource(URI uri) {
		// Creates the resource
		CommonResourceImpl result = new CommonResourceImpl(uri);

		// Save these default resource options
		result.getDefaultSaveOptions().putAll(BaseConstants.ResourceDefaults.DEFAULT_SAVE_OPTIONS);

		// Use this ElementHandlerImpl when saving the resource
		result.getDefaultSaveOptions().put("ELEMENT_HANDLER", new ElementHandlerImpl(false));
		
		// Tells the server what media type to use for this resource
		result.getDefaultSaveOptions().put("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE", "application/x-com.ibm.rdm.richtext+xml");
		
		return result;						
	}
	/**
	 * Shared factory instance. The constructor holds no state, so one instance can serve every
	 * resource.
	 */
	public static final Resource.Factory INSTANCE = new RichTextResourceFactory();			

}
