/*
 * PUT for requirements that are themselves wrappers: all validation and execution are inherited
 * from RequirementPutRequest, but the wrapper-property step does nothing, so wrapper properties in
 * the request are neither restored from the stored resource nor removed.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;

import java.io.IOException;

public class WrapperRequirementPutRequest extends RequirementPutRequest {

	protected WrapperRequirementPutRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context,domainService);		
	}
	
	/**
	 * Static factory; RequirementPutRequest.create still builds the parent type, so callers must
	 * use this one.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService){
		return new WrapperRequirementPutRequest(context,domainService);
	}
	
	@Override
	protected void updateForWrapperResource( IInternalHttpServiceExecutionContext context, String resourceUriPath, Model validatedModel ) throws UnexpectedResponseException, IOException, Exception {
		//nothing to do if this is a wrapper PUT
		return;
	} 

}
