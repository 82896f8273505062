package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
*<b>Description:</b><br>
*A specific aggregatedContent processor for Use Case and Use Case Diagram. 
*/
public class PubUseCasesAggregatedContentProcessor extends PubAggregatedContentProcessor {

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.publish.internal.PubAggregatedContentProcessor#doAggregatedContent(com.ibm.rdm.fronting.server.services.publish.internal.PubType, com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext, int, com.ibm.rdm.fronting.server.services.publish.internal.PubElement, org.w3c.dom.Element, java.lang.String)
	 */
	@Override
	public void doAggregatedContent(PubType pubType,
			PubResourceContext context, int depth, PubElement aggregatedContent,
			Element resource, String homePath) throws Exception {
		// Every call adds one entry under the given aggregated content node, so repeated calls for
		// sibling resources produce sibling entries.
		PubElement artifactTypeEl = aggregatedContent.addPubElement( "ds:aggregatedContentEntry", null);
		
		boolean titleAdded = false;
		boolean descrAdded = false;
		String identifier = "";
		// add title & description for aggregatedContent
		if(resource.getChildNodes() != null && resource.getChildNodes().getLength() > 0) {
			// Title and description are looked for only among the children of the resource's first
			// child node, not on the resource itself.
			NodeList children = resource.getChildNodes().item(0).getChildNodes();
			if (children != null) {
				for(int i=0; i<children.getLength(); i++) {					
					if("title".equals(PublishServiceUtil.getLocalName(children
							.item(i)))) {  
						artifactTypeEl.addPubElement("rrm:title", children.item(i).getTextContent());
						titleAdded = true;
					}
					if("description".equals(PublishServiceUtil.getLocalName(children
							.item(i)))) {
						artifactTypeEl.addPubElement("rrm:description", children.item(i).getTextContent());
						descrAdded = true;
					}
					// Stops scanning once both are found, so only the first title and the first
					// description are used.
					if(titleAdded && descrAdded) {
						break;
					}
				}
			}
		}
		// Title and description are always emitted, empty when the source lacks them, so every
		// entry has the same shape.
		if (!titleAdded) {
			artifactTypeEl.addPubElement("rrm:title", "");
		}
		if (!descrAdded) {
			artifactTypeEl.addPubElement("rrm:description", "");
		}
		
		// add identifier for aggregatedContent
		if(resource.getAttributeNode("id") != null) {
			// Without an id attribute the identifier stays empty, and the about link and format
			// lookup below are built from that empty value.
			identifier = resource.getAttributeNode("id").getValue();
			artifactTypeEl.addPubElement("rrm:identifier", identifier);
		}

		// add about for aggregatedContent
		artifactTypeEl.addPubElement("rrm:about", Config
				.getInstance().getRDMFrontSideURL()
				+ "/publish/"
				+ pubType.childPubType.plural
				+ "?resourceURI=" + identifier);


		// The resource is imported into a fresh document so the absolute "/resource" XPath queries
		// below resolve against it alone.
		Document srcDoc = PublishServiceUtil.loadDOMInputStream(null);
		Node importNode = srcDoc.importNode(resource, true);
		srcDoc.appendChild(importNode);

		// Retrieve the resource to bind format to aggregated content
		PubResourceContext.DescribeInfo describeInfo;
		describeInfo = context.getDescribeInfo(identifier, true);
		artifactTypeEl.addPubElement("rrm:format", describeInfo.format);

		// create and attach a gfm div if necessary to the aggregated content
		// context
		
		PubResourceBase.createDiv(srcDoc, pubType.childPubType, 0, "/resource");

		// Content is produced under the child type's lowercased singular name, for example a "Use
		// Case" child type gives "use case".
		PubResourceBase.doContent(context, artifactTypeEl, 0, srcDoc, pubType.childPubType.singular.toLowerCase(), pubType.childPubType.singular.toLowerCase(),
				"/resource", pubType.childPubType.singular.toLowerCase(), pubType.childPubType.singular.toLowerCase(), identifier, homePath);
		
		// Only diagrams recurse into their nested use cases; other types stop after their own
		// content.
		if (pubType == PubType.USECASEDIAGRAM) { // processed for use cases in diagrams
			doChildAggregatedContent(artifactTypeEl, context, 0, srcDoc, pubType.childPubType, identifier, homePath);
		}
	}

	/**
	* create aggregated content for each instance of the sub type found in the source document
	* - artifact: publish node the aggregated content is added to
	* - srcDom: source document associated to the parent type
	*/
    protected static final PubElement doChildAggregatedContent(PubElement artifact, PubResourceContext context, int depth, Document srcDom, PubType pubType, String resourceId, String homePath) throws Exception {
        PubElement aggregatedContent = artifact.addPubElement( "ds:aggregatedContent", null); // create root node

        // For a child plural of "useCases" the query becomes
        // "/resource/aggregatedUseCasesContent/resource".
        StringBuffer stringBuffer = new StringBuffer("/resource/aggregated");
        stringBuffer.append(pubType.childPubType.plural.substring(0, 1).toUpperCase());
        stringBuffer.append(pubType.childPubType.plural.substring(1));
        stringBuffer.append("Content/resource");
        NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString());   
        if (nodeList != null) {
        	int nodeListLength = nodeList.getLength();
        	for (int i = 0; i < nodeListLength; i++) {
        		Element resource = (Element)nodeList.item(i);
            	// Each nested resource is handled by its own type's processor, which may recurse
            	// again for nested diagrams.
            	pubType.pubAggregatedContentProcessor.doAggregatedContent(pubType, context, depth, aggregatedContent, resource, homePath);
        	}
        }        
        return aggregatedContent;
	}
}
