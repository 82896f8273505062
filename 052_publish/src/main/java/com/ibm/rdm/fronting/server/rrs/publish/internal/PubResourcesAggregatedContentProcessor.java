package com.ibm.rdm.fronting.server.rrs.publish.internal;

import org.w3c.dom.Element;

public class PubResourcesAggregatedContentProcessor extends
PubAggregatedContentProcessor {

	@Override
	public void doAggregatedContent(PubType type, PubResourceContext context,
			int i, PubElement aggregatedContent, Element resource,
			String projectArea) throws Exception
	{

		/**
		 * handle aggregated content for history
		 */
		if(!context.hasHistoryInfo()){
			return;
		}
		/**
		 * now only handle history aggregated content. ignore other aggregated
		 * content
		 */
		PubElement aggregatedContentEntry = aggregatedContent
				.addPubElement("history:history", null);
		String artifactURI = resource.getAttribute("rdf:about");
		context.addHistory(artifactURI, aggregatedContentEntry);
	}

}
