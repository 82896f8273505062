/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): configuration properties of the
 * server (teamserver.properties), shared by the nodes of a cluster. A change expected a property value other than the one found (another node changed it).
 */
package com.ibm.team.jfs.app.config;

public class ConfigurationOutOfSyncException extends ConfigurationPropertyException {

	private static final long serialVersionUID = 1L;

	private final String key;

	public ConfigurationOutOfSyncException(String key, String message) {
		super(message);
		this.key = key;
	}

	/** The property whose value was not the expected one. */
	public String getKey() {
		return key;
	}
}
