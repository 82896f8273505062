package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.hp.hpl.jena.rdf.model.Property;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import org.eclipse.osgi.util.NLS;

/**
 * An error to be returned from attribute value changes.
 */
public class PropertyValidationError extends ValidationError {
	
	/**
	 * The old and new values of the changed property.
	 */
	private String fromProperty, toProperty;
	/**
	 * The RDF property to which the validation error is attached.
	 */
	private Property changedProperty;
	
	/**
	 * Constructor
	 */
	public PropertyValidationError(Property property, String from, String to) {
		this.fromProperty = from;
		this.toProperty = to;
		this.changedProperty = property;
	}
	
	/**
	 * Constructor
	 */
	public PropertyValidationError(Property property, String to) {
		this.toProperty = to;
		this.changedProperty = property;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.validation.ValidationError#getMessage()
	 */
	public String getMessage() {
		// A null 'from' selects the 'to'-only message, so the two-argument constructor always
		// lands here; the 'missing' message is reached only when 'from' is set and 'to' is null.
		if( fromProperty == null){
			return NLS.bind(ServerMessages.Error_Property_Validation_To_Message,new String[]{changedProperty.getURI(),toProperty});
		}else if(toProperty == null){
			// Only the property URI is bound here, since there is no new value to report.
			return NLS.bind(ServerMessages.Error_Property_Validation_Missing_Message,new String[]{changedProperty.getURI()});
		}else{
			return NLS.bind(ServerMessages.Error_Property_Validation_FromTo_Message,new String[]{changedProperty.getURI(),fromProperty,toProperty});
		}
	}
	

}
