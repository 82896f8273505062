package com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import com.ibm.rdm.fronting.server.common.diff.RDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Builds the diff for a participant result. It reports one isDone property change plus one status
 * change per artifact result, matched on artifactId. Artifact results that are new on the updated
 * side are reported as Added structural changes.
 */
public class ParticipantResultDiffService extends ReviewApprovalDiffServiceBase{


	public ParticipantResultDiffService()
	{		
	}

	@Override
	public IResourceDiffDescriptor getDiffDescriptor(Model fromModel,
			Model toModel) {
		// The title, URI and type come from the original model. getResourceFromModel throws
		// IllegalArgumentException if that model holds no participant result.
		Resource resource = getResourceFromModel(fromModel, RRMReviews.participantResultClass);
		String title = getTitle(resource);
		String uri = resource.getURI();
		String type = getRdfTypeForResource(resource);		
		List<IRDFChange> changes = new ArrayList<IRDFChange>();	
		
		//Handle the Participant Result isDone property
		IRDFPropertyValueChange isDoneChange = getIsDonePropertyChange(fromModel, toModel);
		if (isDoneChange != null)
			changes.add(isDoneChange);
		
		//Handle the ArtifactResult status modified or added
		changes.addAll(getStatusPropertyChanges(fromModel, toModel));		
		
		return new ReviewApprovalDiffDescriptor(fromModel, toModel, title, uri, type, changes);
	}

	@Override
	public IResourceDiffDescriptor getCreationDescriptor(Model toModel) {
		Resource resource = getResourceFromModel(toModel, RRMReviews.participantResultClass);
		String title = getTitle(resource);
		String uri = resource.getURI();
		String type = getRdfTypeForResource(resource);	
		// With no original model, isDone is compared against "false", so a result created as done
		// reports false to true. Every artifact result in the new model is reported as Added.
		List<IRDFChange> changes = new ArrayList<IRDFChange>();			
		
		//Handle the Participant Result isDone property
		IRDFPropertyValueChange isDoneChange = getIsDonePropertyChange(null, toModel);
		if (isDoneChange != null)
			changes.add(isDoneChange);
		
		changes.addAll(getStatusPropertyChanges(null, toModel));
		
		return new ReviewApprovalDiffDescriptor(null, toModel, title, uri, type, changes);
	}

	/**
	 * Both hasParticipant and associatedReview must be present. Jena returns null for a missing
	 * property, so getObject() would fail here.
	 */
	protected String getTitle(Resource resource) {
		
		//The participant name is taken as the final component of the participant url.
		String userUrl = resource.getProperty(RRMReviews.hasParticipant).getObject().toString();
		String user = userUrl.substring(userUrl.lastIndexOf("/") +1);
		String review = resource.getProperty(RRMReviews.associatedReview).getObject().toString();
		return NLS.bind(CommonMessages.Participant_Result_Diff_Title, new String[] {user, review});
	}

	private IRDFPropertyValueChange getIsDonePropertyChange(Model fromModel,
			Model toModel) {

		IRDFPropertyValueChange propertyChange = null;
		
		String fromIsDone = null;
		if (fromModel != null)
		{
			Resource fromResource = getResourceFromModel(fromModel, RRMReviews.participantResultClass);
			// The values are compared as plain strings, so "true" and "TRUE" count as a change.
			fromIsDone = fromResource.getProperty(RRMReviews.isDone).getString();
		}
		else
		{
			// A missing original is treated as not done.
			fromIsDone = String.valueOf(false);
		}
		Resource toResource = getResourceFromModel(toModel, RRMReviews.participantResultClass);
		String toIsDone = toResource.getProperty(RRMReviews.isDone).getString();
		
		// Equal values return null, and the caller skips adding a change.
		if (!fromIsDone.equals(toIsDone))
		{
			propertyChange = new RDFPropertyChange(toResource.getURI(), RRMReviews.isDone.getURI(), fromIsDone, toIsDone);					
		}

		return propertyChange;
	}
	private List<IRDFChange> getStatusPropertyChanges(Model fromModel,
			Model toModel) {

		Resource toResource = getResourceFromModel(toModel, RRMReviews.participantResultClass);

		List<IRDFChange> changes = new ArrayList<IRDFChange>();
		//We need to compare the from changes and the to changes to determine which nodes
		//have been modified
		Map<String, Resource> fromChanges = new Hashtable<String, Resource>();
		Map<String, Resource> toChanges = new Hashtable<String, Resource>();
		
		// Both maps are keyed by artifactId. A null model leaves its map empty, so every entry on
		// the other side looks new.
		getArtifactResultChanges(fromModel, fromChanges);			
		getArtifactResultChanges(toModel, toChanges);

		//Now compare modified entries with entries in the original.
		//If the entry is not contained in the original, it must
		//have been created as part of this modification. If is it
		//contained, then compare the properties and add the property
		//structure changes
		for (String artifactId : fromChanges.keySet()) {
			if (fromChanges.containsKey(artifactId) && !toChanges.containsKey(artifactId))
			{
				//NOTE - This has just been removed. We don't currently support removing ArtifactResults
			}
			if (fromChanges.containsKey(artifactId) && toChanges.containsKey(artifactId))
			{
				Resource fromArtifactResultResource = fromChanges.get(artifactId);
				Resource toArtifactResultResource = toChanges.get(artifactId);
				
				// Artifact results found on both sides must each carry a status property.
				String fromStatus = fromArtifactResultResource.getProperty(RRMReviews.participantResultStatus).getString();
				String toStatus = toArtifactResultResource.getProperty(RRMReviews.participantResultStatus).getString();
				
				//Now check the status for any property changes
				if (!fromStatus.equals(toStatus))
				{									
					// The change URI is the participant result URI plus "#" and the artifact id,
					// for example "<result-uri>#A1".
					String uri = toResource.getURI() + "#" + artifactId;
					IRDFPropertyValueChange propertyChange = new RDFPropertyChange(uri, RRMReviews.participantResultStatus.getURI(), fromStatus, toStatus);					
					changes.add(propertyChange);
				}
			}
		}
		
		//Now check for anything new that has been added to the ArtifactResults
		for (String artifactId : toChanges.keySet()) {
			// Ids that appear only in the updated model become Added changes under
			// hasArtifactResult, carrying the whole artifact result resource.
			if (!fromChanges.containsKey(artifactId) && (toChanges.containsKey(artifactId)))
			{
				Resource resource = toChanges.get(artifactId);
				IRDFStructuralChange structuralChange = new RDFStructuralChange(toResource.getURI(), RRMReviews.hasArtifactResult.getURI(), RDFStructureChangeType.Added, resource);
				changes.add(structuralChange);
			}
		}
		
		return changes;
	}

	/**
	 * If two artifact results share an artifactId, the one iterated last replaces the earlier one.
	 */
	private void getArtifactResultChanges(Model prModel,
			Map<String, Resource> artifactResultChanges) {
		if (prModel == null)
		{
			return;
		}
		
		ResIterator resItr = prModel.listSubjectsWithProperty(RDF.type, RRMReviews.artifactResultClass);
		while (resItr.hasNext()) {
			Resource artifactResultResource = resItr.nextResource();	
			String artifactId = artifactResultResource.getProperty(RRMReviews.artifactId).getString();
			artifactResultChanges.put(artifactId, artifactResultResource);
		}		
	}

	
}
