package com.ibm.rdm.repository.client;

/**
 * A folder of a repository, known by its URL; queries can ask for the resources it holds.
 */
public interface Folder extends Resource {

	/**
	 * The path of the folder's URL on its server, still encoded.
	 */
	String getRelativeUrl();
}
