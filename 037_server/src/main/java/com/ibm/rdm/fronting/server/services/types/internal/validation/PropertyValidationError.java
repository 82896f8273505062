/*
 * Validation error for a changed property, with a message that depends on which of the old and new
 * values it was given. With no old value it reports the new value. With an old value but no new
 * one it reports a missing value. With both it reports the change from one to the other.
 */
package com.ibm.rdm.fronting.server.services.types.internal.validation;

import com.hp.hpl.jena.rdf.model.Property;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import org.eclipse.osgi.util.NLS;

/**
 * Error produced when a property value is not valid when changed from it's current value
 */
public class PropertyValidationError extends ValidationError {

	private String fromProperty;
	private String toProperty;

	private Property changedProperty;

	public PropertyValidationError(Property changedProperty, String fromProperty, String toProperty) {
		this.fromProperty = fromProperty;
		this.toProperty = toProperty;
		this.changedProperty = changedProperty;
	}

	/**
	 * Leaves fromProperty null, so getMessage always takes its first branch, even when toProperty
	 * is null too.
	 */
	public PropertyValidationError(Property changedProperty ,String toProperty) {
		this.toProperty = toProperty;
		this.changedProperty = changedProperty;
	}

	public String getMessage() {
		String message;

		if (fromProperty == null)
			message = NLS.bind(ServerMessages.Error_Property_Validation_To_Message, new String [] {changedProperty.getURI(),toProperty});
		else if (toProperty == null)
			message = NLS.bind(ServerMessages.Error_Property_Validation_Missing_Message, new String [] {changedProperty.getURI()});
		else
			message = NLS.bind(ServerMessages.Error_Property_Validation_FromTo_Message, new String [] {changedProperty.getURI(), fromProperty, toProperty});

		return message;
	}
}
