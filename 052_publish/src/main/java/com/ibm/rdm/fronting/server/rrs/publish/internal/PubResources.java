package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.rrs.publish.PublishService;

import org.w3c.dom.Document;

/**
 * processes output for the generic resources publish type.
 */
public class PubResources extends PubResourceBase {

	/**
	 * Create the aggregated content section.
	 */
	@Override
	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int i, final Document srcDom,
			String resourceURI, String prjAreaURL)
	{

		try {

			doAggregatedContent(artifact, context, i, srcDom, PubType.RESOURCE, resourceURI, prjAreaURL);
		} catch ( Exception e ) {
			PublishService.logger.error(e.getMessage(), e);
		}

	}
}
