/*
 * Resource contract adding a pluggable ID generator, autoname helper, media type and a switch that
 * turns off ID generation; its factory constant creates resources with modification tracking and
 * the common autoname helper.
 */
package com.ibm.rdm.ba.resource;

import com.ibm.rdm.emf.resource.common.CommonResource;

import org.eclipse.emf.ecore.resource.Resource;

public interface DocumentResource extends CommonResource {

	public static interface Factory extends Resource.Factory {
		Factory INSTANCE = new DocumentResourceFactoryImpl();
	}

	public IIDGenerator getIdGenerator();
	
	public void setIdGenerator(IIDGenerator idGenerator);
	
	public IAutonameHelper getAutonameHelper();

	public void setAutonameHelper(IAutonameHelper autonameHelper);

	public void setMediaType(String value);

	public boolean isDisableIIDGenerator();

	public void setDisableIIDGenerator(boolean disableIIDGenerator);
}
