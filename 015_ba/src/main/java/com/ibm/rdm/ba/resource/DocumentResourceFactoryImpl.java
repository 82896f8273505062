/*
 * Creates document resources with modification tracking on and the shared autoname helper set,
 * then merges the common load and save option defaults into each one.
 */
package com.ibm.rdm.ba.resource;

import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceFactoryImpl;

import org.eclipse.emf.common.util.URI;

public class DocumentResourceFactoryImpl extends CommonResourceFactoryImpl implements DocumentResource.Factory {

	@Override
	public CommonResource doCreateResource(URI uri) {
		DocumentResource result = new DocumentResourceImpl(uri);
		result.setTrackingModification(true);
		result.setAutonameHelper(CommonAutonameHelper.INSTANCE);
		return result;
	}
	
	@Override
	protected void postCreateResource(CommonResource resource) {
		super.postCreateResource(resource);
		// putAll copies the entries, so later option changes on one resource leave the shared
		// unmodifiable maps untouched.
		resource.getDefaultLoadOptions().putAll(BACommonConstants.ResourceDefaults.DEFAULT_LOAD_OPTIONS);
		resource.getDefaultSaveOptions().putAll(BACommonConstants.ResourceDefaults.DEFAULT_SAVE_OPTIONS);
	}
}
