/*
 * Publishes glossaries. It declares both the glossary and term namespace prefixes. It routes both
 * plain and aggregated content through the inherited helpers, with GLOSSARY as the resource type.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.services.publish.PublishService;

import org.w3c.dom.Document;

public class PubGlossaries extends PubResourceBase {
	@Override
	public void addMoreNameSpaces(PubElement datasource) {
    	datasource.addAttribute("xmlns:glossary", "http://galbenia.net/xmlns/alm/rm/glossary/v0.1");
    	datasource.addAttribute("xmlns:term", "http://galbenia.net/xmlns/alm/rm/term/v0.1");
	}
	@Override 
	public void doContent(PubElement artifact, PubResourceContext context, int index,
			Document srcDom,  String resourceId, String projectArea) throws Exception {
		// Every prefix, tag and class argument is the lowercased GLOSSARY singular name, and
		// resources are read from /resources/resource.
		doContent(context,
                  artifact,
                  index,
                  srcDom,
                  PubType.GLOSSARY.singular.toLowerCase(),//resourceTitlePrefix,
				  PubType.GLOSSARY.singular.toLowerCase(),//resourceContentPrefix,
				  "/resources/resource",
				  PubType.GLOSSARY.singular.toLowerCase(),//divTag,
				  PubType.GLOSSARY.singular.toLowerCase(),//divClass,
				  resourceId,
				  projectArea);
	}

	@Override
	public void doAggregatedContent(PubElement artifact,
            PubResourceContext context,
            int index,
            Document srcDom,
            String resourceId,
            String projectArea) {

		// The override declares no exception, so any failure in the aggregated pass is logged
		// through the shared PublishService logger and publishing carries on.
		try {
			doAggregatedContent(artifact,
                        context,
                        index,
                        srcDom,
                        PubType.GLOSSARY,
                        resourceId,
                        projectArea);
		} catch (Exception e) {
			PublishService.logger.error(e.getMessage(), e);
		}

	}
}
