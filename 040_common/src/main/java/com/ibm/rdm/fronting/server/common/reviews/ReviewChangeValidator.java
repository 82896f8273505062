/*
 * Checks the diff of a Review resource against the review's lifecycle and returns one validation
 * error per rule broken. Each validateChanges call fills the table of allowed status transitions.
 * It then walks the property-value changes and the structural changes in the diff. Those rules
 * depend on the status the review had before the edit, which is read from the original model. A
 * diff with no original resource is treated as a creation and passes with no errors.
 */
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
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.StructureChangeValidationError;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Validates RDF changes to Review resources
 *
 */
public class ReviewChangeValidator implements IResourceChangeValidator {
	
	/**
	 * Allowed next statuses for each current status, as used by validateReviewStateTransition.
	 * Complete may move back to Started or Paused, while Finalized has no way out.
	 */
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_DRAFT = { ReviewStatus.Started };
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_STARTED = { ReviewStatus.Paused, ReviewStatus.Complete };
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_COMPLETE = { ReviewStatus.Started, ReviewStatus.Paused, ReviewStatus.Finalized };
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_PAUSED = { ReviewStatus.Started, ReviewStatus.Complete };
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_FINALIZED = new ReviewStatus[] {};
	
	/**
	 * Maps each current status to the array of statuses it may move to. It is instance state that
	 * validateChanges fills again on every call.
	 */
	private Map<ReviewStatus,ReviewStatus[]> validStateMap = new Hashtable<ReviewStatus,ReviewStatus[]>();
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator#validateChanges(com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor)
	 */
	@Override
	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		
		// The table must be filled before validatePropertyChanges looks up transitions in it.
		// Refilling it on every call only overwrites the same five entries.
		intialiseValidStateChangeMap();
		
		validatePropertyChanges(changes, errors);
		
		return errors;
	}

	private void intialiseValidStateChangeMap() {
		validStateMap.put(ReviewStatus.Draft, VALID_TRANSITIONS_FROM_DRAFT);
		validStateMap.put(ReviewStatus.Started, VALID_TRANSITIONS_FROM_STARTED);
		validStateMap.put(ReviewStatus.Paused, VALID_TRANSITIONS_FROM_PAUSED);
		validStateMap.put(ReviewStatus.Complete, VALID_TRANSITIONS_FROM_COMPLETE);
		validStateMap.put(ReviewStatus.Finalized, VALID_TRANSITIONS_FROM_FINALIZED);
	}

	private void validatePropertyChanges(IResourceDiffDescriptor changes, List<ValidationError> errors) {
		// With no original resource there is no earlier state to compare against, so a newly
		// created review is never rejected here.
		if (changes.getOriginalResource() == null) {
			return;
		}
		
		// Read once from the original model, so every rule below uses the status before the edit,
		// not the new one.
		ReviewStatus currentReviewStatus = getReviewStatusForCurrentReview(changes);
		
		for(IRDFPropertyValueChange propertyChange : changes.getChanges(IRDFPropertyValueChange.class)) {
			// Each change to reviewStatus is checked against the transition table, using its own
			// from and to values.
			if (propertyChange.getPropertyUri().equals(RRMReviews.reviewStatus.getURI())) {
				validateReviewStateTransition(propertyChange.getFrom(), propertyChange.getTo(), errors);
			}
			// A finalized review rejects every property change except to its status. Any status
			// change is still judged by the transition table above, whose entry for Finalized is
			// empty.
			if (ReviewStatus.Finalized == currentReviewStatus &&
					!propertyChange.getPropertyUri().equals(RRMReviews.reviewStatus.getURI())) {
	
				ReviewStateValidationError error = new ReviewStateValidationError(ReviewStatus.Finalized.getText(), propertyChange.getFrom(), propertyChange.getTo(), propertyChange.getPropertyUri());
				errors.add(error);
			}
			
			// While a review is Started, changing which artifact revision an artifact entry points
			// to (artifactId) is rejected.
			if (ReviewStatus.Started == currentReviewStatus &&
					propertyChange.getPropertyUri().equals(RRMReviews.artifactId.getURI())) {
				
				ReviewStateValidationError error = new ReviewStateValidationError(ReviewStatus.Started.getText(), propertyChange.getFrom(), propertyChange.getTo(), propertyChange.getPropertyUri());
				errors.add(error);
			}
		}
		
		for (IRDFStructuralChange structChange : changes.getChanges(IRDFStructuralChange.class)) {
			// Adding or removing an artifact entry is rejected while the review is Started or
			// Finalized, and allowed in Draft, Paused and Complete.
			if (structChange.getPropertyUri().equals(RRMReviews.hasArtifactReview.getURI()) &&
					(ReviewStatus.Started == currentReviewStatus || ReviewStatus.Finalized == currentReviewStatus)) {
				StructureChangeValidationError error = new StructureChangeValidationError( structChange.getChangeType(), structChange.getPropertyUri());
				errors.add(error);
			}
		}
	}

	/**
	 * Finds the review node in the original model and parses the text of its reviewStatus value.
	 */
	private ReviewStatus getReviewStatusForCurrentReview(IResourceDiffDescriptor changes) {
		Resource currentReviewResource = getResourceFromModel(changes.getOriginalResource(), RRMReviews.reviewClass);
		String currentReviewStatusString = currentReviewResource.getProperty(RRMReviews.reviewStatus).getObject().toString();

		return ReviewStatus.parseString(currentReviewStatusString);
	}
	
	private void validateReviewStateTransition(String currentReviewStatus, String updatedReviewStatus, List<ValidationError> errors) {
		ReviewStatus currentStatus = ReviewStatus.parseString(currentReviewStatus);
		ReviewStatus updatedStatus = ReviewStatus.parseString(updatedReviewStatus);
		
		// The transition passes only if the new status appears in the array listed for the current
		// status. For example, Draft to Complete finds only Started in the array and so adds an
		// error.
		ReviewStatus[] validStates = validStateMap.get(currentStatus);
		boolean isValidTransition = false;
		for (ReviewStatus reviewStatus : validStates) {
			if (reviewStatus == updatedStatus) {
				isValidTransition = true;
				break;
			}
		}
		if (!isValidTransition) {
			// The first argument is the raw from-status string, which fills the review-state slot
			// of the message, followed by the parsed display texts of both statuses.
			ReviewStateValidationError error = new ReviewStateValidationError(currentReviewStatus, currentStatus.getText(), updatedStatus.getText(), RRMReviews.reviewStatus.getURI());
			errors.add(error);
		}
	}
	
	/**
	 * Gets the specified resource that is of the specified RDF type, from the
	 * specified model.
	 * 
	 * @throws IllegalArgumentException
	 *             If no resource was found that was of the specified type.
	 * @return The specified resource.
	 */
	protected Resource getResourceFromModel(Model model,
			Resource rdfType) {
		// If several subjects have the given type, the loop keeps the last one the iterator
		// returns.
		ResIterator resIter = model.listSubjectsWithProperty(RDF.type, rdfType);
		Resource resouce = null;
		while (resIter.hasNext()) {
			resouce = resIter.nextResource();
		}
		// Callers rely on a non-null result, so a model with no resource of the type fails with a
		// localized IllegalArgumentException.
		if (resouce == null) {
			String msg = NLS.bind(CommonMessages.Error_No_Review_Resource_in_Model, new String[] {rdfType.getURI()});
			throw new IllegalArgumentException(msg);
		}
		return resouce;
	}

}
