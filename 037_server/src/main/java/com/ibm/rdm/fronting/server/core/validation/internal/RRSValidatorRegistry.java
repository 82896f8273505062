/*
 * Keeps a thread-safe lookup from an RDF type's URI to the validator registered for it, so a
 * caller holding a type resource can fetch the matching validator.
 */
package com.ibm.rdm.fronting.server.core.validation.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.core.internal.IResourceValidator;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RRSValidatorRegistry implements IValidatorRegistry
{
	/**
	 * Keyed by the type's URI string rather than the Resource, so different Resource objects for
	 * the same type share one entry.
	 */
	private ConcurrentMap<String, IResourceValidator> resourceValiatorMap;
	
	public RRSValidatorRegistry(){
		this.resourceValiatorMap =  new ConcurrentHashMap<String, IResourceValidator>();
	}
	
	@Override
	public IResourceValidator getResourceValidator(Resource rdfType)
	{
	    // Returns null when nothing is registered for the URI; a null URI makes ConcurrentHashMap
	    // throw NullPointerException.
	    return resourceValiatorMap.get(rdfType.getURI());
	}
	
	@Override
	public void registerResourceValidator(Resource rdfType,
            IResourceValidator validator)
    {
        // A later registration for the same URI replaces the earlier validator.
        resourceValiatorMap.put(rdfType.getURI(), validator);
    }
}
