package com.ibm.rdm.fronting.server.redirect;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * service responsible for implementing redirection over HTTP. redirection logic
 * is encapsulated in this service
 */
public interface IRedirectHandlerService {

	/**
	 * handles redirect on given request/response pair.
	 *
	 * @param context - request/response pair
	 * @return true if request was redirected, false otherwise.
	 * @throws Exception redirect failed
	 */
	public boolean handleRequest(IInternalHttpServiceExecutionContext context) throws Exception;
	
}
