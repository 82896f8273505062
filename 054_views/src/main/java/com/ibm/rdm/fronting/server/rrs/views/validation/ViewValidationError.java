/*
 * Wraps plain error strings from view validation as ValidationError objects, one per string, whose
 * getMessage returns the string unchanged.
 */
package com.ibm.rdm.fronting.server.rrs.views.validation;

import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class ViewValidationError extends ValidationError {

	private String error;
	
	
	/**
	 * Keeps input order; an empty list gives an empty list.
	 */
	public static List<ValidationError> create(List<String> errors){
		List<ValidationError> ves = new ArrayList<ValidationError>();
		for (String error : errors){
			ves.add(new ViewValidationError(error));
		}
		return ves;
	}
	
	public ViewValidationError(String error) {
		this.error = error;
	}
	
	public String getMessage() {
		return error;
	}
	
}
