package com.ibm.rdm.fronting.server.services.requirements;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * Contract for adding and stripping denormalized attribute triples on requirement models.
 */
public interface IAttributeDenormalizerHelper {
	
	/**
	 * Denormalizes all rrm:hasAttrVal properties in the supplied requirement model
	 * @param httpContext
	 * @param model
	 * @param removeExistingTriples
	 * @return
	 * @throws Exception
	 */
	public boolean denormalize(IInternalHttpServiceExecutionContext httpContext, Model model, boolean removeExistingTriples) throws Exception;

	/**
	 * Removes denormalized values from a requirement model, preserving the normalized values and any non-requirement
	 * RDF values
	 * @param model
	 * @return
	 * @throws Exception
	 */
	public boolean removeDenormalizedTriples(Model model, String baseRequestUri) throws Exception;
	
}
