package jalvetec.com.ibm.rdm.fronting.server.common.validation;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.List;

/**
 * 
 * This class will be responsible for validating a model for proper structure.
 * 
 *
 */
public interface IModelValidator {

	/**
	 * Returns the structural problems found in the model, an empty list meaning the model is
	 * valid.
	 */
	public abstract List<ValidationError> validateModel(Model model) throws Exception;
}
