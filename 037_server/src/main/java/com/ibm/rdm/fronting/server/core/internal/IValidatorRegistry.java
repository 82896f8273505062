/*
 * Registers a resource validator per RDF type and returns it by that type.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.hp.hpl.jena.rdf.model.Resource;

public interface IValidatorRegistry
{
	public void registerResourceValidator(Resource type, IResourceValidator validator);

	public IResourceValidator getResourceValidator(Resource key);
}
