/*
 * Declares two string accessors for a resource's owning context and its URL.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

public interface IResourceContext {

	String getOwningContextUrl();
	
	String getOwningContext();

}
