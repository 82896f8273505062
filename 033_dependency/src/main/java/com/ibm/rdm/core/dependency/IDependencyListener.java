package com.ibm.rdm.core.dependency;

import org.eclipse.emf.common.util.URI;

/**
 * An interface for listening for dependency changes on a file or files.
 */
public interface IDependencyListener {
	
	/**
	 * Notifies this dependency listener that one or more files have changed or have
	 * changed their dependencies in such a way that they may be affected.
	 * 
	 * @param resourceURIs
	 *              an array of <code>URI</code>s of the resources and what they 
	 *              depend on directly or transitively that have changed.
	 */
	public void notifyAffected(URI [] resourceURIs);
}
