/*
 * Publishes process resources in two steps. First it declares the process and BPMN 2.0 namespaces
 * on the datasource element. Then, for each resource, it builds a ds:content element holding a
 * definitions element, gives it the base and "rendering" attributes taken from the source DOM, and
 * imports the resource's bpmn20:definitions nodes beneath it.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PubProcesses extends PubResourceBase{

	
	
	public PubProcesses(){}

	@Override
	public void addMoreNameSpaces(PubElement datasource){
		datasource.addAttribute("xmlns:process", "http://galbenia.net/xmlns/alm/rm/document/v0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		datasource.addAttribute("xmlns:bpmn20", "http://www.omg.org/bpmn20");		 //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int index, Document srcDom, String resourceId, String projectArea)
	throws Exception {
		PubElement content = artifact.addPubElement("ds:content", null); //$NON-NLS-1$
		// The element name is the singular repeated on both sides of the colon, as a prefixed
		// name.
		PubElement parent = content.addPubElement(PubType.DEFINITIONS.singular +":"+PubType.DEFINITIONS.singular, null); //$NON-NLS-1$
		addArtifactAttributes(parent, index, srcDom, "/resources/resource"); //$NON-NLS-1$
		doContentAddAttribute(context, parent, resourceId, PubType.DEFINITIONS.singular, projectArea);
		// The base class attributes come first, then this class's override adds "rendering" to the
		// same element.
		super.addAttributes(parent, index, srcDom, "/resources/resource"); //$NON-NLS-1$
		addAttributes(parent, index, srcDom, "/resources/resource"); //$NON-NLS-1$
		PublishServiceUtil.importNodes(srcDom, "/resources/resource/bpmn20:definitions", parent.getElement()); //$NON-NLS-1$
		
	}
	
	@Override
	public void addAttributes(PubElement parent, int index, Document srcDom, String pathToResourceNodes) {	
		// XPath positions start at 1, so index 0 selects "/resources/resource[position()=1]"; a
		// missing rendering attribute yields "".
		StringBuffer xPathQueryStringBuffer = new StringBuffer(pathToResourceNodes + "[position()="); //$NON-NLS-1$ 
		xPathQueryStringBuffer.append(index+1);
		xPathQueryStringBuffer.append("]"); //$NON-NLS-1$
		Element element = (Element) PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString()).item(0);
		parent.addAttribute("rendering", element.getAttribute("rendering")); //$NON-NLS-1$ //$NON-NLS-2$

	}

	
}
