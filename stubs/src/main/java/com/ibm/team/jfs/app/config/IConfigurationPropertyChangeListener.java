/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): configuration properties of the
 * server (teamserver.properties), shared by the nodes of a cluster. Is told of property changes.
 */
package com.ibm.team.jfs.app.config;

import java.util.Collection;
import java.util.Map;

public interface IConfigurationPropertyChangeListener {

	/** The changes were applied. */
	void configurationChanged(Collection<IConfigurationPropertyChange> changes) throws ConfigurationPropertyException;

	/**
	 * Called before changes are saved; returns the changes to save instead (e.g. with values
	 * encoded).
	 * @param currentValues the properties before the changes
	 */
	Collection<IConfigurationPropertyChange> prePersistHook(Map<String, String> currentValues,
			Collection<IConfigurationPropertyChange> changes) throws ConfigurationPropertyException;
}
