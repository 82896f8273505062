/*
 * Describes a validation error for a structural change to one property, keeping the kind of change
 * and the property's URI; getMessage turns the URI into a localized property name and binds it
 * with the change type's text.
 */
package com.ibm.rdm.fronting.server.common.validation;

import org.eclipse.osgi.util.NLS;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.reviews.NLSReviewApprovalPropertyMap;

/**
 * change type and property
 * 
 *
 */
public class StructureChangeValidationError extends ValidationError {

	private RDFStructureChangeType structureChangeType;
	private String propertyUri;
	
	public StructureChangeValidationError(RDFStructureChangeType structureChangeType, String propertyUri){
		super();
		this.structureChangeType = structureChangeType;
		this.propertyUri = propertyUri;
	}
	/**
	 * Builds a message from the localized name of the changed property
	 * and the kind of structure change.
	 */
	@Override
	public String getMessage() {
		String nlsPropertyName = NLSReviewApprovalPropertyMap.getNLSMessageForChangedProperty(this.getPropertyUri());
		// The change type must be non-null here, since its toString gives the second argument; a
		// null type passed to the constructor fails only when the message is built.
		return NLS.bind(CommonMessages.Error_Structure_Change_Validation_Message,new String[]{nlsPropertyName, structureChangeType.toString()});
	}
	
	public RDFStructureChangeType getChangeType(){
		return structureChangeType;
	}
	protected String getPropertyUri() {
		return propertyUri;
	}

}
