package com.ibm.rdm.fronting.server.services.types;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;

/**
 * Contract for adding an RRMType.matchingProperty to a stored model; the boolean tells the caller
 * whether anything was written.
 */
public interface IMatchingPropertyAppenderHelper {

	/**
	 * Appends matching properties to the model, if needed.
	 * @param handlerContext
	 * @param model
	 * @return true, if any changes were made, otherwise false
	 */
	public abstract boolean appendMatchingProperty(IInternalServiceExecutionContext handlerContext, Model model) throws Exception;

}
