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
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import jalvetec.com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import jalvetec.com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import jalvetec.com.ibm.rdm.fronting.server.common.validation.StructureChangeValidationError;
import jalvetec.com.ibm.rdm.fronting.server.common.validation.ValidationError;

/**
 * Validator implementation that enforces business rules around modifying the RDF content of a Review resource
 */
public class ReviewChangeValidator implements IResourceChangeValidator {

	/**
	 * Allowed next states for each review status. Finalized has an empty list, so any move out of
	 * Finalized is reported as an error.
	 */
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_DRAFT = {ReviewStatus.Started};
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_STARTED = {ReviewStatus.Paused, ReviewStatus.Complete};
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_COMPLETE = {ReviewStatus.Started, ReviewStatus.Paused,ReviewStatus.Finalized};
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_PAUSED = {ReviewStatus.Started, ReviewStatus.Complete};
	private static final ReviewStatus[] VALID_TRANSITIONS_FROM_FINALIZED = new ReviewStatus[0];
	
	private Map<ReviewStatus, ReviewStatus[]> validStateMap = new Hashtable<ReviewStatus, ReviewStatus[]>();
	
	@Override
	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		
		// The map is refilled on every call. Each put replaces the same keys, so repeated calls
		// leave it unchanged.
		intialiseValidStateChangeMap();
		
		validatePropertyChanges(changes, errors);
		
		return errors;
	}
	
	private void intialiseValidStateChangeMap() {

        this.validStateMap.put(ReviewStatus.Draft, VALID_TRANSITIONS_FROM_DRAFT);

        this.validStateMap.put(ReviewStatus.Started, VALID_TRANSITIONS_FROM_STARTED);

        this.validStateMap.put(ReviewStatus.Paused, VALID_TRANSITIONS_FROM_PAUSED);
        
        this.validStateMap.put(ReviewStatus.Complete, VALID_TRANSITIONS_FROM_COMPLETE);
        
        this.validStateMap.put(ReviewStatus.Finalized, VALID_TRANSITIONS_FROM_FINALIZED);
	}


	/**
	 * Collects errors without stopping, so a single diff can report several violations at once.
	 */
	private void validatePropertyChanges(IResourceDiffDescriptor changes, List<ValidationError> errors) {

		// no validation to be performed if creating
		if(changes.getOriginalResource() == null) {
			return;
		}
		
		// The status is read from the original model, so the rules below apply to the state before
		// this change. A change that finalizes the review is still checked against the earlier
		// state.
		ReviewStatus currentReviewStatus = getReviewStatusForCurrentReview(changes);
		
		for(IRDFPropertyValueChange propertyChange : changes.getChanges(IRDFPropertyValueChange.class)) {
			if(propertyChange.getPropertyUri().equals(RRMReviews.reviewStatus.getURI())) {
				validateReviewStateTransition(propertyChange.getFrom(), propertyChange.getTo(), errors);
			}
			
			// if the review is finalized, no properties should change except the state
			if(ReviewStatus.Finalized == currentReviewStatus && !propertyChange.getPropertyUri().equals(RRMReviews.reviewStatus.getURI())) {
				ReviewStateValidationError error = new ReviewStateValidationError(ReviewStatus.Finalized.getText(), propertyChange.getFrom(), propertyChange.getTo(), propertyChange.getPropertyUri());
				errors.add(error);
			}
			
			// if the review is started, the initiating artefact cannot be changed
			if(ReviewStatus.Started == currentReviewStatus && propertyChange.getPropertyUri().equals(RRMReviews.artifactId.getURI())) {
				ReviewStateValidationError error = new ReviewStateValidationError(ReviewStatus.Started.getText(), propertyChange.getFrom(), propertyChange.getTo(), propertyChange.getPropertyUri());
				errors.add(error);
			}
		}
		
		for(IRDFStructuralChange structChange : changes.getChanges(IRDFStructuralChange.class)) {
			if(structChange.getPropertyUri().equals(RRMReviews.hasArtifactReview.getURI())) {
				// Adding or removing artifact reviews is blocked while Started or Finalized, but
				// allowed while Draft, Paused or Complete.
				if(ReviewStatus.Started == currentReviewStatus || ReviewStatus.Finalized == currentReviewStatus) {
					StructureChangeValidationError error = new StructureChangeValidationError(structChange.getChangeType(), structChange.getPropertyUri());
					errors.add(error);
				}
			}
		}
	}
	
	private ReviewStatus getReviewStatusForCurrentReview(IResourceDiffDescriptor changes) {
		Resource currentReviewResource = getResourceFromModel(changes.getOriginalResource(), RRMReviews.reviewClass);
		// Throws NullPointerException if the review resource has no status property.
		String currentReviewStatusString = currentReviewResource.getProperty(RRMReviews.reviewStatus).getObject().toString();
		return ReviewStatus.parseString(currentReviewStatusString);
		
	}

	private void validateReviewStateTransition(String currentReviewStatus, String updatedReviewStatus, List<ValidationError> errors) {
		ReviewStatus currentStatus = ReviewStatus.parseString(currentReviewStatus);
		ReviewStatus updatedStatus = ReviewStatus.parseString(updatedReviewStatus);
		
		// If a status text does not parse to a known value, or has no map entry, validStates is
		// null and the loop throws.
		ReviewStatus[] validStates = this.validStateMap.get(currentStatus);
		
		// search for the updated state in the valid state list for the review current state
		boolean isValidTransition = false;
		for(ReviewStatus status : validStates) {
			if(status == updatedStatus) {
				isValidTransition = true;
				break;
			}
		}
		
		// if the state does not appear in list, then we have a validation error
		if(!isValidTransition) {
			ReviewStateValidationError error = new ReviewStateValidationError(currentReviewStatus, currentStatus.getText(), 
					updatedStatus.getText(), RRMReviews.reviewStatus.getURI());
			errors.add(error);
		}
		
	}
	
	/**
	 * Obtains a resource from a model, based on its rdf:type
	 * @param model RDF model to obtain the resource from
	 * @param rdfType rdf:type URI for the resource that is being requested
	 * @return the last resource found with the provided rdf:type
	 * @throws IllegalArgumentException if no resource with the provided rdf:type is found
	 */
	protected Resource getResourceFromModel(Model model, Resource rdfType) {
		// When several subjects share the type, the loop keeps the last one returned by the
		// iterator. The model should therefore hold a single review resource.
		ResIterator resIter = model.listSubjectsWithProperty(RDF.type, rdfType);
		Resource resouce = null;
		while(resIter.hasNext()) {
			resouce = resIter.nextResource();
		}
		if(resouce == null) {
			String msg = NLS.bind(CommonMessages.Error_No_Review_Resource_in_Model, new String[] {rdfType.getURI()});
			throw new IllegalArgumentException(msg);
		}
		return resouce;
	}

}
