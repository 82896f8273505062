/*
 * Publishes term resources. The term namespace prefix is declared, then for the resource at index
 * the code runs createDiv, the shared base doContent with each tag set to the lower-cased singular
 * name of PubType.TERM, and both attribute passes.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import org.w3c.dom.Document;

public class PubTerms extends PubResourceBase {

	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute("xmlns:term","http://galbenia.net/xmlns/alm/rm/term/v0.1");
	}
	
	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int index, Document srcDom, String resourceId) throws Exception {
		createDiv(srcDom, PubType.TERM, index,"/resources/resource");
		PubElement nestedPubElement = PubResourceBase.doContent(context,artifact, index, srcDom, PubType.TERM.singular.toLowerCase(), PubType.TERM.singular.toLowerCase(),"/resources/resource",PubType.TERM.singular.toLowerCase(), PubType.TERM.singular.toLowerCase(), resourceId);
		super.addAttributes(nestedPubElement, index, srcDom, "/resources/resource");
		addAttributes(nestedPubElement, index, srcDom, "/resources/resource");
	}
	
	/**
	 * Routes the second attribute pass in doContent to addTermAttributes instead of the base
	 * version.
	 */
	@Override
	public void addAttributes(PubElement nestedPubElement, int index, Document srcDom, String pathToResourceNodes) {
		addTermAttributes(nestedPubElement, index, srcDom, pathToResourceNodes);				
	}
	/**
	 * Builds the path to the term children of the resource at index; index 0 gives position()=1.
	 */
	public static void addTermAttributes(PubElement nestedPubElement, int index, Document srcDom, String pathToResourceNodes) {
		StringBuffer xPathQueryStringBuffer = new StringBuffer(pathToResourceNodes + "[position()=");
		xPathQueryStringBuffer.append(index + 1);
		xPathQueryStringBuffer.append("]/*[local-name()='term']");
	}
}
