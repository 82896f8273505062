/*
 * Callback base class whose subclasses handle one aggregated DOM element of a publishing resource.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import org.w3c.dom.Element;

public abstract class PubAggregatedContentProcessor {
	public abstract void doAggregatedContent(PubType type, PubResourceContext publishingContext, int index, PubElement pubResource, Element aggregatedElement , String executorId) throws Exception;
}
