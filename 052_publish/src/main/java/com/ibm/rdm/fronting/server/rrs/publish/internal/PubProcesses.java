/*
 * Builds the published form of a process artifact. doContent adds a ds:content element that holds
 * a definitions element. It copies attributes onto that element from the resource node at the
 * given index, then imports the source content's definitions root beneath it. addMoreNameSpaces
 * declares the process and bpmn20 prefixes that this content uses.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PubProcesses extends PubResourceBase {
	
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute("xmlns:process", "http://galbenia.net/xmlns/alm/rm/document/v0.1");
		datasource.addAttribute("xmlns:bpmn20", "http://www.omg.org/bpmn20"); 
	}

	public void doContent(PubElement artifact, PubResourceContext context, int index, Document srcDom, String resourceId
			) throws Exception{
		PubElement content = artifact.addPubElement("ds:content",null);
		PubElement parent = content.addPubElement(PubType.DEFINITIONS.singular + ":" + PubType.DEFINITIONS.singular, null);
		addArtifactAttributes(parent, index, srcDom, "/resources/resource");
		super.addAttributes(parent, index, srcDom, "/resources/resource");
		// This call runs the override below, which adds rendering, after the base version above
		// has run.
		addAttributes(parent, index, srcDom, "/resources/resource");
		
		// srcDom is replaced here, so the three attribute calls above must run first, while it
		// still holds the /resources/resource nodes.
		srcDom = PublishServiceUtil.getContentFromDocSrc(srcDom, "/resources/resource");
		PublishServiceUtil.importNodes(srcDom, "/*[local-name()='definitions']", parent.getElement());
	}

	public void addAttributes(PubElement parent, int index, Document srcDom,
			String pathToResourceNodes) {
		StringBuffer xPathQueryStringBuffer = new StringBuffer(pathToResourceNodes);
		xPathQueryStringBuffer.append("[position()=");
		// XPath position() counts from 1, so index 0 selects position()=1.
		xPathQueryStringBuffer.append(index + 1);
		xPathQueryStringBuffer.append("]");
		Element element = (Element) PublishServiceUtil.xPathQuery(srcDom,xPathQueryStringBuffer.toString()).item(0);
		parent.addAttribute("rendering",element.getAttribute("rendering"));
	}
}
