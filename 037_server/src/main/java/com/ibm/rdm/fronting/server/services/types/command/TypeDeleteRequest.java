/*
 * Delete request for type resources that keeps RRSDeleteRequest's handling but replaces its
 * validation with an empty one, so no checks run before the delete.
 */
package com.ibm.rdm.fronting.server.services.types.command;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest;

public class TypeDeleteRequest extends RRSDeleteRequest {

	public TypeDeleteRequest(IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService decoratedHandler) {
		super(httpContext, decoratedHandler);
	}

	@Override
	public void validate() throws Exception {
	}
	
}
