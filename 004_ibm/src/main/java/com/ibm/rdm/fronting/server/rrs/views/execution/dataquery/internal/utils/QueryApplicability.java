package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils;

/**
 * Accumulates flags over all fields of a query; flags are only ever set to true, so the order in
 * which fields are registered does not matter.
 */
public final class QueryApplicability {

	private boolean bArtifactFieldsExist = false;
	private boolean bArtifactFieldsExistInFilter = false;
	private boolean bBindingFieldsExist = false;
	private boolean bBindingFieldsExistInFilter = false;
	private boolean bLinkFieldsExistInSelect = false;
	private boolean bLinkIncomingFieldsExist = false;
	private boolean bLinkOutgoingFieldsExist = false;

	
	public enum FieldLocation {
		SELECTION, FILTER, SORT
	}
	
	/**
	 * Call once per field occurrence; a field used in several locations should be registered for
	 * each of them.
	 */
	public void setApplicability( int nApplicability, FieldLocation fieldLocation) {
		// if it is an artifact attribute definition, set bArtifactFieldsExist
		if( FieldApplicability.artifact( nApplicability ) ){
			bArtifactFieldsExist = true;
			// if it is in filter, set bArtifactFieldsExistInFilter
			if( FieldLocation.FILTER == fieldLocation) {
				bArtifactFieldsExistInFilter = true;
				// if it is also reusable, set bBindingFieldsExistInFilter
				if( FieldApplicability.reusable( nApplicability ))
					bBindingFieldsExistInFilter = true;
			}
		}
		
		// if it is a binding attribute definition, set bBindingExists
		if( FieldApplicability.binding( nApplicability ) ) {
			bBindingFieldsExist = true;
			// if it is in filter, set bBindingFieldsExistInFilter
			if( FieldLocation.FILTER == fieldLocation)
				bBindingFieldsExistInFilter = true;
		}
		
		// if it is a link, set bLinkExists - ONLY HONOR requests from SELECTION, since that determines the result mode of the query
		//   (ie - you can do link_in which shows the owning artifact, or link_outgoing which shows the target artifact)
		if( FieldApplicability.link( nApplicability ) && FieldLocation.SELECTION == fieldLocation) {
			bLinkFieldsExistInSelect = true;
		}

		// Unlike bLinkFieldsExistInSelect, link direction is recorded from any location, including
		// filter and sort.
		if( FieldApplicability.linkIncoming( nApplicability )) {
			bLinkIncomingFieldsExist = true;
		}

		if( FieldApplicability.linkOutgoing( nApplicability )) {
			bLinkOutgoingFieldsExist = true;
		}
	}
	
	public boolean isLinkBasedQuery() {
		return bLinkFieldsExistInSelect;  
	}

	public boolean isOutgoingLinkQuery()
	{
		return bLinkOutgoingFieldsExist;
	}

	public boolean isIncomingLinkQuery()
	{
		return bLinkIncomingFieldsExist;
	}

	/**
	 * Returns true only when the filter has artifact fields and no binding fields; fields in the
	 * selection or sort do not change the answer.
	 */
	public boolean isArtifactBasedQuery() {
		if( (bArtifactFieldsExistInFilter && bBindingFieldsExistInFilter)
				|| (!bArtifactFieldsExistInFilter && !bBindingFieldsExistInFilter)
				|| (bBindingFieldsExist && !bArtifactFieldsExistInFilter))
			// if both are true WITHIN THE FILTER - thats a contradiction, so THIS query is definitely not artifact
			// based. OR if neither are true, then it doesn't matter, the specific one you should go to should be
			// determined in another function. OR if we are using something that is a binding ONLY within the SELECT
			// and not at all within the FILTER
			return false;
		else
			return true;
	}

	/**
	 * Returns true only when the filter has binding fields and no artifact fields; fields in the
	 * selection or sort do not change the answer.
	 */
	public boolean isModuleBasedQuery() {
		if( (bArtifactFieldsExistInFilter && bBindingFieldsExistInFilter)
				|| (!bArtifactFieldsExistInFilter && !bBindingFieldsExistInFilter)
				|| (bArtifactFieldsExist && !bBindingFieldsExistInFilter))
			// if both are true WITHIN THE FILTER - thats a contradiction, so THIS query is definitely not module
			// based. OR if neither are true, then it doesn't matter, the specific one you should go to should be
			// determined in another function. OR if we are using something that is an artifact ONLY within the SELECT
			// and not at all within the FILTER ( be sure to use bArtifactFieldsExist and not
			// bArtifactFieldsExistInFilter for this check to avoid that)
			return false;
		else
			return true;
	}
	
	public boolean isSelfContradicting() {
		// this function should only be used for the overall query as a whole, not for subfields
		if( bBindingFieldsExist && bArtifactFieldsExist )
			return true;
		return false;
	}
	
	public boolean areThereArtifactAttributes() {
		// this function should only be used for the overall query as a whole, not for subfields
		return bArtifactFieldsExist;
	}
	
	public boolean areThereModuleAttributes() {
		// this function should only be used for the overall query as a whole, not for subfields
		return bBindingFieldsExist;
	}
	
	/**
	 * True only when no field registered so far carried any artifact, binding or link flag,
	 * including the case where no field was registered.
	 */
	public boolean isCommonQuery() {
		// this function should only be used for the overall query as a whole, not for subfields
		if( !bArtifactFieldsExist 
			&& !bArtifactFieldsExistInFilter 
			&& !bBindingFieldsExist 
			&& !bBindingFieldsExistInFilter
			&& !bLinkFieldsExistInSelect
			&& !bLinkIncomingFieldsExist
			&& !bLinkOutgoingFieldsExist)
			return true;
		return false;
	}
}
