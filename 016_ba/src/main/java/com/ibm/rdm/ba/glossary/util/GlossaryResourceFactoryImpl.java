package com.ibm.rdm.ba.glossary.util;

import com.ibm.rdm.ba.resource.BACommonConstants;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceFactoryImpl;

import org.eclipse.emf.common.util.URI;

public class GlossaryResourceFactoryImpl extends CommonResourceFactoryImpl implements GlossaryResource.Factory {

	/**
	 * A new resource on every call; nothing is cached by URI.
	 */
	protected CommonResource doCreateResource(URI uri) {
		return new GlossaryResourceImpl(uri);
	}

	@Override
	protected void postCreateResource(CommonResource resource) {
		// Base setup runs first, so the encoding and the options put below override its values for
		// the same keys.
		super.postCreateResource(resource);
		// saved in UTF-8 with the load and save options of all business-analysis resources, as
		// term resources are
		resource.setEncoding("UTF-8"); //$NON-NLS-1$
		resource.getDefaultLoadOptions().putAll(BACommonConstants.ResourceDefaults.DEFAULT_LOAD_OPTIONS);
		resource.getDefaultSaveOptions().putAll(BACommonConstants.ResourceDefaults.DEFAULT_SAVE_OPTIONS);
	}
}
