package com.ibm.rdm.ui.server.dependency;

import com.ibm.rdm.core.dependency.IDependencyService;
import com.ibm.rdm.ui.server.dependency.internal.RepositoryDependencyService;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Factory class defining how to adapt from various object types to IDependencyService.
 *
 */
public class RepositoryDependencyServiceFactory implements IAdapterFactory {
	
	/**
	 * Returns the appropriate adapted object
	 * 
	 * @param adaptableObject The object to retrieve an adapter for
	 * @param adapterType The adapter class
	 * @return The adapted object, if a valid combination otherwise null;
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Every adaptable object maps to the same shared service; only the requested type is
		// checked.
		if (adapterType == IDependencyService.class) {
			return RepositoryDependencyService.getInstance();
		}
		// Null signals that this factory cannot supply the requested type.
		return null;
	}

	/**
	 * Returns an array of classes that this factory can adapt.
	 * 
	 * @return array of classes that this factory can adapt
	 */
	public Class[] getAdapterList() {
		// Must match the single type getAdapter answers for.
		return new Class[] { IDependencyService.class };
	}
}
