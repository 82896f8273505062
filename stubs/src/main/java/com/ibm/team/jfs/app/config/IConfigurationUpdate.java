/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): configuration properties of the
 * server (teamserver.properties), shared by the nodes of a cluster. A set of property changes applied together.
 */
package com.ibm.team.jfs.app.config;

public interface IConfigurationUpdate {

	void addUpdate(IConfigurationPropertyChange change);

	/** Applies the changes, on behalf of the user. */
	void apply(String userId) throws ConfigurationPropertyException;
}
