/*
 * Holds one resource's before and after models, its title, URI and type URI, and the list of
 * changes between them, all fixed when the descriptor is built. Callers read the changes through
 * getChanges, which filters that list by change interface.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.ArrayList;
import java.util.List;

import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;

/**
 * Descriptor used to capture the changes to Review and Approval properties for some resource.
 * 
 *
 */
public class ReviewApprovalDiffDescriptor implements IResourceDiffDescriptor {

	/**
	 * Null when the descriptor describes a creation, as
	 * ParticipantResultDiffService.getCreationDescriptor passes null here.
	 */
	private Model originalResource;
	private Model updatedResource;
	private String resourceTitle;
	private String resourceUri;
	private String resourceTypeUri;
	private List<IRDFChange> changes;
	
	public ReviewApprovalDiffDescriptor(Model originalResource, Model updatedResource, String resourceTitle, String resourceUri,
			String resourceTypeUri, List<IRDFChange> changes) {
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

	/**
	 * Returns a new list in the stored order; an empty result means no change matched.
	 */
	public <T extends IRDFChange> List<T> getChanges(Class<T> changeType) {
		List<T> requiredChanges = new ArrayList<T>();
		for(IRDFChange change : changes) {
			// Only interfaces declared directly by the change's concrete class are compared, so a
			// type reached through a superclass or a superinterface does not match.
			Class<?>[] interfaces = change.getClass().getInterfaces();
			for(Class<?> implementedInterface : interfaces) {
				if(implementedInterface.equals(changeType)) {
					@SuppressWarnings("unchecked") // Safe since the implemented interface was checked above.
					T requiredChange = (T)change;
					requiredChanges.add(requiredChange);
					// Stops at the first match so each change is added at most once.
					break;
				}
			}
		}
		return requiredChanges;
	}
	
}
