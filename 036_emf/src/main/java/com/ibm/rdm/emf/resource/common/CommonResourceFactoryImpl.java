package com.ibm.rdm.emf.resource.common;

import com.ibm.rdm.base.resource.BaseResourceFactoryImpl;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Base implementation for factories of {@link CommonResource} instances.
 * Subclasses must define {@link #doCreateResource(URI)}
 */
public abstract class CommonResourceFactoryImpl extends BaseResourceFactoryImpl {
	
	/**
	 * Create the actual resource.
	 * @param uri the URI to use
	 * @return the newly created resource
	 */
	protected abstract CommonResource doCreateResource(URI uri);
	
	/**
	 * Configuration runs before the post-create hook, so subclasses see the options already set.
	 */
	public Resource createResource(URI uri) {
		CommonResource result = doCreateResource(uri);		
		// set up dynamic config options
		configureResourceOptions(result);		
		postCreateResource(result);
		return result;
	}

	/**
	 * Invoked after the resource is created / configured / but before being returned to the client.
	 * Default impl does nothing, subclasses may override.
	 */
	protected void postCreateResource(CommonResource resource) {
	}
	

}
