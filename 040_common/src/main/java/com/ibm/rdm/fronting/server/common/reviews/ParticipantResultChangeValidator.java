/*
 * Checks a proposed change to a participant result against the review it belongs to and returns
 * the problems found as a list of errors. validateChanges fills two lookup tables and takes the
 * participant from the updated resource. It then runs three checks on each changed result status:
 * whether the participant's role allows the new status, whether the old-to-new move is a permitted
 * transition, and whether the review is Started. Changes to the done flag get only the
 * review-status check. Newly added artifact results get the role and review-status checks, with
 * the review model given to the constructor supplying the owner, status and participant entries.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.StateChangeValidatonError;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class ParticipantResultChangeValidator implements IResourceChangeValidator {

	/**
	 * Each VALID_TRANSITIONS array lists the statuses reachable from the status in its name. No
	 * array contains its own source status, so an unchanged value is rejected as a transition.
	 */
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_NOT_STARTED = { ParticipantResultStatus.InProgress, ParticipantResultStatus.Approved, ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Reviewed, ParticipantResultStatus.Abstained };
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_IN_PROGRESS = { ParticipantResultStatus.NotStarted, ParticipantResultStatus.Approved, ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Reviewed, ParticipantResultStatus.Abstained };
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_DISAPPROVED = { ParticipantResultStatus.NotStarted, ParticipantResultStatus.Approved, ParticipantResultStatus.Abstained,
	ParticipantResultStatus.Finalised};
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_APPROVED = { ParticipantResultStatus.NotStarted, ParticipantResultStatus.Disapproved, ParticipantResultStatus.Abstained,
	ParticipantResultStatus.Finalised};
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_REVIEWED = { ParticipantResultStatus.NotStarted,
	ParticipantResultStatus.Abstained, ParticipantResultStatus.Finalised };
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_ABSTAINED = { ParticipantResultStatus.NotStarted,
	ParticipantResultStatus.Approved, ParticipantResultStatus.Reviewed, ParticipantResultStatus.Disapproved, ParticipantResultStatus.Finalised };
	/**
	 * Empty, so any change away from Finalised fails the transition check.
	 */
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_FINALIZED = { };
	/**
	 * Reviewers may never hold Approved or Disapproved, and approvers may never hold Reviewed.
	 * These lists constrain only the target status, never the source.
	 */
	private static ParticipantResultStatus[] VALID_REVIEWER_STATES = { ParticipantResultStatus.NotStarted, ParticipantResultStatus.InProgress, ParticipantResultStatus.Reviewed, ParticipantResultStatus.Abstained, ParticipantResultStatus.Finalised};
	private static ParticipantResultStatus[] VALID_APPROVER_STATES = { ParticipantResultStatus.NotStarted, ParticipantResultStatus.InProgress, ParticipantResultStatus.Approved, ParticipantResultStatus.Disapproved, ParticipantResultStatus.Abstained, ParticipantResultStatus.Finalised};
	/**
	 * Stands in as the "from" value when a newly added artifact result is checked as if it were a
	 * status change.
	 */
	private static final String UNINITIALIZED_RESULT_STATE_STRING = "";
	/**
	 * Empty at construction and filled by the intialise methods at the start of each
	 * validateChanges call, so the private validate methods depend on that call order.
	 */
	private Map<ParticipantResultStatus, ParticipantResultStatus[]> validStateMap = new Hashtable<ParticipantResultStatus, ParticipantResultStatus[]>();
	private Map<ReviewRole, ParticipantResultStatus[]> validRoleToStateMap = new Hashtable<ReviewRole, ParticipantResultStatus[]>();
	private Model associatedReviewModel;
	/**
	 * Compared with the review owner by last path segment only, to let the owner bypass the
	 * review-status checks.
	 */
	private String currentUserUrl;
	
	public ParticipantResultChangeValidator(Model reviewModel, String currentUserUrl) {
		this.associatedReviewModel = reviewModel;
		this.currentUserUrl = currentUserUrl;
	}

	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		
		intialiseValidStateChangeMap();
		intialiseValidReviewRoleToStateMap();
		// Only the first hasParticipant value is used. If there is none, participantUri stays null
		// and is still passed on.
		NodeIterator nodeIter = changes.getUpdatedResource().listObjectsOfProperty(RRMReviews.hasParticipant);
		String participantUri = null;
		if ( nodeIter.hasNext() ) {
			participantUri = nodeIter.nextNode().toString();
		}
		validatePropertyChanges(participantUri, changes, errors);
								
		return errors;	
	}
	
	
	private void validatePropertyChanges( String participantUri, IResourceDiffDescriptor changes, List<ValidationError> errors) {
			Resource participantAsJenaResource = this.associatedReviewModel.createResource(participantUri);
			
			// A single status change can add up to three errors, one from each check, because all
			// three run without stopping early.
			for (IRDFPropertyValueChange propertyChange : changes.getChanges(IRDFPropertyValueChange.class)) {
				
				if (propertyChange.getPropertyUri().equals(RRMReviews.participantResultStatus.toString())) {
					validateChangeAgainstReviewRole(errors, participantAsJenaResource, propertyChange);
					validateResultStateTransition(propertyChange.getFrom(), propertyChange.getTo(), errors);
					validateResultStateChangeAgainstReviewState(changes, errors, propertyChange);
				} else if (propertyChange.getPropertyUri().equals(RRMReviews.isDone.toString())) {
					validateIsDoneStateChangeAgainstReviewState(changes, errors, propertyChange);
				}
			}
			for (IRDFStructuralChange artifactResultStructureChange : changes.getChanges(IRDFStructuralChange.class)) {
				// Only additions of hasArtifactResult are checked; removals and other structural
				// changes pass without errors.
				if (artifactResultStructureChange.getPropertyUri().equals(RRMReviews.hasArtifactResult.toString()) && artifactResultStructureChange.getChangeType() == RDFStructureChangeType.Added) {
					validateNewArtifactResultAgainstReviewRoleAndState(changes, errors, participantAsJenaResource, artifactResultStructureChange);
				}
			}
	}
	
	/**
	 * Rejects a done-flag change unless the review is Started, except for the review owner. The
	 * review resource must carry owner and reviewStatus, because getProperty results are
	 * dereferenced without null checks.
	 */
	private void validateIsDoneStateChangeAgainstReviewState(IResourceDiffDescriptor changes, List<ValidationError> errors, IRDFPropertyValueChange propertyChange) {
		Resource associatedReviewResource = this.associatedReviewModel.getResource(changes.getResourceUri());
		Statement associatedReviewOwnerProp = associatedReviewResource.getProperty(RRMReviews.owner);
		String associatedReviewOwnerUrl = associatedReviewOwnerProp.getObject().toString();
		// Takes the text after the final slash; with no slash, lastIndexOf gives -1, so the whole
		// string is used. For example, owner .../users/u1 and current user .../people/u1 both
		// reduce to u1 and match.
		String reviewOwnerID = associatedReviewOwnerUrl.substring(associatedReviewOwnerUrl.lastIndexOf("/") + 1);
		String currentUserID = currentUserUrl.substring(currentUserUrl.lastIndexOf("/") + 1);
		if (reviewOwnerID.equals(currentUserID)) {
			return;
		}
		Statement associatedReviewStateProp = associatedReviewResource.getProperty(RRMReviews.reviewStatus);
		String associatedeviewStatusAsString = associatedReviewStateProp.getString();
		ReviewStatus associatedReviewStatus = ReviewStatus.parseString(associatedeviewStatusAsString);

		if (ReviewStatus.Started != associatedReviewStatus){
			StateChangeValidatonError error = new StateChangeValidatonError(propertyChange.getFrom(), propertyChange.getTo(), RRMReviews.isDone.getURI());
			errors.add(error);
		}
	}
	
	/**
	 * Same owner bypass and Started check as the done-flag variant, but the error names the
	 * participantResultStatus property. It is reused for newly added artifact results.
	 */
	private void validateResultStateChangeAgainstReviewState(IResourceDiffDescriptor changes, List<ValidationError> errors, IRDFPropertyValueChange propertyChange) {
		Resource associatedReviewResource = this.associatedReviewModel.getResource(changes.getResourceUri());
		Statement associatedReviewOwnerProp = associatedReviewResource.getProperty(RRMReviews.owner);
		String associatedReviewOwnerUrl = associatedReviewOwnerProp.getObject().toString();
		String reviewOwnerID = associatedReviewOwnerUrl.substring(associatedReviewOwnerUrl.lastIndexOf("/") + 1);
		String currentUserID = currentUserUrl.substring(currentUserUrl.lastIndexOf("/") + 1);
		if (reviewOwnerID.equals(currentUserID)) {
			return;
		}
		Statement associatedReviewStateProp = associatedReviewResource.getProperty(RRMReviews.reviewStatus);
		String associatedeviewStatusAsString = associatedReviewStateProp.getString();
		ReviewStatus associatedReviewStatus = ReviewStatus.parseString(associatedeviewStatusAsString);

		if (ReviewStatus.Started != associatedReviewStatus){
			StateChangeValidatonError error = new StateChangeValidatonError(propertyChange.getFrom(), propertyChange.getTo(), RRMReviews.participantResultStatus.getURI());
			errors.add(error);
		}
	}
	
	/**
	 * Wraps the initial status of an added artifact result in a synthetic property change from the
	 * empty string, so the role and review-state checks can run on it. The transition table is not
	 * consulted here, and nodes that are not resources or have no status are skipped.
	 */
	private void validateNewArtifactResultAgainstReviewRoleAndState(IResourceDiffDescriptor changes, List<ValidationError> errors, Resource participantAsJenaResource,
			IRDFStructuralChange artifactResultStructureChange) {
		//a newly added result has no previous status, so the change goes from the uninitialised value
		
		if (artifactResultStructureChange.getChangedNode().isResource()) {
			Resource newArtifactResultResource = (Resource)artifactResultStructureChange.getChangedNode();
			Statement resultStatusProperty = newArtifactResultResource.getProperty(RRMReviews.participantResultStatus);
			
			if (resultStatusProperty != null) {
				String initialArtifactResultStatus = resultStatusProperty.getString();
				IRDFPropertyValueChange propChange = new RDFPropertyChange(artifactResultStructureChange.getResourceUri(), artifactResultStructureChange.getPropertyUri(), UNINITIALIZED_RESULT_STATE_STRING, initialArtifactResultStatus);
				
				validateChangeAgainstReviewRole(errors, participantAsJenaResource, propChange);
				validateResultStateChangeAgainstReviewState(changes, errors, propChange);
			}
		}
	}
	
	/**
	 * Scans every hasParticipant object anywhere in the review model, not just under one subject.
	 * For each entry whose contributor is this participant and which has a role, it checks the new
	 * status against that role. No matching entry means no error, and several matching entries
	 * mean several checks.
	 */
	private void validateChangeAgainstReviewRole(List<ValidationError> errors, Resource participantAsJenaResource, IRDFPropertyValueChange propertyChange) {
		NodeIterator participantInfoNodes = this.associatedReviewModel.listObjectsOfProperty(RRMReviews.hasParticipant);
		
		while (participantInfoNodes.hasNext()) {

			RDFNode hasParticipantNode = participantInfoNodes.nextNode();
			
			if (hasParticipantNode.isResource()) {
				Resource hasParticipantBNodeResource = (Resource)hasParticipantNode;
				if (hasParticipantBNodeResource.hasProperty(DC.contributor, participantAsJenaResource) && hasParticipantBNodeResource.hasProperty(RRMReviews.reviewRole)) {
					Statement dcContribProperty = hasParticipantBNodeResource.getProperty(DC.contributor);
					// Checks again against the single contributor statement returned by
					// getProperty, so an entry with several contributors counts only when that
					// statement names the participant.
					if (dcContribProperty.getObject().equals(participantAsJenaResource)) {
						Statement reviewRoleProperty = hasParticipantBNodeResource.getProperty(RRMReviews.reviewRole);
						String reviewRoleValue = reviewRoleProperty.getObject().toString();
						validateResultStateAgainstReviewRole(reviewRoleValue, propertyChange.getFrom(), propertyChange.getTo(), errors);
					}
				}
			}
		}
		
	}
	
	/**
	 * Looks up the statuses allowed for the parsed role and adds a role-based error if the new
	 * status is absent. For example, an Approver moving to Reviewed fails, because Reviewed is not
	 * in VALID_APPROVER_STATES.
	 */
	private void validateResultStateAgainstReviewRole(String reviewRoleStr, String currentResultStatus, String updatedResultStatus, List<ValidationError> errors) {
		ParticipantResultStatus updatedStatus = ParticipantResultStatus.parseString(updatedResultStatus);
		ReviewRole reviewRole = ReviewRole.parseString(reviewRoleStr);
		// Only RequiredReviewer, OptionalReviewer and Approver have entries in this map.
		ParticipantResultStatus[] validStates = this.validRoleToStateMap.get(reviewRole);
		boolean isStateValid = false;
		
		for (ParticipantResultStatus participantResultStatus : validStates) {
			if (participantResultStatus == updatedStatus) {
				isStateValid = true;
				break;
			}
		}
		
		if (!isStateValid) {
			ParticipantResultRoleBasedStateValidationError error = new ParticipantResultRoleBasedStateValidationError(reviewRole, currentResultStatus, updatedResultStatus, RRMReviews.participantResultStatus.getURI());
			errors.add(error);
		}
	}
	
	/**
	 * Looks up the statuses reachable from the current one and reports an error if the new status
	 * is not among them. For example, InProgress to Finalised fails because Finalised is absent
	 * from VALID_TRANSITIONS_FROM_IN_PROGRESS, while Approved to Finalised passes.
	 */
	private void validateResultStateTransition(String currentResultStatus, String updatedResultStatus, List<ValidationError> errors) {
		ParticipantResultStatus currentStatus = ParticipantResultStatus.parseString(currentResultStatus);
		ParticipantResultStatus updatedStatus = ParticipantResultStatus.parseString(updatedResultStatus);
		ParticipantResultStatus[] validStates = this.validStateMap.get(currentStatus);
		boolean isValidTransition = false;
		
		for (ParticipantResultStatus participantResultStatus : validStates) {
			
			if (participantResultStatus == updatedStatus) {
				isValidTransition = true;
				break;
			}
		}
		
		if (!isValidTransition) {
			ParticipantResultStateValidationError error = new ParticipantResultStateValidationError(currentResultStatus, updatedResultStatus, RRMReviews.participantResultStatus.getURI());
			errors.add(error);
		}
	}
	
	
	/**
	 * Repeated calls overwrite the same seven keys, so the map does not grow across validations.
	 */
	private void intialiseValidStateChangeMap() {
		
		this.validStateMap.put(ParticipantResultStatus.NotStarted, VALID_TRANSITIONS_FROM_NOT_STARTED);
		this.validStateMap.put(ParticipantResultStatus.InProgress, VALID_TRANSITIONS_FROM_IN_PROGRESS);
		this.validStateMap.put(ParticipantResultStatus.Approved, VALID_TRANSITIONS_FROM_APPROVED);
		this.validStateMap.put(ParticipantResultStatus.Disapproved, VALID_TRANSITIONS_FROM_DISAPPROVED);
		this.validStateMap.put(ParticipantResultStatus.Abstained, VALID_TRANSITIONS_FROM_ABSTAINED);
		this.validStateMap.put(ParticipantResultStatus.Reviewed, VALID_TRANSITIONS_FROM_REVIEWED);
		this.validStateMap.put(ParticipantResultStatus.Finalised, VALID_TRANSITIONS_FROM_FINALIZED);
	}
	
	/**
	 * Both reviewer roles share one array, so any change to the reviewer states affects the two
	 * roles alike.
	 */
	private void intialiseValidReviewRoleToStateMap() {
		
		this.validRoleToStateMap.put(ReviewRole.RequiredReviewer, VALID_REVIEWER_STATES);
		this.validRoleToStateMap.put(ReviewRole.OptionalReviewer, VALID_REVIEWER_STATES);
		this.validRoleToStateMap.put(ReviewRole.Approver, VALID_APPROVER_STATES);
	}
	
	//returns the last resource of the given type; throws if the model has none
	protected Resource getResourceFromModel( Model model, Resource rdfType ) {
		ResIterator resIter = model.listSubjectsWithProperty(RDF.type, rdfType);
		Resource resouce = null;
		// Keeps overwriting resouce, so the result is whichever matching subject the iterator
		// returns last.
		while (resIter.hasNext()) {
			 resouce = resIter.nextResource();
		}
		if ( resouce == null ) {
			String msg = NLS.bind(CommonMessages.Error_No_Review_Resource_in_Model, new String[] { rdfType.getURI() } );
			throw new IllegalArgumentException( msg );
			}
		return resouce;
	}

}
