/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): configuration properties of the
 * server (teamserver.properties), shared by the nodes of a cluster. The service holding the properties.
 */
package com.ibm.team.jfs.app.config;

import java.io.IOException;

public interface IConfigurationPropertiesService {

	/** The value of the property, or null. */
	String getString(String key);

	/** Reads the properties file (a URL) whose values override the defaults. */
	void loadProperties(String overrideFile) throws IOException;

	void addPropertyChangeListener(IConfigurationPropertyChangeListener listener);

	boolean removePropertyChangeListener(IConfigurationPropertyChangeListener listener);

	/** Brings the local properties in line with those shared by the cluster. */
	void ensureUpToDate() throws ConfigurationPropertyException;

	/**
	 * A new update.
	 * @param persistChanges whether applying it saves the changes to the properties file
	 */
	IConfigurationUpdate createUpdate(boolean persistChanges);
}
