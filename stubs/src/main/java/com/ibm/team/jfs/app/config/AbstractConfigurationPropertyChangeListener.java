/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): configuration properties of the
 * server (teamserver.properties), shared by the nodes of a cluster. A listener that ignores changes and saves them as they are; subclasses override what they need.
 */
package com.ibm.team.jfs.app.config;

import java.util.Collection;
import java.util.Map;

public abstract class AbstractConfigurationPropertyChangeListener implements IConfigurationPropertyChangeListener {

	public void configurationChanged(Collection<IConfigurationPropertyChange> changes) throws ConfigurationPropertyException {
		// nothing to do
	}

	public Collection<IConfigurationPropertyChange> prePersistHook(Map<String, String> currentValues,
			Collection<IConfigurationPropertyChange> changes) throws ConfigurationPropertyException {
		return changes;
	}
}
