/*
 * Holds the before and after models of one resource, with its title, URI, type URI and the changes
 * found between them, and hands out those changes filtered by the interface they implement.
 */
package com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.ArrayList;
import java.util.List;

public class BasicDiffDescriptor implements IResourceDiffDescriptor {

	private Model originalResource;
	private Model updatedResource;
	private String resourceTitle;
	private String resourceUri;
	private String resourceTypeUri;
	private List<IRDFChange> changes;
	
	public BasicDiffDescriptor(Model originalResource, Model updatedResource, String resourceTitle,
			String resourceUri, String resourceTypeUri, List<IRDFChange> changes) {
		super();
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
			// Only interfaces declared directly by the change's own class count, since
			// getInterfaces returns neither inherited nor super-interfaces; RDFDataPropertyChange,
			// for example, matches IRDFDataPropertyValueChange but not IRDFChange. The break keeps
			// each change from being added twice.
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
