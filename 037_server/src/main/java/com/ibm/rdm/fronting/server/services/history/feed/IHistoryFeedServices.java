package com.ibm.rdm.fronting.server.services.history.feed;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * Reads the revision history that the storage server keeps for a resource.
 */
public interface IHistoryFeedServices {

	/**
	 * The front-side URIs of the stored revisions of the resource, each of the form
	 * "resourceUri?revision=id", in the order of the history feed; empty when the resource has no
	 * history.
	 */
	String[] getHistoricalResourceUris(IInternalHttpServiceExecutionContext context, String resourceUri) throws Exception;
}
