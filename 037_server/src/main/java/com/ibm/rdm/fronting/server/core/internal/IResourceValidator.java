/*
 * Checks one Jena RDF resource against the current request context and returns a list of
 * validation errors.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import java.util.List;

public interface IResourceValidator
{
	List<ValidationError> validateResource(Resource resource, IInternalHttpServiceExecutionContext context) throws Exception;
}
