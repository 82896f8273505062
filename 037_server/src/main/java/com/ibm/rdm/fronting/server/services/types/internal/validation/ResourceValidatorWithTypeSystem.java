/*
 * Abstract base that implements IResourceValidator by leaving validateResource to subclasses,
 * which return the errors found for one resource in a given context.
 */
package com.ibm.rdm.fronting.server.services.types.internal.validation;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IResourceValidator;

import java.util.List;

public abstract class ResourceValidatorWithTypeSystem implements IResourceValidator{

	public ResourceValidatorWithTypeSystem() {
		super();
	}

	public abstract List<ValidationError> validateResource(Resource resource, IInternalHttpServiceExecutionContext context)
			throws Exception;

}
