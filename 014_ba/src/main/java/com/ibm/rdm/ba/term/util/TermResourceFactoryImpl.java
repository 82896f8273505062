/*
 * Creates resources for the term model: doCreateResource wraps the given URI in a
 * TermResourceImpl, and postCreateResource then gives that resource UTF-8 encoding and the shared
 * default load and save options.
 */
package com.ibm.rdm.ba.term.util;

import com.ibm.rdm.ba.resource.BACommonConstants;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceFactoryImpl;

import org.eclipse.emf.common.util.URI;

/**
 * Factory implementation to create resources for the term model
 */
public class TermResourceFactoryImpl extends CommonResourceFactoryImpl implements TermResource.Factory {

	protected CommonResource doCreateResource(URI uri) {
		CommonResource result = new TermResourceImpl(uri);
		
		return result;
	}

	@Override
	protected void postCreateResource(CommonResource resource) {
		super.postCreateResource(resource);
		resource.setEncoding("UTF-8");
		// putAll merges the shared defaults in, replacing entries with the same key and keeping
		// the rest.
		resource.getDefaultLoadOptions().putAll(BACommonConstants.ResourceDefaults.DEFAULT_LOAD_OPTIONS);
		resource.getDefaultSaveOptions().putAll(BACommonConstants.ResourceDefaults.DEFAULT_SAVE_OPTIONS);
	}
}
