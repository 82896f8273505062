/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): configuration properties of the
 * server (teamserver.properties), shared by the nodes of a cluster. A failure to read, change or apply configuration properties.
 */
package com.ibm.team.jfs.app.config;

public class ConfigurationPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationPropertyException(String message) {
		super(message);
	}

	public ConfigurationPropertyException(Throwable cause) {
		super(cause);
	}

	public ConfigurationPropertyException(String message, Throwable cause) {
		super(message, cause);
	}
}
