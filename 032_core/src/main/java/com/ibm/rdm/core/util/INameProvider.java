package com.ibm.rdm.core.util;

/**
 * An object that provides a name.
 */
public interface INameProvider {
	/**
	 * Get a name for the implementing object.
	 * @return the name of the implementing object
	 */
	public String getName();
}
