package com.ibm.rdm.ba.actor.resource;

import com.ibm.rdm.ba.actor.ActorPackage;
import com.ibm.rdm.ba.resource.BACommonConstants;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceFactoryImpl;

import org.eclipse.emf.common.util.URI;

/**
 * Makes the resources of actor documents.
 */
public class ActorResourceFactoryImpl extends CommonResourceFactoryImpl implements ActorResource.Factory {

	/**
	 * Each call makes a new resource; none is kept or reused per URI.
	 */
	protected CommonResource doCreateResource(URI uri) {
		// the package is registered before the resource reads or writes its namespace
		ActorPackage.eINSTANCE.eClass();
		return new ActorResourceImpl(uri);
	}

	@Override
	protected void postCreateResource(CommonResource resource) {
		super.postCreateResource(resource);
		// saved in UTF-8 with the load and save options of all business-analysis resources
		resource.setEncoding("UTF-8"); //$NON-NLS-1$
		// Added after the superclass has run, so these entries replace any it set under the same
		// key.
		resource.getDefaultLoadOptions().putAll(BACommonConstants.ResourceDefaults.DEFAULT_LOAD_OPTIONS);
		resource.getDefaultSaveOptions().putAll(BACommonConstants.ResourceDefaults.DEFAULT_SAVE_OPTIONS);
	}
}
