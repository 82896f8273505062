/*
 * Checks a diff of a participant result against rules taken from the associated review's RDF model
 * and the current user. There are three rules: which result statuses the participant's review role
 * may set, which status transitions are allowed, and whether the review's status lets a non-owner
 * edit at all. validateChanges fills the two lookup maps, reads the participant from the updated
 * resource, then walks status and isDone value changes and any added artifact results. Every check
 * appends to one shared error list instead of throwing, so an empty list means the diff passed.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import jalvetec.com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import jalvetec.com.ibm.rdm.fronting.server.common.validation.StateChangeValidatonError;
import jalvetec.com.ibm.rdm.fronting.server.common.validation.ValidationError;

public class ParticipantResultChangeValidator implements IResourceChangeValidator{

	/**
	 * Each transition table lists the statuses reachable from one status. No table contains its
	 * own status, so a change whose from and to are equal fails. InProgress is reachable only from
	 * NotStarted, and Finalised cannot be reached from NotStarted or InProgress.
	 */
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_NOT_STARTED = 
		new ParticipantResultStatus[] { 
			ParticipantResultStatus.InProgress,  
			ParticipantResultStatus.Approved,
			ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Reviewed,
			ParticipantResultStatus.Abstained
		};
	
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_IN_PROGRESS = 
		new ParticipantResultStatus[] { 
			ParticipantResultStatus.NotStarted,  
			ParticipantResultStatus.Approved,
			ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Reviewed,
			ParticipantResultStatus.Abstained
		};

	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_DISAPPROVED = 
		new ParticipantResultStatus[] { 
			ParticipantResultStatus.NotStarted,  
			ParticipantResultStatus.Approved,
			ParticipantResultStatus.Abstained,
			ParticipantResultStatus.Finalised
		};
	
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_APPROVED = 
		new ParticipantResultStatus[] { 
			ParticipantResultStatus.NotStarted,  
			ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Abstained,
			ParticipantResultStatus.Finalised
		};
	
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_REVIEWED = 
		new ParticipantResultStatus[] { 
			ParticipantResultStatus.NotStarted,  
			ParticipantResultStatus.Abstained,
			ParticipantResultStatus.Finalised
		};
	
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_ABSTAINED = 
		new ParticipantResultStatus[] { 
			ParticipantResultStatus.NotStarted,  
			ParticipantResultStatus.Approved,
			ParticipantResultStatus.Reviewed,
			ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Finalised
		};

	/**
	 * An empty table, so every change away from Finalised is rejected.
	 */
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_FINALIZED = 
		new ParticipantResultStatus[0];
	
	
	/**
	 * Reviewers may set any status except Approved and Disapproved.
	 */
	private static ParticipantResultStatus[] VALID_REVIEWER_STATES =
		new ParticipantResultStatus[] {
			ParticipantResultStatus.NotStarted,
			ParticipantResultStatus.InProgress,
			ParticipantResultStatus.Reviewed,
			ParticipantResultStatus.Abstained,
			ParticipantResultStatus.Finalised
		};

	/**
	 * Approvers may set any status except Reviewed.
	 */
	private static ParticipantResultStatus[] VALID_APPROVER_STATES =
		new ParticipantResultStatus[] {
			ParticipantResultStatus.NotStarted,
			ParticipantResultStatus.InProgress,
			ParticipantResultStatus.Approved,
			ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Abstained,
			ParticipantResultStatus.Finalised
		};
	
	
	/**
	 * This is used to represent the initial 'state' of a Participant Result if no .status property
	 * exists for an Artifact result. 
	 */
	private static final String UNINITIALIZED_RESULT_STATE_STRING = "";

	/**
	 * Filled on every validateChanges call. Re-putting the same arrays leaves the content
	 * unchanged across calls.
	 */
	private Map<ParticipantResultStatus, ParticipantResultStatus[]> validStateMap = 
		new Hashtable<ParticipantResultStatus, ParticipantResultStatus[]>();

	/**
	 * Both reviewer roles share the reviewer list, and only the Approver role gets the approver
	 * list.
	 */
	private Map<ReviewRole, ParticipantResultStatus[]>validRoleToStateMap = 
		new Hashtable<ReviewRole, ParticipantResultStatus[]>();

	private Model associatedReviewModel;

	private String currentUserUrl;
	
	
	/**
	 * The review model must hold the review resource with owner and reviewStatus properties. The
	 * user URL is matched against the owner only by its last path segment.
	 */
	public ParticipantResultChangeValidator(final Model reviewModel, final String currentUserUrl) {
		this.associatedReviewModel = reviewModel;
		this.currentUserUrl = currentUserUrl;
	}
	
	public List<ValidationError> validateChanges(final IResourceDiffDescriptor changes) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		
		// Intialise the State transition data structures
		intialiseValidStateChangeMap();
		// Both maps must be filled before any check runs, because the role and transition checks
		// look their arrays up in them.
		intialiseValidReviewRoleToStateMap();
		
		// Extract the participant from the Updated Model
		NodeIterator nodeIter = 
			changes.getUpdatedResource().listObjectsOfProperty(RRMReviews.hasParticipant);
		String participantUri = null;
		// Only the first hasParticipant value is used. With none, participantUri stays null, and
		// Jena's createResource(null) then makes a fresh blank node that no participant entry
		// names, so no role check fires.
		if (nodeIter.hasNext()) {
			participantUri = nodeIter.nextNode().toString();
		}
		
		// Validate the changes to the participant result
		validatePropertyChanges(participantUri, changes, errors);
		
		return errors;
	}
	
	private void validatePropertyChanges(final String participantUri, 
								final IResourceDiffDescriptor changes, final List<ValidationError> errors) {
		// Creates a resource with the participant's URI in the review model, so the contributor
		// lookups below can match it.
		Resource participantAsJenaResource = associatedReviewModel.createResource(participantUri);
		
		// Validate the Participant Result Property changes
		for (IRDFPropertyValueChange propertyChange : changes.getChanges(IRDFPropertyValueChange.class)) {
			// Matched by the property's URI string. A status change gets the role, transition and
			// review-state checks, while an isDone change gets only the review-state check.
			if (propertyChange.getPropertyUri().equals(RRMReviews.participantResultStatus.toString())) {
				// Check Role
				validateChangeAgainstReviewRole(errors, participantAsJenaResource, propertyChange);
				
				// Now check the transition from one state to another
				validateResultStateTransition(propertyChange.getFrom(), propertyChange.getTo(), errors);
				
				// Now, check that this review is in a state where the participant can log a result
				validateResultStateChangeAgainstReviewState(changes, errors, propertyChange);
				
			} else if (propertyChange.getPropertyUri().equals(RRMReviews.isDone.toString())) {
				
				// Now, check that this review is in a state where the participant can log a result
				validateIsDoneStateChangeAgainstReviewState(changes, errors, propertyChange);
			}
		}
		
		// Validate any new Artifact Results
		for (IRDFStructuralChange artifactResultStructureChange : changes.getChanges(IRDFStructuralChange.class)) {
			// Only additions of hasArtifactResult are checked. Removals and other structural
			// changes pass without any check.
			if (artifactResultStructureChange.getPropertyUri().equals(RRMReviews.hasArtifactResult.toString()) &&
					artifactResultStructureChange.getChangeType() == RDFStructureChangeType.Added) {
			
				// Check Role
				validateNewArtifactResultAgainstReviewRoleAndState(changes, errors, 
						participantAsJenaResource, artifactResultStructureChange);

			}
		}
		
	}

	private void validateIsDoneStateChangeAgainstReviewState(
				final IResourceDiffDescriptor changes, final List<ValidationError> errors,
				final IRDFPropertyValueChange propertyChange) {
		// Is the Current User the owner of the Resource - IF so then they can update reviews regardless of status
		Resource associatedReviewResource = associatedReviewModel.getResource(changes.getResourceUri());
		Statement associatedReviewOwnerProp = associatedReviewResource.getProperty(RRMReviews.owner);
		// The review must have an owner, because this call reads the statement's object directly.
		String associatedReviewOwnerUrl = associatedReviewOwnerProp.getObject().toString();

		// Owner and user are compared by the text after the last "/". For example, "a/b/u42" and
		// "c/u42" both give "u42" and match. A URL with no "/" gives lastIndexOf -1, so the whole
		// string is compared.
		String reviewOwnerID = associatedReviewOwnerUrl.substring(associatedReviewOwnerUrl.lastIndexOf("/")+1);
		String currentUserID = currentUserUrl.substring(currentUserUrl.lastIndexOf("/")+1);
		
		// The review owner skips the review-state check entirely.
		if (reviewOwnerID.equals(currentUserID)) {
			return;
		}
		
		Statement associatedReviewStateProp = associatedReviewResource.getProperty(RRMReviews.reviewStatus);
		String associatedeviewStatusAsString = associatedReviewStateProp.getString(); 
		ReviewStatus associatedReviewStatus = ReviewStatus.parseString(associatedeviewStatusAsString);
		
		// only Started Reviews should be editable by non-owners
		if (ReviewStatus.Started != associatedReviewStatus) {
				StateChangeValidatonError error = new StateChangeValidatonError(propertyChange.getFrom(),
						propertyChange.getTo(),
						RRMReviews.isDone.getURI());
					errors.add(error);
		}
		
	}

	/**
	 * Same owner and review-state logic as the isDone check, but the error is tagged with the
	 * participantResultStatus URI.
	 */
	private void validateResultStateChangeAgainstReviewState(
									final IResourceDiffDescriptor changes,
									final List<ValidationError> errors,
									final IRDFPropertyValueChange propertyChange) {
		// Is the Current User the owner of the Resource - IF so then they can update reviews regardless of status
		Resource associatedReviewResource = associatedReviewModel.getResource(changes.getResourceUri());
		Statement associatedReviewOwnerProp = associatedReviewResource.getProperty(RRMReviews.owner);
		String associatedReviewOwnerUrl = associatedReviewOwnerProp.getObject().toString();
		String reviewOwnerID = associatedReviewOwnerUrl.substring(associatedReviewOwnerUrl.lastIndexOf("/")+1);
		String currentUserID = currentUserUrl.substring(currentUserUrl.lastIndexOf("/")+1);
		
		if (reviewOwnerID.equals(currentUserID)) {
			return;
		}
		
		Statement associatedReviewStateProp = associatedReviewResource.getProperty(RRMReviews.reviewStatus);
		String associatedeviewStatusAsString = associatedReviewStateProp.getString(); 
		ReviewStatus associatedReviewStatus = ReviewStatus.parseString(associatedeviewStatusAsString);
		
		// only Started Reviews should be editable by non-owners
		if (ReviewStatus.Started != associatedReviewStatus) {
				StateChangeValidatonError error = new StateChangeValidatonError(propertyChange.getFrom(),
						propertyChange.getTo(),
						RRMReviews.participantResultStatus.getURI());
					errors.add(error);
		}
	}

	private void validateNewArtifactResultAgainstReviewRoleAndState(
			final IResourceDiffDescriptor changes,
			final List<ValidationError> errors,
			Resource participantAsJenaResource, 
			final IRDFStructuralChange artifactResultStructureChange) {
		// Only resource nodes are checked. A literal, or an artifact result with no status
		// property, adds no error here.
		if (artifactResultStructureChange.getChangedNode().isResource()) {
			Resource newArtifactResultResource = 
				(Resource) artifactResultStructureChange.getChangedNode();
			Statement resultStatusProperty = 
				newArtifactResultResource.getProperty(RRMReviews.participantResultStatus);
			
			if (resultStatusProperty != null) {
				// The empty "from" value only travels into error objects, since both checks below
				// decide on the "to" status alone.
				String initialArtifactResultStatus = resultStatusProperty.getString();
				// The checks below take a property change, so the new result is wrapped as one
				IRDFPropertyValueChange propChange = 
					new RDFPropertyChange(artifactResultStructureChange.getResourceUri(),
							artifactResultStructureChange.getPropertyUri(),
							UNINITIALIZED_RESULT_STATE_STRING, initialArtifactResultStatus);
				
				validateChangeAgainstReviewRole(errors, participantAsJenaResource, propChange);
				
				// The Artifact Result state transition itself is not validated here, only its
				// validity against the overarching Review State.
				validateResultStateChangeAgainstReviewState(changes, errors, propChange);
			}
		}
	
	}

	private void validateChangeAgainstReviewRole(final List<ValidationError> errors,
			Resource participantAsJenaResource, 
			final IRDFPropertyValueChange propertyChange) {
		/**
		 * Search through the Participant Info Objects in the associated Review Model to find
		 * the a Participant Info (B-Node) where the Participant Info's dc:contributor is equal
		 * to the Participant Result Resource in question. 
		 */
		NodeIterator participantInfoNodes = associatedReviewModel.listObjectsOfProperty(RRMReviews.hasParticipant);
		// Scans every hasParticipant value in the whole review model, not just this review's. Each
		// entry naming this participant as contributor and carrying a role is validated. No
		// matching entry means no role error, while several matching entries can add the same
		// error more than once.
		while (participantInfoNodes.hasNext()) {
			RDFNode hasParticipantNode = participantInfoNodes.nextNode();
			if (hasParticipantNode.isResource()) {
				Resource hasParticipantBNodeResource =
					(Resource) hasParticipantNode;
				if (hasParticipantBNodeResource.hasProperty(DC.contributor, participantAsJenaResource) &&
					hasParticipantBNodeResource.hasProperty(RRMReviews.reviewRole)) {
					
					// ensure that the State Change is valid for the Role of the User as defined
					// in the Participant Info
					Statement dcContribProperty = hasParticipantBNodeResource.getProperty(DC.contributor);
					// hasProperty only proved that some contributor matches. getProperty may
					// return a different one when there are several, so such entries are skipped.
					if (!dcContribProperty.getObject().equals(participantAsJenaResource)) {
						continue;
					}
					
					Statement reviewRoleProperty = 
						hasParticipantBNodeResource.getProperty(RRMReviews.reviewRole);
					
					String reviewRoleValue = reviewRoleProperty.getObject().toString();
					
					validateResultStateAgainstReviewRole(reviewRoleValue,
							propertyChange.getFrom(), propertyChange.getTo(),
							errors);
				}
			}
		}
	}
	
	
	
	/**
	 * Only the new status is tested against the role's allowed list. The current status is carried
	 * only into the error. For example, an Approver setting Reviewed, or either reviewer role
	 * setting Approved, adds an error.
	 */
	private void validateResultStateAgainstReviewRole(String reviewRoleStr,
			String currentResultStatus, String updatedResultStatus,
			List<ValidationError> errors) {
		
		ParticipantResultStatus updatedStatus = ParticipantResultStatus.parseString(
				updatedResultStatus);
		ReviewRole reviewRole = ReviewRole.parseString(reviewRoleStr);
		
		ParticipantResultStatus[] validStates = validRoleToStateMap.get(reviewRole);
		
		boolean isStateValid = false;
		// The loop keeps going after a match, but the outcome is the same as stopping early.
		for (ParticipantResultStatus allowedStatus : validStates) {
			if (allowedStatus == updatedStatus) {
				isStateValid = true;
			}
		}
		
		if (!isStateValid) {
			ParticipantResultRoleBasedStateValidationError error = 
				new ParticipantResultRoleBasedStateValidationError(
					reviewRole,
					currentResultStatus,
					updatedResultStatus,
					RRMReviews.participantResultStatus.getURI());
			errors.add(error);
		}
	}

	/**
	 * Looks up the targets allowed from the current status. For example, NotStarted to Finalised
	 * is rejected, while Approved to Finalised is accepted.
	 */
	private void validateResultStateTransition(final String currentResultStatus,
			final String updatedResultStatus, 
			final List<ValidationError> errors) {
		ParticipantResultStatus currentStatus = ParticipantResultStatus.parseString(
				currentResultStatus);
		ParticipantResultStatus updatedStatus = ParticipantResultStatus.parseString(
				updatedResultStatus);
		
		ParticipantResultStatus[] validStates = validStateMap.get(currentStatus);
		
		boolean isValidTransition = false;
		for (ParticipantResultStatus allowedStatus : validStates) {
			if (allowedStatus == updatedStatus) {
				isValidTransition = true;
			}
		}
		
		if (!isValidTransition) {
			ParticipantResultStateValidationError error = 
				new ParticipantResultStateValidationError(
					currentResultStatus,
					updatedResultStatus,
					RRMReviews.participantResultStatus.getURI());
			errors.add(error);
		}
	}
	
	private void intialiseValidStateChangeMap() {
		validStateMap.put(ParticipantResultStatus.NotStarted, VALID_TRANSITIONS_FROM_NOT_STARTED);
		validStateMap.put(ParticipantResultStatus.InProgress, VALID_TRANSITIONS_FROM_IN_PROGRESS);
		validStateMap.put(ParticipantResultStatus.Approved, VALID_TRANSITIONS_FROM_APPROVED);
		validStateMap.put(ParticipantResultStatus.Disapproved, VALID_TRANSITIONS_FROM_DISAPPROVED);
		validStateMap.put(ParticipantResultStatus.Abstained, VALID_TRANSITIONS_FROM_ABSTAINED);
		validStateMap.put(ParticipantResultStatus.Reviewed, VALID_TRANSITIONS_FROM_REVIEWED);
		validStateMap.put(ParticipantResultStatus.Finalised,VALID_TRANSITIONS_FROM_FINALIZED);
	}

	private void intialiseValidReviewRoleToStateMap() {
		validRoleToStateMap.put(ReviewRole.RequiredReviewer, VALID_REVIEWER_STATES);
		validRoleToStateMap.put(ReviewRole.OptionalReviewer, VALID_REVIEWER_STATES);
		validRoleToStateMap.put(ReviewRole.Approver, VALID_APPROVER_STATES);
	}
	
	
	protected Resource getResourceFromModel(Model model, Resource rdfType) {
		// Jena's subject iteration order is not defined, so when several resources have the type,
		// which one ends up last is not fixed.
		ResIterator resIter = model.listSubjectsWithProperty(RDF.type, rdfType);
		Resource resouce = null;
        // iterate to the end; the last matching resource is used
        while (resIter.hasNext()) {
            resouce = resIter.nextResource();
        }
        
        // No resource of the type gives an IllegalArgumentException whose localized message names
        // the type URI.
        if (null == resouce) {
        	String msg = NLS.bind(
        			CommonMessages.Error_No_Review_Resource_in_Model, 
        			new String[] {rdfType.getURI()});
        	throw new IllegalArgumentException(msg);
        }
        
        return resouce;
	}

}
