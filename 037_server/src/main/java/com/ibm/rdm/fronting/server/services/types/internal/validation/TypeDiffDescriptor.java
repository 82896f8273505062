/*
 * Holds the before and after models of a type definition, with its title, URI and type URI, and
 * the list of changes between them. Validators use it to pull out only the changes that implement
 * one interface.
 */
package com.ibm.rdm.fronting.server.services.types.internal.validation;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Diff descriptor for type definitions
 * 
 */
public class TypeDiffDescriptor implements IResourceDiffDescriptor {

	private Model originalResource;
	private Model updatedResource;
	private String resourceTitle;
	private String resourceUri;
	private String resourceTypeUri;
	
	private List<IRDFChange> changes;

	public TypeDiffDescriptor(Model originalResource, Model updatedResource, String resourceTitle, String resourceUri, String resourceTypeUri,
			List<IRDFChange> changes) {
		this.originalResource = originalResource;
		this.updatedResource = updatedResource;
		this.resourceTitle = resourceTitle;
		this.resourceUri = resourceUri;
		this.resourceTypeUri = resourceTypeUri;
		this.changes = changes;
	}

	public String getResourceTitle() {
		return resourceTitle;
	}
	
	public String getResourceUri() {
		return resourceUri;
	}
	
	public String getResourceTypeUri() {
		return resourceTypeUri;
	}
	
	public Model getOriginalResource() {
		return originalResource;
	}
	
	public Model getUpdatedResource() {
		return updatedResource;
	}

	public <T extends IRDFChange> List<T> getChanges(Class<T> changeType) {
		List<T> requiredChanges = new ArrayList<T>();
		for (IRDFChange change : changes) {
			// Only interfaces declared directly on the change's concrete class are compared. A
			// change that gets the requested interface from a superclass, or only through a
			// subinterface, is not returned. The order of the list is kept.
			for (Class implementedInterface : change.getClass().getInterfaces()) {
				if (implementedInterface.equals(changeType)) {
					requiredChanges.add((T) change);
					break;
				}
			}
		}
		return requiredChanges;
	}

}
