/*
 * Module PUT command built on the shared RRS put handling: the static factory returns it as an
 * IRRSServiceCommand, which the module domain service then calls.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPutRequest;

public class ModulePutRequest extends RRSPutRequest {

	protected ModulePutRequest(IInternalHttpServiceExecutionContext context,
			IInternalDomainService defaultDomain) {
		super(context, defaultDomain);
	}

	/**
	 * 
	 * @param context
	 * @param defaultDomain
	 * @return IRRSServiceCommand
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
			IInternalDomainService defaultDomain) {
		// Adds no behavior of its own, so all put work comes from RRSPutRequest with the given
		// context and default domain.
		return new ModulePutRequest(context, defaultDomain);
	}
}
