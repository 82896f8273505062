/*
 * Validation command for XHTML arriving in a request. The shared base class reads the body and
 * handles errors and output, and this subclass only chooses which request-side processor method
 * builds the RDF model from the content.
 */
package com.ibm.rdm.fronting.server.rrs.content.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;

import java.io.InputStream;

public class XhtmlRequestValidationCommand extends XhtmlValidationCommand {

	protected XhtmlRequestValidationCommand(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService, String baseResourceUri, boolean processLinks) {
		super (context, domainService, baseResourceUri, processLinks);
	}
	
	/**
	 * Factory that returns the command as the generic service command type, so callers can put it
	 * in a command list.
	 */
	public static IRRSServiceCommand create (IInternalHttpServiceExecutionContext context,
										     IInternalDomainService domainService, String baseUri, boolean processLinks) throws Exception {
		return new XhtmlRequestValidationCommand(context, domainService, baseUri, processLinks);
	}

	@Override
	protected Model createModel(InputStream contentStream,
			RrsXhtmlProcessor xhtmlProcessor, String baseReosurceUri) throws Exception {
		Model model = null;
		// When links are processed, links are rewritten against the base URI. Otherwise the
		// preserve variant keeps them as written.
		if (isProcessLinks()) {
			model = xhtmlProcessor.processModelRequest(contentStream,
							getBaseResourceUri());
		} else {
			model = xhtmlProcessor.processModelRequestPreserveLinks (
					contentStream, getBaseResourceUri());
		}
		return model;
	}

}
