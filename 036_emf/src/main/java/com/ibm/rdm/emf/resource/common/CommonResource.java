package com.ibm.rdm.emf.resource.common;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.client.api.Token;

/**
 * A {@link BaseResource} that carries the token and RDF model it was fetched with.
 */
public interface CommonResource extends BaseResource {
	
	/**
	 * Get the associated token  
	 * @return the token, may be <code>null</code>
	 */
	Token getToken();

	/**
	 * Set the {@link Token}, may be <code>null</code> to clear
	 * @param token the new token
	 */
	void setToken(Token token);

	/**
	 * Gets the RDF {@link Model} associated with the resource.
	 * @return the {@link Model}, may be <code>null</code>
	 */
	Model getRDFModel();

	/**
	 * Set the RDF {@link Model}, may be <code>null</code> to clear
	 * @param model the new model
	 */	
	void setRDFModel(Model model);

	/**
	 * Internal API for {@link CommonResource} instances
	 */
	interface Internal 
		extends BaseResource.Internal, CommonResource {
	}
}
