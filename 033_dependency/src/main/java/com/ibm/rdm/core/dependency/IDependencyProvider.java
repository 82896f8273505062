package com.ibm.rdm.core.dependency;

import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * An interface for contributing external dependencies into the
 * dependency service to be used with dependency listeners.
 * Dependencies are internally handled as strings
 * @see com.ibm.rdm.core.dependency.IDependencyService 
 * @see com.ibm.rdm.core.dependency.IDependencyListener
 */
public interface IDependencyProvider {

    /**
	 * Gets the dependencies on the file described by the given path.
	 * Consider the following example. 
	 * 
	 * Given a file: c:/files/one.thing
	 * 
	 *  if "one.thing" depended on "two.thing" in the locally stored 
	 *  file "three.thing", and you wished to add that relationship
	 *  to those handled by the dependency service, then one would
	 *  return "three.thing" and "two.thing".
	 *  
	 * @param path the filepath to get dependencies for
	 * @return a Set of strings in standard URI format: "some://thing"
	 */
    public Set getDependFilenames(IPath path);
    
}
