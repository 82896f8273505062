/*
 * Entry point for callers: tells whether a request is a compact render request and returns the
 * domain service that handles it.
 */
package com.ibm.rdm.fronting.server.compact.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface ICompactRenderingHandler {

	public boolean isCompactRenderRequest(IInternalHttpServiceExecutionContext context);

    public IInternalDomainService getService();

}
