package com.ibm.rdm.fronting.server.services.projecttemplates.internal.validation;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeDiffDescriptor;

import java.util.List;

/**
 * Contains the list of changes that need to be applied to a project template
 * 
 *
 */
public class ProjectTemplateDiffDescriptor implements IResourceDiffDescriptor {
	
	/**
	 * All calls are forwarded to this descriptor, which is built once in the constructor.
	 */
	private IResourceDiffDescriptor typeDescriptor = null;
	
	/**
	 * Creates a new project template diff descriptor from the given parameters
	 * 
	 * @param fromModel
	 * @param toModel
	 * @param resourceUri
	 * @param resourceTypeUri
	 * @param changes
	 */
	public ProjectTemplateDiffDescriptor(Model fromModel, Model toModel, String resourceUri, String resourceTypeUri, List<IRDFChange> changes) {
		// The argument passed as null is the one between the two models and the resource URI.
		typeDescriptor = new TypeDiffDescriptor(fromModel, toModel, null, resourceUri, resourceTypeUri, changes);
	}

	@Override
	public <T extends IRDFChange> List<T> getChanges(Class<T> changeType) {
		return typeDescriptor.getChanges(changeType);
	}

	@Override
	public Model getOriginalResource() {
		return typeDescriptor.getOriginalResource();
	}

	@Override
	public String getResourceTitle() {
		return typeDescriptor.getResourceTitle();
	}

	@Override
	public String getResourceTypeUri() {
		return typeDescriptor.getResourceTypeUri();
	}

	@Override
	public String getResourceUri() {
		return typeDescriptor.getResourceUri();
	}

	@Override
	public Model getUpdatedResource() {
		return typeDescriptor.getUpdatedResource();
	}
}
