/*
 * Reads the relativized RDF/XML text stored in the context under RELATIVIZED_RDF_XML, removes any
 * placeholder token and sends it as UTF-8 bytes through the inherited JFS put.
 */
package com.ibm.rdm.fronting.server.services.types.command;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPutRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;

public class TypePutRequest extends RRSPutRequest {

	public TypePutRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}
	
	@Override
	protected void execute() throws Exception {
		
		// A missing string stops the PUT with a bad request error.
		if (httpContext.getObject("RELATIVIZED_RDF_XML") == null) {
			throw RRSException.newBadRequestException("Not validated");
		}

		String relativisedModelAsString = (String) httpContext.getObject("RELATIVIZED_RDF_XML");
		// The validation command adds the token only for POST, so text without it passes through
		// unchanged.
		String adaptedResourceString = relativisedModelAsString.replaceAll("EMPTY_TYPE_PLACEHOLDER", "");
				
		super.doJfsPut( adaptedResourceString.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
	}
}
