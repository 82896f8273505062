/*
 * Validation error that pairs a Jena model with a ready-made message; getMessage returns that text
 * unchanged, and the model is reachable only from subclasses and the package.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.validation;

import com.hp.hpl.jena.rdf.model.Model;

public class ModelValidationError extends ValidationError {
	
	private Model model;
	private String errorMessage;

	public ModelValidationError(Model model, String errorMessage) {
		super();
		this.model = model;
		this.errorMessage = errorMessage;
	}
	
	protected Model getModel(){
		return model;
	}
	
	public String getMessage(){
		return errorMessage;
	}
}
