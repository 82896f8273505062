package com.ibm.rdm.web.htmlgen;

import java.net.URL;
import java.util.List;

/**
 * Exception thrown when a resource cannot be retrieved because the user does not have permission 
 * to view the resource.
 *
 */
public class ResourcePermissionException extends Exception {
	
	/** URLs that the user does not have permission to access */
	private List<URL> unauthorizedResources;
	
	/**
	 * Creates an exception for a resource that does not have permission.
	 */
	public ResourcePermissionException(List<URL> URLs) {
		// The list is stored as passed, not copied, and may be null.
		this.unauthorizedResources = URLs;
	}

	/**
	 * Sets the URLs of the resources that the user did not have permission to access.
	 * @param URLs
	 */
	public void setUnauthroizedResources(List<URL> URLs) {
		unauthorizedResources = URLs;
	}

	/**
	 * Gets a list of the resources that the user did not have permission to access.
	 * @return a list of the unauthorized resources.
	 */
	public List<URL> getUnauthorizedResourcs() {
		return unauthorizedResources;
	}
	
	
}
