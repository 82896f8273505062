/*
 * A post-processing step that does nothing: process ignores the context and returns.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class RRSRequestPostProcessor implements IServiceRequestProcessor {

	public void process(IInternalHttpServiceExecutionContext context) {
	}

}
