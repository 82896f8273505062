package com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.validation.ICurrentReviewUserInfo;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.StructureChangeValidationError;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Defines a validator that when given a change representation will determine if the 
 * change contains an invalid combination of updates
 * The state map is initialised the contains the current state of the review as the key and a list of valid transition states as the value
 * The validation invokes the initialisation of the ValidStateMap via the intialiseValidStateChangeMap method so the transition values
 * are initialised then the validatePropertyChanges is used to validate the current changes to ensure the transition states are valid.
 *
 */
public class ReviewChangeValidator implements IResourceChangeValidator {

	/**
	 * Transition table: Finalized has no outgoing states, so any status change away from Finalized
	 * is rejected. Complete can go back to Started or Paused.
	 */
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_DRAFT = {ReviewStatus.Started};
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_STARTED = {ReviewStatus.Paused, ReviewStatus.Complete};
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_COMPLETE = {ReviewStatus.Started, ReviewStatus.Paused, ReviewStatus.Finalized};
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_PAUSED = {ReviewStatus.Started, ReviewStatus.Complete};
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_FINALIZED = new ReviewStatus[0];
	
	/**
	 * Refilled on every validateChanges call; put replaces existing entries, so repeated calls
	 * leave the same five entries.
	 */
	private Map<ReviewStatus, ReviewStatus[]> validStateMap = new Hashtable<ReviewStatus, ReviewStatus[]>();
	
	private ICurrentReviewUserInfo currentUserInfo;
	
	public ReviewChangeValidator(ICurrentReviewUserInfo currentUserInfo){
		this.currentUserInfo = currentUserInfo;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator#validateChanges(com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor)
	 */
	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes){
		
		List<ValidationError> errors = new ArrayList<ValidationError>();
		
		// Only the review owner or a holder of the modify-any-review role may change a review;
		// otherwise a single authorisation error is returned and no other rules are checked.
		if (!(currentUserInfo.isReviewOwner() || currentUserInfo.hasModifyAnyReviewRole())){
			errors.add(new UnathorisedReviewOrResultUpdateError(currentUserInfo.getCurrentUserUrl()));
			return errors;
		}
		
		// Must run before validatePropertyChanges, because validateReviewStateTransition reads the
		// map and would get null for every status if it were empty.
		intialiseValidStateChangeMap();
		
		validatePropertyChanges(changes, errors);
		
		return errors;
		
	}
	
	/*
	 * Initialises the valid transition state map
	 */
	private void intialiseValidStateChangeMap(){
		validStateMap.put(ReviewStatus.Draft, VALID_TRANSITIONS_FROM_DRAFT);
		validStateMap.put(ReviewStatus.Started, VALID_TRANSITIONS_FROM_STARTED);
		validStateMap.put(ReviewStatus.Paused, VALID_TRANSITIONS_FROM_PAUSED);
		validStateMap.put(ReviewStatus.Complete, VALID_TRANSITIONS_FROM_COMPLETE);
		validStateMap.put(ReviewStatus.Finalized, VALID_TRANSITIONS_FROM_FINALIZED);	
	}
	
	private void validatePropertyChanges(IResourceDiffDescriptor changes, List<ValidationError> errors){
		// No need to check anything if there is no original resource
		if (changes.getOriginalResource() == null) return;
		
		// Get the current Review Status
		ReviewStatus currentReviewStatus = getReviewStatusForCurrentReview(changes);
		
		// First validate the Property changes on the Review component in isolation to ensure that any updates are valid based on the current
		// state and also based on the value of the currently modified value.
		for(IRDFPropertyValueChange propertyChange: changes.getChanges(IRDFPropertyValueChange.class)){
			if (propertyChange.getPropertyUri().equals(RRMReviews.reviewStatus.getURI())){
				validateReviewStateTransition(propertyChange.getFrom(), propertyChange.getTo(), errors);	
			}
			
			// Once the stored status is Finalized, every property change except the status itself
			// is an error. The status change is still checked by the transition table, which
			// allows nothing from Finalized.
			if (ReviewStatus.Finalized == currentReviewStatus && !propertyChange.getPropertyUri().equals(RRMReviews.reviewStatus.getURI())){
				ReviewStateValidationError error = new ReviewStateValidationError(ReviewStatus.Finalized.getIl8nText(), propertyChange.getFrom(), propertyChange.getTo(), propertyChange.getPropertyUri());
				errors.add(error);
			}
				
			// The artifact id cannot be edited while the review is Started; in Draft, Paused or
			// Complete it can.
			if (ReviewStatus.Started == currentReviewStatus && propertyChange.getPropertyUri().equals(RRMReviews.artifactId.getURI())){
				ReviewStateValidationError error = new ReviewStateValidationError(ReviewStatus.Started.getIl8nText(), propertyChange.getFrom(), propertyChange.getTo(), propertyChange.getPropertyUri());
				errors.add(error);
			}
		}
		
		// Now validate any structural changes in Review objects - changes to the Artifacts of a Review
		// are not allowed while the Review is Started or Finalized.
		for(IRDFStructuralChange structChange: changes.getChanges(IRDFStructuralChange.class)){
			if (structChange.getPropertyUri().equals(RRMReviews.hasArtifactReview.getURI())  && 
					(ReviewStatus.Started == currentReviewStatus || ReviewStatus.Finalized == currentReviewStatus)){
				StructureChangeValidationError error = new StructureChangeValidationError(structChange.getChangeType(), structChange.getPropertyUri());
				errors.add(error);
			}
		}
	}
	
	/**
	 * Reads the status from the original model, not the changed one, so rules apply to the state
	 * before this update. Throws if the review has no status property or the text is not a known
	 * status.
	 */
	private ReviewStatus getReviewStatusForCurrentReview(IResourceDiffDescriptor changes){
		// Get the checked out Review in its current state
		Resource currentReviewResource = getResourceFromModel(changes.getOriginalResource(), RRMReviews.reviewClass);
		// Get the current review status of the checked out Review
		String currentReviewStatusString = currentReviewResource.getProperty(RRMReviews.reviewStatus).getObject().toString();
		return ReviewStatus.parseString(currentReviewStatusString);
	}
	
	private void validateReviewStateTransition(String currentReviewStatus, String updatedReviewStatus, List<ValidationError> errors){
		
		ReviewStatus currentStatus = ReviewStatus.parseString(currentReviewStatus);
		ReviewStatus updatedStatus = ReviewStatus.parseString(updatedReviewStatus);
		
		// Every ReviewStatus constant has an entry, so this is never null once the map is
		// initialised.
		ReviewStatus[] validStates = validStateMap.get(currentStatus);
		
		boolean isValidTransition = false;
		// Same-state updates such as Started to Started are not listed and count as invalid.
		for(ReviewStatus reviewStatus: validStates){
			if (reviewStatus == updatedStatus) {
				isValidTransition = true;
			}
		}
		
		 if (!isValidTransition) {
			 ReviewStateValidationError error = new ReviewStateValidationError(currentReviewStatus, currentStatus.getIl8nText(), 
					 updatedStatus.getIl8nText(), RRMReviews.reviewStatus.getURI());
				errors.add(error);
		 }	
	}
	
	/**
	 * Returns the last matching subject when several resources have the given type, and throws
	 * rather than returning null when there is none.
	 */
	protected Resource getResourceFromModel(Model model, Resource rdfType){
		ResIterator resIter = model.listSubjectsWithProperty(RDF.type, rdfType);
		Resource resouce = null;
		while (resIter.hasNext()){
			resouce = resIter.nextResource();
		}
		if (resouce == null){
			String msg = NLS.bind(CommonMessages.Error_No_Review_Resource_in_Model, new String[] {rdfType.getURI()});
			throw new IllegalArgumentException(msg);
		}
		return resouce;
	}
}
