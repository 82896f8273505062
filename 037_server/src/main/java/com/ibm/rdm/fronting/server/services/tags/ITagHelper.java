package com.ibm.rdm.fronting.server.services.tags;

import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;

/**
 * Reads tag-related query parameters from the current request.
 */
public interface ITagHelper {

	/**
	 * Indicates if the given request is a request for tagged resources
	 * @param context
	 */
	boolean isTaggedResourcesRequest(IInternalHttpServiceExecutionContext context);
	
	/**
	 * Retrieves the taggedResource query parameter
	 * @param context
	 * @throws RRSException
	 */
	String getTaggedResourceFromQuery(IInternalHttpServiceExecutionContext context) throws RRSException;
	
	/**
	 * Retrieves the scope query parameter if specified
	 * @param context
	 * @throws RRSException
	 */
	Scope getAllTagsScope(IInternalHttpServiceExecutionContext context) throws RRSException;
}
