/*
 * Publishes term resources. It declares the term prefix and creates the div for the resource. It
 * then builds the content element through the inherited doContent helper with "term" as every
 * name. Finally it copies term:abbreviation and term:status from the source's term element onto
 * that element. The addAttributes override delegates to the static addTermAttributes, which can
 * also be called without an instance.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PubTerms extends PubResourceBase {

	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute("xmlns:term",
				"http://galbenia.net/xmlns/alm/rm/term/v0.1");
	}

	@Override
	public void doContent(PubElement artifact,
			PubResourceContext publishResourceContext, int i, Document srcDom,
			String xsdDirectory, String projectAreaId) throws Exception {

		createDiv(srcDom, PubType.TERM, i, "/resources/resource");
		// All four name arguments are "term", taken from PubType.TERM.singular in lower case.
		PubElement nodeDatasource = doContent(publishResourceContext, artifact,
				i, srcDom, PubType.TERM.singular.toLowerCase(),
				PubType.TERM.singular.toLowerCase(), "/resources/resource",
				PubType.TERM.singular.toLowerCase(),
				PubType.TERM.singular.toLowerCase(), xsdDirectory,
				projectAreaId);
		super.addAttributes(nodeDatasource, i, srcDom, "/resources/resource");
		// Because addAttributes is overridden here, this call adds the term attributes after the
		// base class's attributes.
		addAttributes(nodeDatasource, i, srcDom, "/resources/resource");
	}

	@Override
	public void addAttributes(PubElement datasource, int i, Document srcDom,
			String string) {
		addTermAttributes(datasource, i, srcDom, string);

	}

	public static void addTermAttributes(PubElement datasource, int i,
			Document srcDom, String string) {
		StringBuffer xPathQueryStringBuffer = new StringBuffer(
				string + "[position()=");
		xPathQueryStringBuffer.append(i + 1);
		xPathQueryStringBuffer.append("]/*[local-name()='term']");
		Element termNode = (Element) PublishServiceUtil.xPathQuery(srcDom,
				xPathQueryStringBuffer.toString()).item(0);
		datasource.addAttribute("term:abbreviation",
				termNode.getAttribute("term:abbreviation"));
		datasource.addAttribute("term:status",
				termNode.getAttribute("term:status"));

	}

}
