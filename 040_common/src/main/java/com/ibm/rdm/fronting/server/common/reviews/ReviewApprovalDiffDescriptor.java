package com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * This holds one resource diff. The changes list is stored as passed in, not copied.
 */
public class ReviewApprovalDiffDescriptor implements IResourceDiffDescriptor {

	private Model originalResource;	
	private Model updatedResource;
	private String resourceTitle;
	private String resourceUri;
	private String resourceTypeUri;
	private List<IRDFChange> changes;
	
	
	/**
	 * Creates a new Review Approval Diff Descriptor
	 * @param originalResource - The resource prior to the change, null indicates this is new
	 * @param updatedResource - The resource after the change
	 * @param resourceTitle - A resource title to display in the ui.
	 * @param resourceUri - The URI of the resource that has changed
	 * @param resourceTypeUri - The rdf:type URI of the resource
	 * @param changes - A List of one or more changes to the resource
	 */
	public ReviewApprovalDiffDescriptor(Model originalResource, Model updatedResource, String resourceTitle, String resourceUri, String resourceTypeUri, List<IRDFChange> changes) {
		this.originalResource = originalResource;
		this.updatedResource = updatedResource;
		this.resourceTitle = resourceTitle;
		this.resourceUri = resourceUri;
		this.resourceTypeUri = resourceTypeUri;
		this.changes = changes;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor#getResourceTitle()
	 */
	public String getResourceTitle() {
		return resourceTitle;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor#getResourceUri()
	 */
	public String getResourceUri() {
		return resourceUri;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor#getResourceTypeUri()
	 */
	public String getResourceTypeUri() {
		return resourceTypeUri;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor#getOriginalResource()
	 */
	public Model getOriginalResource() {
		return originalResource;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor#getUpdatedResource()
	 */
	public Model getUpdatedResource() {
		return updatedResource;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor#getChanges()
	 */
	public <T extends IRDFChange> List<T> getChanges(Class<T> changeType) {
		// Only interfaces declared directly on the change's class are checked. A superinterface,
		// an interface inherited from a superclass, or a concrete class passed as changeType never
		// matches and gives an empty list.
		List<T> requiredChanges = new ArrayList<T>();
		for (IRDFChange change : changes)
		{
			for (Class implementedInterface : change.getClass().getInterfaces())
			{
				if (implementedInterface.equals(changeType))
				{
					// The unchecked cast holds because the matched interface is changeType itself.
					requiredChanges.add((T)change);
					break;
				}
			}
		}
		return requiredChanges;
	}

}
