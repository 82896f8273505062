package com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * This class calculates the differences between two instances of a resource
 * for the purposes of change notifications.
 * Think of it as a simpler implementation of an RDF graph diff engine, just one that is only concerned 
 * with the telling the user what property values have been added, removed, and changed.
 * Note that it does not require or make any assumptions about IDs of the resource
 * or its children being present.
 */
public interface IResourceDiffService {
	
	/**
	 * Computes a diff descriptor that describes all the changes
	 * in a resource between the "from" and "to" representations
	 * of that resource.
	 * @param oldResource - The old resource state
	 * @param newResource - The new updated resource
	 * @return The diff descriptor.
	 */
	IResourceDiffDescriptor getDiffDescriptor(Model oldResource, Model newResource);
	
	/**
	 * Returns a created resource descriptor
	 * @param newResource
	 * @return
	 */
	IResourceDiffDescriptor getCreationDescriptor(Model newResource);

}
