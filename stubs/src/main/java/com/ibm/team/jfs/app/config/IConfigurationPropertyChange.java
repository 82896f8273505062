/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): configuration properties of the
 * server (teamserver.properties), shared by the nodes of a cluster. A change of one property.
 */
package com.ibm.team.jfs.app.config;

import java.util.Map;

public interface IConfigurationPropertyChange {

	/** Whether the change concerns the property. */
	boolean affectsKey(String key);

	/**
	 * Applies the change to the properties.
	 * @throws ConfigurationOutOfSyncException when the properties don't hold the value the change
	 *         expects
	 */
	void applyChange(Map<String, String> properties) throws ConfigurationOutOfSyncException;
}
