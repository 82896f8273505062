/*
 * Looks up a Member by its URI or for the current caller, within a request execution context.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface IMemberService {

	Member getMember(String memberUri, IInternalHttpServiceExecutionContext context) throws Exception;

	Member getMember(IInternalHttpServiceExecutionContext context) throws Exception;
	

}
