package com.ibm.rdm.repository.client;

import java.net.URL;

/**
 * A resource of a repository, known by its URL.
 */
public interface Resource extends IResource {

	URL getURL();

	String getName();

	String getProjectName();

	String getMimeType();

	Repository getRepository();
}
