package com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.RDFPropertyChange;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.validation.ICurrentParticipantResultUserInfo;
import com.ibm.rdm.fronting.server.common.validation.ICurrentReviewUserInfo;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.StateChangeValidatonError;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * This class shall validate the ParticipantResult resource as per Participant Result state model
 *
 */
public class ParticipantResultChangeValidator implements IResourceChangeValidator {

	/**
	 * Transition tables keyed by the current status; nothing moves into InProgress except from
	 * NotStarted, and Finalised is reachable only from a decided state.
	 */
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_NOT_STARTED = new ParticipantResultStatus[] {
			ParticipantResultStatus.InProgress, ParticipantResultStatus.Approved, ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Reviewed, ParticipantResultStatus.Abstained };
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_IN_PROGRESS = new ParticipantResultStatus[] {
			ParticipantResultStatus.NotStarted,ParticipantResultStatus.Approved, ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Reviewed, ParticipantResultStatus.Abstained  };
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_DISAPPROVED = new ParticipantResultStatus[] {
			ParticipantResultStatus.NotStarted,ParticipantResultStatus.Approved,
			ParticipantResultStatus.Reviewed, ParticipantResultStatus.Abstained, ParticipantResultStatus.Finalised  };
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_APPROVED = new ParticipantResultStatus[] {
			ParticipantResultStatus.NotStarted, ParticipantResultStatus.Disapproved,
			ParticipantResultStatus.Reviewed, ParticipantResultStatus.Abstained, ParticipantResultStatus.Finalised  };
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_REVIEWED = new ParticipantResultStatus[] {
			ParticipantResultStatus.NotStarted,ParticipantResultStatus.Abstained, ParticipantResultStatus.Approved,
			ParticipantResultStatus.Disapproved, ParticipantResultStatus.Finalised };
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_ABSTAINED = new ParticipantResultStatus[] {
			ParticipantResultStatus.NotStarted, ParticipantResultStatus.Approved,
			ParticipantResultStatus.Reviewed, ParticipantResultStatus.Disapproved, ParticipantResultStatus.Finalised  };
	/**
	 * Empty on purpose, so any change away from Finalised is rejected.
	 */
	private static final ParticipantResultStatus[] VALID_TRANSITIONS_FROM_FINALIZED = new ParticipantResultStatus[] {};

	// general state transition validity for Reviewers
	private static ParticipantResultStatus[] VALID_REVIEWER_STATES = new ParticipantResultStatus[] {
			ParticipantResultStatus.NotStarted, ParticipantResultStatus.InProgress, ParticipantResultStatus.Reviewed,
			ParticipantResultStatus.Abstained, ParticipantResultStatus.Finalised };
	// general state transition validity for Approvers
	private static ParticipantResultStatus[] VALID_APPROVER_STATES = new ParticipantResultStatus[] {
			ParticipantResultStatus.NotStarted, ParticipantResultStatus.InProgress, ParticipantResultStatus.Approved,
			ParticipantResultStatus.Disapproved, ParticipantResultStatus.Abstained, ParticipantResultStatus.Finalised };

	/**
	 * Used as the from-state for a newly added artifact result, which has no earlier status.
	 */
	private final static String UNINITIALIZED_RESULT_STATE_STRING = "";

	private Map<ParticipantResultStatus, ParticipantResultStatus[]> validStateMap = new Hashtable<ParticipantResultStatus, ParticipantResultStatus[]>();
	private Map<ReviewRole, ParticipantResultStatus[]> validRoleToStateMap = new Hashtable<ReviewRole, ParticipantResultStatus[]>();
	private Resource associatedReviewResource;
	public ICurrentParticipantResultUserInfo currentUser;
	
	/**
	 * @param reviewResource - the review which is having this participant result as one of its attribute.
	 */
	public ParticipantResultChangeValidator(Resource reviewResource, ICurrentParticipantResultUserInfo currentUserInfo) {

		associatedReviewResource = reviewResource;
		this.currentUser = currentUserInfo;
	}

	/**
	 * Errors are collected rather than thrown, so one call can report several problems; an
	 * unauthorised user gets only the single authorisation error.
	 */
	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes) {

		List<ValidationError> errors = new ArrayList<ValidationError>();

		// The maps are refilled on every call; putting the same keys again keeps them identical.
		intialiseValidStateChangeMap();
		
		intialiseValidReviewRoleToStateMap();
		
		// Only a participant, the review owner or a user with the
		// modify-any-review permission may update the result
		if( !currentUser.isParticipant() && !currentUser.isReviewOwner() && !currentUser.hasModifyAnyReviewRole() ) {
			
			// TODO : properly handle these!!
			UnathorisedReviewOrResultUpdateError error = 
				new UnathorisedReviewOrResultUpdateError(currentUser.getCurrentUserUrl());
			
			errors.add(error);
			
			return errors;
		}
		
		validatePropertyChanges(changes, errors);

		return errors;
	}


	private void validatePropertyChanges(IResourceDiffDescriptor changes, List<ValidationError> errors) {

		for (IRDFPropertyValueChange propertyChange : changes.getChanges(IRDFPropertyValueChange.class)) {

			// 1. Check that if the participant result status property has been updated, then
			// the new value must respect the rules of the state machine for participant result status
			//
			// TODO : remove the review-state checks from here since those will happen separately 
			//		  in the second part of this flow, and the order is somewhat confused here.
			//
			if (propertyChange.getPropertyUri().equals(RRMReviews.participantResultStatus.toString())) {
				
				// Check to see if the property change is valid, based on the role of the current 
				// user
				validateChangeAgainstReviewRole( errors, currentUser.getReviewRole(), propertyChange );
				
				// Applies to every caller, including the review owner, unlike the review-state
				// check that follows.
				validateResultStateTransition(propertyChange.getFrom(), propertyChange.getTo(), errors);
				
				// Check to see if this property change is valid, based on the review state
				validateResultStateChangeAgainstReviewState(currentUser, changes, errors, propertyChange);
				
			} else if (propertyChange.getPropertyUri().equals(RRMReviews.isDone.toString())) {	
				
				// Check to see if the isDone property update is valid, based on the current review state
				
				validateIsDoneStateChangeAgainstReviewState(currentUser, changes, errors, propertyChange);
			}
		}
		
		// separate the new added artifact results from the review's structure changes
		// in order to validate them against the review role and state
		for (IRDFStructuralChange artifactResultStructureChange : changes
				.getChanges(IRDFStructuralChange.class)) {
			if (artifactResultStructureChange.getPropertyUri().equals(
					RRMReviews.hasArtifactResult.toString())
					&& artifactResultStructureChange.getChangeType() == RDFStructureChangeType.Added) {					
				
				// New Artifact Result was added to the Review
				// It may or may not have set an initial result state while doing this
				// In either case, we need to validate that initial state against the review state
				// and against the current role of the user
				validateNewArtifactResultAgainstReviewRoleAndState(changes, errors,
						currentUser, artifactResultStructureChange);
			}
		}
	}
		


	/**
	 * Reads the review status from the review resource given at construction, not from the change
	 * set; a missing status property throws a NullPointerException.
	 */
	private void validateIsDoneStateChangeAgainstReviewState(
			ICurrentReviewUserInfo currentUser, IResourceDiffDescriptor changes,
			List<ValidationError> errors, IRDFPropertyValueChange propertyChange) {
		
		// Validate that the review state is set to STARTED
		// in order to validate that the participant is allowed to 
		// to mark itself as 'Done'.
		// Always allow this change if the user owns the review
		// or may modify any review.
		if ( !currentUser.isReviewOwner() && !currentUser.hasModifyAnyReviewRole() ) {
		
			// Read the review state that we're currently validating against
			Statement associatedReviewStateProp = associatedReviewResource.getProperty( 
					RRMReviews.reviewStatus );
			String associatedeviewStatusAsString = associatedReviewStateProp.getString();
			ReviewStatus associatedReviewStatus = ReviewStatus.parseString(associatedeviewStatusAsString);
			
			// Any status other than Started, including an unparsed one, is rejected.
			if (ReviewStatus.Started != associatedReviewStatus ) {
				
				StateChangeValidatonError error = new StateChangeValidatonError(
						propertyChange.getFrom(), propertyChange.getTo(),
						RRMReviews.isDone.getURI());
				 errors.add(error);
			}
		}
		 
	}


	private void validateResultStateChangeAgainstReviewState(
			ICurrentReviewUserInfo currentUser, IResourceDiffDescriptor changes,
			List<ValidationError> errors, IRDFPropertyValueChange propertyChange) {

		// TODO : review the code below and use of EnumMaps
		// to streamline the rule-based validations with that of the State Machine validations
		
		// Validate that the review state is set to STARTED
		// in order to validate that the participant is allowed to 
		// to change their result status
		if ( !currentUser.isReviewOwner() && !currentUser.hasModifyAnyReviewRole() ) {
		
			// Read the review state that we're currently validating against
			Statement associatedReviewStateProp = associatedReviewResource.getProperty( 
					RRMReviews.reviewStatus );
			String associatedeviewStatusAsString = associatedReviewStateProp.getString();
			ReviewStatus associatedReviewStatus = ReviewStatus.parseString(associatedeviewStatusAsString);
			
			if (ReviewStatus.Started != associatedReviewStatus ) {
				
				StateChangeValidatonError error = new StateChangeValidatonError(
						propertyChange.getFrom(), propertyChange.getTo(),
						RRMReviews.participantResultStatus.getURI());
				 errors.add(error);
			}
		}
		 
	}


	/**
	 * Only results that already carry a status are checked; the state-machine transition check is
	 * skipped because there is no earlier state.
	 */
	private void validateNewArtifactResultAgainstReviewRoleAndState(IResourceDiffDescriptor changes,
			List<ValidationError> errors, ICurrentParticipantResultUserInfo currentUser,
			IRDFStructuralChange artifactResultStructureChange) {
		
		// if the new artifact result has had its result status initialised,
		// we need to check that
		
		if (artifactResultStructureChange.getChangedNode().isResource()) {
			// Checked with isResource() first, so the cast is safe for this branch.
			Resource newArtifactResultResource = (Resource) artifactResultStructureChange.getChangedNode();
			
			
			Statement resultStatusProperty = newArtifactResultResource
					.getProperty(RRMReviews.participantResultStatus);
			if (resultStatusProperty != null) {
				
				// extract the initial state of the artifact result
			    String initialArtifactResultStatus = resultStatusProperty.getString();
			    
			    // create a dummy artifact result property change
			    // with an empty FROM state, as when the new artifact
			    // result is added, it does not have a publicized state
			    IRDFPropertyValueChange propChange = new RDFPropertyChange(artifactResultStructureChange.getResourceUri(), artifactResultStructureChange.getPropertyUri(), 
			    		UNINITIALIZED_RESULT_STATE_STRING, initialArtifactResultStatus);
			    
			    // Validate the initial state against the role of the user
			    validateChangeAgainstReviewRole(errors, currentUser.getReviewRole(), propChange);
			    
			    // Check to see if this property change is valid, based on the review state
				validateResultStateChangeAgainstReviewState(currentUser, changes, errors, propChange);
			}
		}
	}



	/**
	 * Validates a artifact result property change onto this review by a participant for a particular user role
	 * 
	 * @param errors
	 *            The list of errors that any create validation errors will be added to
	 * @param reviewRole
	 *            The user's role on the review
	 * @param propertyChange
	 *            The property change that is to be carried out
	 */
	private void validateChangeAgainstReviewRole(List<ValidationError> errors, String reviewRole,
			IRDFPropertyValueChange propertyChange) {
		
		validateResultStateAgainstReviewRole(reviewRole, propertyChange.getFrom(), propertyChange.getTo(), errors);
	}
	
	
	/**
	 * Validates a change of result state from one state to another 
	 * against the allowable state transitions that a user of a particular role
	 * is allowed to make on the artifact result.
	 * 
	 * The currentResultStatus may be null or the empty string.
	 * 
	 * @param reviewRoleStr
	 * @param currentResultStatus
	 * @param updatedResultStatus
	 * @param errors
	 */
	private void validateResultStateAgainstReviewRole(String reviewRoleStr, String currentResultStatus, 
			String updatedResultStatus,	List<ValidationError> errors ) {
		
		// Currently the update is only valid for the ParticipantResult to enter into a
		// state that is allowed by the role based rules
		
		// The current status is only converted to its display text when it is set;
		// a new artifact result has no current status.
		if (currentResultStatus != null && currentResultStatus.length() > 0) {
			ParticipantResultStatus currentStatus = ParticipantResultStatus
					.parseString(currentResultStatus);
			currentResultStatus = currentStatus.getIl8nText();
		}		
		
		ParticipantResultStatus updatedStatus = ParticipantResultStatus
				.parseString(updatedResultStatus);
		updatedResultStatus = updatedStatus.getIl8nText();

		ReviewRole reviewRole = ReviewRole.parseString( reviewRoleStr );
		
		// A role missing from the map gives null here and the loop below throws.
		ParticipantResultStatus[] validStates = validRoleToStateMap.get(reviewRole);
		
		boolean isStateValid = false;

		for (ParticipantResultStatus state : validStates) {
			if (state == updatedStatus) {
				isStateValid = true;
			}
		}

		if (!isStateValid) {
			ParticipantResultRoleBasedStateValidationError error = new ParticipantResultRoleBasedStateValidationError(
					reviewRole,	currentResultStatus, updatedResultStatus,
					RRMReviews.participantResultStatus.getURI());
			errors.add(error);
		}
	}

	private void validateResultStateTransition(String currentResultStatus,
			String updatedResultStatus, List<ValidationError> errors) {

		ParticipantResultStatus currentStatus = ParticipantResultStatus
				.parseString(currentResultStatus);

		ParticipantResultStatus updatedStatus = ParticipantResultStatus
				.parseString(updatedResultStatus);

		// An unknown current status gives null here and the loop throws.
		ParticipantResultStatus[] validStates = validStateMap.get(currentStatus);
		
		boolean isValidTransition = false;

		for (ParticipantResultStatus state : validStates) {
			if (state == updatedStatus) {
				isValidTransition = true;
			}
		}

		if (!isValidTransition) {
			ParticipantResultStateValidationError error = new ParticipantResultStateValidationError(
					currentStatus.getIl8nText(), updatedStatus.getIl8nText(),
					RRMReviews.participantResultStatus.getURI());
			errors.add(error);
		}
	}
	
	private void intialiseValidStateChangeMap() {
		
		validStateMap.put(ParticipantResultStatus.NotStarted, VALID_TRANSITIONS_FROM_NOT_STARTED );
		validStateMap.put(ParticipantResultStatus.InProgress, VALID_TRANSITIONS_FROM_IN_PROGRESS );
		validStateMap.put(ParticipantResultStatus.Approved, VALID_TRANSITIONS_FROM_APPROVED );
		validStateMap.put(ParticipantResultStatus.Disapproved, VALID_TRANSITIONS_FROM_DISAPPROVED );
		validStateMap.put(ParticipantResultStatus.Abstained, VALID_TRANSITIONS_FROM_ABSTAINED );
		validStateMap.put(ParticipantResultStatus.Reviewed, VALID_TRANSITIONS_FROM_REVIEWED );
		validStateMap.put(ParticipantResultStatus.Finalised, VALID_TRANSITIONS_FROM_FINALIZED );
	}
	
	private void intialiseValidReviewRoleToStateMap() {
		
		validRoleToStateMap.put(ReviewRole.RequiredReviewer, VALID_REVIEWER_STATES );
		validRoleToStateMap.put(ReviewRole.OptionalReviewer, VALID_REVIEWER_STATES );
		validRoleToStateMap.put(ReviewRole.Approver, VALID_APPROVER_STATES );
	}

	/**
	 * If several subjects have the type, the last one returned by the iterator wins; none at all
	 * throws IllegalArgumentException.
	 */
	protected Resource getResourceFromModel(Model model, Resource rdfType) {
		
		ResIterator resIter = model.listSubjectsWithProperty(RDF.type, rdfType);
		Resource resouce = null;
		while (resIter.hasNext()) {
			resouce = resIter.nextResource();
		}
		if (resouce == null) {
			String msg = NLS.bind(CommonMessages.Error_No_Review_Resource_in_Model, 
					new String[]{rdfType.getURI()});
			throw new IllegalArgumentException(msg);
		}
		return resouce;
	}
}
