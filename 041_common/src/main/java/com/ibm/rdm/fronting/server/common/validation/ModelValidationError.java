/*
 * Validation error tied to a Jena Model whose message is the fixed text given at construction; the
 * model is visible only to subclasses and this package.
 */
package com.ibm.rdm.fronting.server.common.validation;

import com.hp.hpl.jena.rdf.model.Model;

public class ModelValidationError extends ValidationError {
    private Model model;
    private String errorMessage;
	public ModelValidationError(Model model, String errorMessage) {
	    this.model = model;
	    this.errorMessage = errorMessage;
	}
    protected Model getModel() {
        return model;
    }
	@Override
	public String getMessage() {
		return errorMessage;
	}
	
	

}
