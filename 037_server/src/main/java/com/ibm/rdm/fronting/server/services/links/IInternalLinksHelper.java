package com.ibm.rdm.fronting.server.services.links;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;

/**
 * This is an internal service. Please don't use this in your code.
 *
 */
public interface IInternalLinksHelper {
	
	/**
	 * Creates a link from the artifact srcId to descId straight away; the batchable command below
	 * is the way to create a link together with other requests.
	 */
	public void createLink(IInternalHttpServiceExecutionContext httpServiceExeContext, String srcId, String descId, String linkType, String linkTypeId, String descType) throws Exception;
	
	/**
	 * Provides a request command that can be used to create a link between two artifacts. This request command can then be executed along with other batchable requests.
	 * @param httpServiceExeContext
	 * @return
	 */
	public IBatchableCommand getLinkCreationCommand(IInternalHttpServiceExecutionContext httpServiceExeContext);

}
