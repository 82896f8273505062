/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): looks services up in a
 * discovery document.
 */
package com.ibm.team.jfs.app.discovery;

import java.io.IOException;

public interface IDiscoveryHelper {

	/**
	 * The first service of the given RDF type, or null.
	 * @param title when not null, only a service with this dcterms:title
	 */
	IServiceResource getService(String serviceType, String title) throws IOException;

	/** All services of the type (with the given dc:title when not null), in document order. */
	IServiceResource[] getServices(String serviceType, String title) throws IOException;

	/** All services of any of the types (with the given dc:title when not null), type by type. */
	IServiceResource[] getServices(String[] serviceTypes, String title) throws IOException;

	/**
	 * Fetches the discovery document anew, so later lookups see the current services; when the
	 * fetch fails the document fetched before stays in use.
	 */
	void resetCache();
}
