/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a service described in a
 * discovery document.
 */
package com.ibm.team.jfs.app.discovery;

public interface IServiceResource {

	/** The first value of the property, or null when the service has none. */
	IServiceResourceProperty getProperty(String propertyUri);

	/** All values of the property, in document order; an empty array when there is none. */
	IServiceResourceProperty[] getProperties(String propertyUri);
}
