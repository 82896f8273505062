/*
 * Validation command for XHTML content on the response side. It plugs the response-side processor
 * methods into the shared base class, which reads the entity stream, collects errors and writes
 * the result.
 */
package com.ibm.rdm.fronting.server.rrs.content.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;

import java.io.InputStream;

public class XhtmlResponseValidationCommand extends XhtmlValidationCommand {

	protected XhtmlResponseValidationCommand(IInternalHttpServiceExecutionContext context,
										 IInternalDomainService domainService, String baseResourceUri, boolean processLinks) {
		super(context, domainService, baseResourceUri, processLinks);
	}
	
	/**
	 * Factory that returns the command typed as a generic service command for use in command
	 * lists.
	 */
	public static IRRSServiceCommand create (IInternalHttpServiceExecutionContext context,
											 IInternalDomainService domainService, String baseUri, boolean processLinks) throws Exception {
		return new XhtmlResponseValidationCommand(context, domainService, baseUri, processLinks);
	}

	@Override
	protected Model createModel(InputStream contentStream,
			RrsXhtmlProcessor xhtmlProcessor, String baseReosurceUri) throws Exception {
		// The processLinks flag picks link rewriting against the base URI or the preserve-links
		// variant.
		return isProcessLinks() ?
						xhtmlProcessor.processModelResponse (contentStream, getBaseResourceUri()) :
						xhtmlProcessor.processModelResponsePreserveLinks (contentStream, getBaseResourceUri());
	}


}
