package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * A Requirement specific diff descriptor.
 */
public class RequirementDiffDescriptor implements IResourceDiffDescriptor{

	private Model originalResource, updatedResource;
	private String resourceTitle, resourceUri, resourceTypeUri;
	private List<IRDFChange> changes;
	
	/**
	 * Constructor
	 * 
	 * @param originalResource The resource that represents the requirement before changes are made.
	 * @param updatedResource The resource that represents the requirement after changes are made
	 * @param title The title of the requirement
	 * @param uri The resource uri
	 * @param type The resource type uri
	 * @param changes A list of the changes between the two resources.
	 */
	public RequirementDiffDescriptor(Model originalResource, Model updatedResource, String title, String uri, String type, List<IRDFChange> changes){
		this.originalResource = originalResource;
		this.updatedResource = updatedResource;
		this.resourceTitle = title;
		this.resourceUri = uri;
		this.resourceTypeUri = type;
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

	/**
	 * Matches only interfaces declared directly on the change's own class, using exact equality. A
	 * change that inherits the interface from a superclass, or implements a subinterface of it, is
	 * not returned. The result is a new list, empty when nothing matches.
	 */
	public <T extends IRDFChange> List<T> getChanges(Class<T> changeType) {
		List<T> requiredChanges = new ArrayList<T>();
		for (IRDFChange change : changes) {
			for(Class implementedInterface : change.getClass().getInterfaces()){
				if(implementedInterface.equals(changeType)){
					requiredChanges.add((T)change);
					break;
				}
			}
		}
		return requiredChanges;
	}

	

}
