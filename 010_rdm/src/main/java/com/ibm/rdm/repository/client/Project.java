package com.ibm.rdm.repository.client;

import java.net.URL;

import com.hp.hpl.jena.rdf.model.Resource;

/**
 * A project (team area) of a repository.
 */
public interface Project extends IProject {

	String getName();

	/**
	 * The name as it appears in URLs.
	 */
	String getEncodedName();

	URL getURL();

	Repository getRepository();

	/**
	 * The client API project of the same name, or null if the server does not know it.
	 */
	com.ibm.rdm.client.api.Project getJFSProject();

	/**
	 * The project's own type for a well-known type URI (e.g. the artifact format attribute).
	 */
	Resource getWellKnownType(String wellKnownTypeUri);

	/**
	 * Whether the attribute definition is one the system maintains (created, modified, ...).
	 */
	boolean isSystemType(String attributeDefinitionUrl);
}
