package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.RDFStructuralChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;

/**
 * Builds diff descriptors for a Participant Result resource: isDone changes, Artifact Result
 * status changes, and added Artifact Results.
 */
public class ParticipantResultDiffService extends ReviewApprovalDiffServiceBase {

	public ParticipantResultDiffService() {
	}
	
	/**
	 * Both models must hold a participant result resource, or getResourceFromModel throws
	 * IllegalArgumentException.
	 */
	public IResourceDiffDescriptor getDiffDescriptor(Model fromModel, Model toModel) {
		Resource resource = getResourceFromModel(fromModel, RRMReviews.participantResultClass);
		String title = getTitle(resource);
		String uri = resource.getURI();
		String type = getRdfTypeForResource(resource);
		
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		// The isDone change, when present, is always listed before the status changes.
		IRDFPropertyValueChange isDoneChange = getIsDonePropertyChange(fromModel, toModel);
		if(isDoneChange != null)
			changes.add(isDoneChange);
		changes.addAll(getStatusPropertyChanges(fromModel, toModel));
		
		return new ReviewApprovalDiffDescriptor(fromModel, toModel, title, uri, type, changes);
	}

	@Override
	public IResourceDiffDescriptor getCreationDescriptor(Model toModel) {
		Resource resource = getResourceFromModel(toModel, RRMReviews.participantResultClass);
		String title = getTitle(resource);
		String uri = resource.getURI();
		String type = getRdfTypeForResource(resource);

		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		// A null from model makes isDone compare against "false", so a new result that starts not
		// done records no isDone change.
		IRDFPropertyValueChange isDoneChange = getIsDonePropertyChange(null, toModel);
		if(isDoneChange != null)
			changes.add(isDoneChange);
		// With no from model every Artifact Result counts as added, so creation yields only
		// structural changes.
		changes.addAll(getStatusPropertyChanges(null, toModel));
		
		return new ReviewApprovalDiffDescriptor(null, toModel, title, uri, type, changes);
	}

	/**
	 * The user is the last path segment of the participant URL, e.g. ".../users/bob" gives "bob".
	 * Throws NullPointerException if either property is absent.
	 */
	protected String getTitle(Resource resource) {
		String userUrl = resource.getProperty(RRMReviews.hasParticipant).getObject().toString();
		String user = userUrl.substring(userUrl.lastIndexOf("/") + 1);
		String review = resource.getProperty(RRMReviews.associatedReview).getObject().toString();
		String title = NLS.bind(
				CommonMessages.Participant_Result_Diff_Title,
				new String[] {user, review});
		return title;
	}

/**
 * Returns null when isDone is unchanged; the from value defaults to "false" when there is no from
 * model.
 */
private IRDFPropertyValueChange getIsDonePropertyChange(Model fromModel, Model toModel) {
		
		IRDFPropertyValueChange propertyChange = null;
		String fromIsDone = null;
		if(fromModel != null) {
			Resource fromResource = getResourceFromModel(fromModel, RRMReviews.participantResultClass);
			fromIsDone = fromResource.getProperty(RRMReviews.isDone).getString();			
		} else {
			fromIsDone = String.valueOf(false);
		}
		Resource toResource = getResourceFromModel(toModel, RRMReviews.participantResultClass);
		String toIsDone = toResource.getProperty(RRMReviews.isDone).getString();
		// Values are compared as strings, so "true" and "TRUE" count as different.
		if(!fromIsDone.equals(toIsDone))
			propertyChange = new RDFPropertyChange(toResource.getURI(), RRMReviews.isDone.getURI(), fromIsDone, toIsDone);
		
		return propertyChange;
	}
	
	/**
	 * Looks for changes to the Status of the individual Artifact Result resources within this
	 * Participant Result Resource
	 * 
	 * @param fromModel The from model.
	 * @param toModel The to model.
	 * @return The list of Status property changes.
	 */
	private List<IRDFChange> getStatusPropertyChanges(
			Model fromModel, Model toModel) {
		Resource toResource = getResourceFromModel(toModel, RRMReviews.participantResultClass);
		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		
		// Structure to store all of the relevant From and to Artifact Result resources
		Map<String, Resource> fromChanges = new Hashtable<String, Resource>();
		Map<String, Resource> toChanges = new Hashtable<String, Resource>();
		
		// First, look through and store all of the individual
		// artifact result resources in a map keyed by their ID,
		// so that individual Artifact Results are only compared
		// against themselves regardless of their order.
		getArtifactResultChanges(fromModel, fromChanges);
		getArtifactResultChanges(toModel, toChanges);
		
		// Now evaluate each of the changes created
		// in order to categorise them by Structural or Property.
		for (String artifactId : fromChanges.keySet()) {
			if (fromChanges.containsKey(artifactId)
					&& ( !toChanges.containsKey(artifactId)) )
			{
				// Removed Artifact Results are not recorded.
				continue;
			}
			else if(fromChanges.containsKey(artifactId)
					&& toChanges.containsKey(artifactId)) {
				// Just a simple status change.
				Resource fromArtifactResultResource = fromChanges.get(artifactId);
				Resource toArtifactResultResource = toChanges.get(artifactId);
				// Both Artifact Results must carry a status, or this throws NullPointerException.
				String fromStatus = fromArtifactResultResource.getProperty(RRMReviews.participantResultStatus).getString();
				String toStatus = toArtifactResultResource.getProperty(RRMReviews.participantResultStatus).getString();
				if(!fromStatus.equals(toStatus)) { // Don't record once we know the statuses are the same
					// Status change URIs are the participant result URI plus "#" and the artifact
					// ID.
					String uri = toResource.getURI() + '#' + artifactId;
					IRDFPropertyValueChange propertyChange = new RDFPropertyChange(uri,
								RRMReviews.participantResultStatus.getURI(), fromStatus, toStatus);
					changes.add(propertyChange);
				}
			}
		}

		// Artifacts only in the to model become Added structural changes whose subject is the
		// participant result URI.
		for (String artifactId : toChanges.keySet()) {
			if(!fromChanges.containsKey(artifactId) 
					&& toChanges.containsKey(artifactId)) {
				Resource resource = toChanges.get(artifactId);
				IRDFStructuralChange structuralChange =
					new RDFStructuralChange(toResource.getURI(),
							RRMReviews.hasArtifactResult.getURI(),
							RDFStructureChangeType.Added, resource);
				changes.add(structuralChange);
			}
		}
		return changes;
	}

	/**
	 * Collects the Artifact Results within the pr: resource, keyed by their artifact ID
	 * @param prModel The Participant Result model; nothing is collected when it is null.
	 * @param artifactResultChanges The map that receives the Artifact Results within this pr: resource
	 */
	private void getArtifactResultChanges(Model prModel, 
			Map<String, Resource> artifactResultChanges) {
			// A null model leaves the map empty, which makes every to-model artifact count as
			// added.
			if(prModel == null) return;
			ResIterator resItr = prModel.listSubjectsWithProperty(RDF.type,
		    		RRMReviews.artifactResultClass);
			while (resItr.hasNext()) {
				Resource artifactResultResource = resItr.nextResource();
				// Duplicate artifact IDs overwrite each other, so the last one iterated wins.
				String artifactId = artifactResultResource.getProperty(RRMReviews.artifactId).getString();		
				artifactResultChanges.put(artifactId, artifactResultResource);
			}
	}

}
