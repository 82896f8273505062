package com.ibm.rdm.core.dependency;

import org.eclipse.core.runtime.IPath;

/**
 * Interface for getting the current dependencies of filepaths
 * registered in the dependency index.
 * @see com.ibm.rdm.core.dependency.IDependencyListener
 * @see com.ibm.rdm.core.dependency.DependencyPlugin
 */
public interface IDependencyService {

    /**
     * @param paths The paths.
     * @return all files that are dependent, directly or transitively, of the original files. Include the original files.
     */
    public IPath [] getAllAffected(IPath [] paths);
    
	/**
	 * Flush the internal cache of dependency references. 
	 */
	public void flush();
	
	/**
	 * Add a dependency listener to be notified of dependency events
	 * @param listener
	 */
	public void addDependencyListener(IDependencyListener listener);

	/**
	 * Removes a dependency listener
	 * @param listener
	 */
	public void removeDependencyListener(IDependencyListener listener);
}
