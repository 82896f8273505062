/*
 * Publishes use case resources. It declares the use case and actor namespace prefixes, and it
 * builds content by running createDiv and then the shared base doContent, passing the lowercased
 * use case type name for every naming argument. Aggregated content goes to the inherited typed
 * overload, and failures are logged.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.services.publish.PublishService;

import org.w3c.dom.Document;

/**
 * Processing for usecase
 */
public class PubUseCases extends PubResourceBase {
	
	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute(new StringBuilder("xmlns:").append(PubType.USECASE.singular.toLowerCase()).toString(),
				new StringBuilder("http://galbenia.net/xmlns/alm/rm/").append(
						PubType.USECASE.singular.toLowerCase()).append("/v0.1").toString());
		// The actor URI is written literally, using the same base and version form that is built
		// for the use case prefix above.
		datasource.addAttribute("xmlns:actor", "http://galbenia.net/xmlns/alm/rm/actor/v0.1");
	}

	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int index, Document srcDom, String resourceId,
			String projectArea) throws Exception {
		// This runs on the same srcDom and resource path before the base doContent reads that
		// resource.
		createDiv(srcDom,PubType.USECASE,index,"/resources/resource");
		PubResourceBase.doContent(context,artifact, index, srcDom, PubType.USECASE.singular.toLowerCase(), 
				PubType.USECASE.singular.toLowerCase(), "/resources/resource", PubType.USECASE.singular.toLowerCase(),
				PubType.USECASE.singular.toLowerCase(), resourceId, projectArea);
	}
	
	@Override
	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int index, Document srcDom,
			String resourceId, String projectArea){
		// Exceptions are logged and not rethrown, so this override declares no checked exception.
		try {
			doAggregatedContent(artifact,context,index, srcDom,PubType.USECASE,resourceId,projectArea);
		} 
		catch (Exception e) {
			PublishService.logger.error(e.getMessage(),e);			
		}
	}
}
