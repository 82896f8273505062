/*
 * Publishes use case diagram resources. It declares the namespace prefixes for diagrams and use
 * cases and writes a ds:content element holding a diagram element with the base attributes plus
 * the rendering capture. Aggregated content goes to the base class's generic handling for this
 * type.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.rrs.publish.PublishService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PubUseCaseDiagrams extends PubResourceBase {

	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		// Prefix and URI both use the lowercased singular type name, so the prefix matches the
		// element name that doContent writes.
		datasource.addAttribute(new StringBuilder()
				.append("xmlns:")
				.append(PubType.USECASEDIAGRAM.singular.toLowerCase())
				.toString(),
				new StringBuilder()
					.append("http://galbenia.net/xmlns/alm/rm/")
					.append(PubType.USECASEDIAGRAM.singular.toLowerCase())
					.append("/v0.1")
					.toString());
		
		
		
		//namespace for the use cases
		datasource.addAttribute(new StringBuilder()
			.append("xmlns:")
			.append(PubType._USECASE.singular.toLowerCase())
			.toString(),
			new StringBuilder()
				.append("http://galbenia.net/xmlns/alm/rm/")
				.append(PubType._USECASE.singular.toLowerCase())
				.append("/v0.1")
				.toString());
	}

	

	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int index, Document srcDom, String resourceId) throws Exception {

		PubElement content = artifact.addPubElement("ds:content", null);
		String outputName = PubType.USECASEDIAGRAM.singular.toLowerCase();
		// The element name repeats the lowercased type name as both prefix and local part.
		PubElement useCaseDiagram = content.addPubElement(
				new StringBuilder(outputName).append(":").append(outputName).toString(), null);
		
		
		super.addAttributes(useCaseDiagram, index, srcDom, "/resources/resource");
		// The base attributes come first, then this class's override adds only the rendering
		// capture.
		addAttributes(useCaseDiagram, index, srcDom, "/resources/resource");
		
			
	}

	
	@Override
	public void addAttributes(PubElement parent, int index, Document srcDom,
			String xpathQueryPrefix) {
		
		//look up the rendering capture as an attribute of the diagram tag
		StringBuffer xPathQueryStringBuffer = new StringBuffer(
				new StringBuilder()
					.append(xpathQueryPrefix)
					.append("[position()=")
					.toString());
		// Positions are 1-based, so index 2 becomes [position()=3].
		xPathQueryStringBuffer.append(index + 1);
		xPathQueryStringBuffer.append("]");
		
		Element resource = (Element)PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString()).item(0);
		
		//set the rendering capture
		parent.addAttribute("rendering", resource.getAttribute("rendering"));
		
	}

	@Override
	public void doAggregatedContent(PubElement artifact,
			PubResourceContext context, int index, Document srcDom,
			String resourceId, String projectArea) {
		
		//delegate to the generic aggregated content handling
		try {
			// Exceptions are logged and not rethrown, so the caller sees no failure.
			super.doAggregatedContent(artifact, context, index, srcDom, PubType.USECASEDIAGRAM, resourceId, projectArea);
		} catch (Exception e) {
			PublishService.logger.error(e.getMessage(), e);
		}
		
	}
}
