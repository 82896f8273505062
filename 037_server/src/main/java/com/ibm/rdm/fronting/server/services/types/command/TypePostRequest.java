/*
 * Reads the relativized RDF/XML text stored in the context under RELATIVIZED_RDF_XML, strips the
 * placeholder token and hands it as UTF-8 bytes to the inherited JFS post.
 */
package com.ibm.rdm.fronting.server.services.types.command;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;

public class TypePostRequest extends RRSPostRequest {
	
	public TypePostRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}

	@Override
	public void execute() throws Exception {
		
		// Without that string nothing is posted and the request fails as a bad request.
		if (httpContext.getObject("RELATIVIZED_RDF_XML") == null) {
			throw RRSException.newBadRequestException("Not relativised");
		}
		
		String relativisedModelAsString = (String) httpContext.getObject("RELATIVIZED_RDF_XML");
		// The validation command appends "/EMPTY_TYPE_PLACEHOLDER" to POST resource URIs; removing
		// the token turns "…/types/EMPTY_TYPE_PLACEHOLDER" into "…/types/".
		String adaptedResourceString = relativisedModelAsString.replaceAll("EMPTY_TYPE_PLACEHOLDER", "");
				
		super.doJfsPost( adaptedResourceString.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
	}

}
