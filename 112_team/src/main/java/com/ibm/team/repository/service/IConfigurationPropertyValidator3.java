package com.ibm.team.repository.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Interface for a service that is responsible for validating the properties of a configuration, 
 * which is a collection of key value pairs.
 */
public interface IConfigurationPropertyValidator3 {

	/**
	 * Validate the properties of a configuration. The properties being validated are those in the
	 * <code>newProperties</code> map.
	 * 
	 * @param newProperties
	 *            map of keys and proposed values of the new configuration options.
	 * @param allowUpdates
	 *            true if the props may replace any existing values,
	 *            false otherwise
	 * @param schemaDescriptions
	 *            A map of property key to its description. The description indicates the data type, 
	 *            any other data constraints and other meta data about the property.
	 * @return map of property keys to the status of their validation.
	 */
	Map<String, IStatus> validateAllProperties(Map<String, Object> newProperties, boolean allowUpdates, Map<String, Map<String, String>> schemaDescriptions);
}
