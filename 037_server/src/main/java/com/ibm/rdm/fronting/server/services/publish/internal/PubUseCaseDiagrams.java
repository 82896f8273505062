/*
 * Publishes use case diagram resources. It declares namespace prefixes for the diagram, use case
 * and actor types, and writes a ds:content element that holds one element named prefix:prefix,
 * built from the lowercased singular diagram type. It then copies the base attributes and the
 * source resource's rendering attribute onto that element. Aggregated content goes to the
 * inherited typed overload, and any exception from it is logged instead of rethrown.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.services.publish.PublishService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Processing for usecasediagram
 */
public class PubUseCaseDiagrams extends PubResourceBase {

	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		// Each prefix is the lowercased singular type name, and its URI is a fixed base followed
		// by that name and a version segment, so all three declarations follow one pattern.
		datasource.addAttribute(new StringBuilder("xmlns:")
				.append(PubType.USECASEDIAGRAM.singular.toLowerCase()).toString(), new StringBuilder(
				"http://galbenia.net/xmlns/alm/rm/").append(
				PubType.USECASEDIAGRAM.singular.toLowerCase()).append("/v0.1").toString());
		datasource.addAttribute(new StringBuilder("xmlns:").append(PubType.USECASE.singular.toLowerCase()).toString(),
				new StringBuilder("http://galbenia.net/xmlns/alm/rm/").append(
						PubType.USECASE.singular.toLowerCase()).append("/v0.1").toString());
		datasource.addAttribute(new StringBuilder("xmlns:").append(PubType.ACTOR.singular.toLowerCase()).toString(),
				new StringBuilder("http://galbenia.net/xmlns/alm/rm/").append(
						PubType.ACTOR.singular.toLowerCase()).append("/v0.1").toString());
	}

	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int index, Document srcDom, String resourceId,
			String projectArea) throws Exception {
		// add ds:content
		PubElement content = artifact.addPubElement("ds:content", null);
		String outputTag = PubType.USECASEDIAGRAM.singular.toLowerCase();
		// With a lowercased type name of t, the element is named t:t, so it sits in the namespace
		// declared for t in addMoreNameSpaces.
		PubElement parent = content.addPubElement(new StringBuilder(outputTag).append(":").append(outputTag).toString(), null);
		PubResourceBase.doContentAddAttribute(context, parent, resourceId, outputTag, projectArea);	
		super.addAttributes(parent, index, srcDom, "/resources/resource");
		// The inherited attributes are added explicitly through super first, and this override
		// then adds only rendering for the same resource node.
		this.addAttributes(parent,index,srcDom,"/resources/resource");
	}

	/**
	 * Add the attributes to the parent.
	 * @param parent
	 *            element to add to
	 * @param index
	 *            index of the resource node
	 * @param srcDom
	 *            the XML Doc to extract the attributes from
	 * @param pathToResourceNodes
	 *            path to the resource nodes
	 */
	@Override
	public void addAttributes(PubElement parent,int index,Document srcDom,String pathToResourceNodes){
		// XPath positions start at 1, so index 0 becomes pathToResourceNodes[position()=1].
		StringBuffer xPathQueryStringBuffer = new StringBuffer(new StringBuilder(pathToResourceNodes).append("[position()=").toString());
		xPathQueryStringBuffer.append(index + 1);
		xPathQueryStringBuffer.append("]");

		// The index must address an existing resource node, because the first match is cast to
		// Element and used directly.
		Element element = (Element)PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString()).item(0);
		parent.addAttribute("rendering", element.getAttribute("rendering"));
	}
	
	@Override
	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int index, Document srcDom,
			String resourceId, String projectArea){
		// The exception is caught here, so this override declares no checked exception and its
		// caller carries on after a failure.
		try {
			doAggregatedContent(artifact,context,index,srcDom,PubType.USECASEDIAGRAM,resourceId,projectArea);
		} 
		catch (Exception e) {
			PublishService.logger.error(e.getMessage(),e);			
		}
	}	

}
