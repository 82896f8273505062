/*
 * Module POST command built on the shared RRS post handling; on construction it also tells the
 * execution context to buffer the incoming request, and the static factory hands it out as an
 * IRRSServiceCommand.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;

public class ModulePostRequest extends RRSPostRequest {

	protected ModulePostRequest(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService defaultDomain) {
		super(context, defaultDomain);
		// The cast requires the context to be an InternalHttpExecutionContext; any other
		// implementation throws ClassCastException here and no command is built.
		InternalHttpExecutionContext internalContext = (InternalHttpExecutionContext)context;
		// Runs after the superclass constructor, so buffering happens on every POST command built
		// through this constructor.
		internalContext.bufferRequest();
	}

	/**
	 *
	 * @param context
	 * @param defaultDomain
	 * @return IRRSServiceCommand
	 */
	public static IRRSServiceCommand create(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService defaultDomain) {
		return new ModulePostRequest(context, defaultDomain);
	}
}
