package com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.List;

/**
 * 
 * This class wraps and describes the differences between two instances 
 * of an RDM resource.
 */
public interface IResourceDiffDescriptor {

	/**
	 * @return The original model of resource.
	 */
	Model getOriginalResource();
	
	/**
	 * @return The updated model of resource.
	 */
	Model getUpdatedResource();
	
	/**
	 * @return The resource URI
	 */
	String getResourceUri();
	
	/**
	 * @return The title of the resource, as read from the updated one.
	 */
	String getResourceTitle();
	
	/**
	 * @return The resource type, as read from the updated one.
	 */
	String getResourceTypeUri();
	
	/**
	 * Returns all the changes of the requested type
	 *
	 * @param <T>
	 * @param type
	 * @return
	 */
	<T extends IRDFChange> List<T> getChanges(Class<T> type);
	
}
