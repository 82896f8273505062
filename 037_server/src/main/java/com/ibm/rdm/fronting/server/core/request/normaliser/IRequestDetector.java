package com.ibm.rdm.fronting.server.core.request.normaliser;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;

/**
 *
 * Instances are used to determine whether a request in the pipeline meets some criteria.
 */

public interface IRequestDetector {

	/**
	 * Determine whether this command will process the given request
	 * @return true if it will be processed.
	 */
	boolean isMatchingRequest(IInternalServiceExecutionContext context);
	
	/**
	 * Determine whether this command will process the response of the given inbound request.
	 * The nature of the request will not change.
	 * @return true if the response will be processed.
	 */
	boolean isMatchingResponse(IInternalServiceExecutionContext context);

}
