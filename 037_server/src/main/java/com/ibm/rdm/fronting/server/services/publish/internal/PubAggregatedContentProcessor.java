/*
 * Contract for adding one aggregated-content entry for a resource element under an
 * aggregated-content node; PubGlossariesAggregatedContentProcessor implements it for glossary
 * entries.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import org.w3c.dom.Element;

public abstract class PubAggregatedContentProcessor {
	public abstract void doAggregatedContent(PubType pubType,
			                                 PubResourceContext context,
		                                     int index,
		                                     PubElement aggregatedContent,
		                                     Element resourceElement,
		                                     String projectArea) throws Exception;
}
