/*
 * Builds one aggregated-content entry for a glossary resource. It appends title, optional
 * description, identifier, link and format children. It then renders the resource body as the
 * glossary's child type inside the entry and adds term attributes. The resource element is first
 * copied into its own DOM so that the content helpers can address it at /resource.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PubGlossariesAggregatedContentProcessor extends PubAggregatedContentProcessor {
	@Override
	public void doAggregatedContent(PubType pubType, PubResourceContext context, int index, PubElement aggregatedContent,
			Element resourceElement, String projectArea) throws Exception {

        PubElement aggregatedContentEntry = aggregatedContent.addPubElement("ds:aggregatedContentEntry", null);
		
        // The title is required: terms:title is preferred and dc:title is the fallback. If neither
        // exists, element is null and the NullPointerException at the next getTextContent call
        // escapes to the caller.
        Element element = (Element)resourceElement.getElementsByTagName("terms:title").item(0);
        if ((null == element))
        	element = (Element)resourceElement.getElementsByTagName("dc:title").item(0);
        aggregatedContentEntry.addPubElement("rrm:title", element.getTextContent());
        
        // A missing description makes getTextContent throw inside this try, so the entry simply
        // gets no rrm:description child.
        try {
        	
            element = (Element)resourceElement.getElementsByTagName("terms:description").item(0);
            if ((null == element))
            	element = (Element)resourceElement.getElementsByTagName("dc:description").item(0);
            aggregatedContentEntry.addPubElement("rrm:description", element.getTextContent());
            
        } catch (Exception e) {
            // description is optional
        }

		String resourcePubElementId = resourceElement.getAttribute("id");

		aggregatedContentEntry.addPubElement("rrm:identifier", resourcePubElementId);
        // For id abc, the link is the configured front-side URL followed by
        // /resources?resourceURI=abc.
        aggregatedContentEntry.addPubElement("rrm:about", new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL()))
                                                                           .append("/resources?resourceURI=")
                                                                           .append(resourcePubElementId)
                                                                           .toString() );

        Document resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
        // importNode with deep set to true copies the whole element subtree into the new document
        // and leaves the caller's DOM unchanged.
        resourceDOM.appendChild(resourceDOM.importNode(resourceElement,true));
        PubResourceContext.DescribeInfo describeInfo = context.getDescribeInfo(resourcePubElementId,true);
        aggregatedContentEntry.addPubElement("rrm:format", describeInfo.format);
        // Index 0 and path /resource are used because the copied resource was appended at the top
        // of its own DOM; the div is prepared before doContent reads that DOM.
        PubResourceBase.createDiv(resourceDOM,pubType.childPubType,0,"/resource");
        PubElement parent = PubResourceBase.doContent(context, //context,
                                      aggregatedContentEntry,
                                      index,//index,
                                      resourceDOM,
                                      pubType.childPubType.singular.toLowerCase(),//resourceTitlePrefix,
                                      pubType.childPubType.singular.toLowerCase(),//resourceContentPrefix,
                                      "/resource",
                                      pubType.childPubType.singular.toLowerCase(),//divTag,
                                      pubType.childPubType.singular.toLowerCase(),//divClass,
                                      resourcePubElementId,
                                      projectArea);
        // Term attributes go onto the element returned by doContent and are read from the same
        // copied DOM.
        PubTerms.addTermAttributes(parent,
	                               0,
	                               resourceDOM,
	                               "/resource");
    }
}
