/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): looks services up in a
 * discovery document.
 */
package com.ibm.team.jfs.app.discovery;

public interface IDiscoveryHelper {

	/**
	 * The first service of the given RDF type, or null.
	 * @param title when not null, only a service with this dcterms:title
	 */
	IServiceResource getService(String serviceType, String title);
}
