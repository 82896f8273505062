/*
 * Single entry point that processes a request from its internal execution context, with no checked
 * exceptions.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface IServiceRequestProcessor {
	public void process(IInternalHttpServiceExecutionContext ctx) ;

}
