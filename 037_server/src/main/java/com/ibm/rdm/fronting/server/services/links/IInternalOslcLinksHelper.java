/*
 * Declares link creation by source id, destination id and link type, optionally with a
 * String-to-String map of extra parameters, and link deletion by link id, each run within an
 * execution context.
 */
package com.ibm.rdm.fronting.server.services.links;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.Map;

/**
 * This is an internal service. Please don't use this in your code.
 *
 */
public interface IInternalOslcLinksHelper {
	
	public void createLink(IInternalHttpServiceExecutionContext httpServiceExeContext, String srcId, String descId, String linkType) throws Exception;
	
	public void createLink(IInternalHttpServiceExecutionContext httpServiceExeContext, String srcId, String descId, String linkType,Map<String, String> spoofParams) throws Exception;
	
	public void deleteLink(IInternalHttpServiceExecutionContext httpServiceExeContext, String linkId) throws Exception;

}
