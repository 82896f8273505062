/*
 * Mirrors the request normaliser: it turns an RDF/XML response body into RDF/JSON, reading with
 * RdfXmlConv and writing with RdfJsonConv, and declares the JSON MIME type as the result type.
 * Conversion depends on what the client accepts, not on what it sent.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser.json;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.IModelConv;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.ResponseModelNormaliserCommand;

public class RdfJsonResponseNormaliserCommand extends ResponseModelNormaliserCommand
{	
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
    {
    	return new RdfJsonResponseNormaliserCommand(context, domainService);
    }
    
    protected RdfJsonResponseNormaliserCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
    {
    	super(context, domainService, HttpContentTypes.Json.getMimeType());
    	setRequestDetector(JsonRequestDetector.getInstance());
    }


	protected IModelConv getSourceConverter() {
		return RdfXmlConv.getInstance();
	}

	protected IModelConv getTargetConverter() {
		return RdfJsonConv.getInstance();
	}

	/**
	 * Requires the base class's conditions and a JSON Accept header on the request, as checked by
	 * JsonRequestDetector.isMatchingResponse. When no Accept header reduces to the JSON type, the
	 * RDF/XML body is kept.
	 */
	protected boolean isConversionRequired() 
	{
		if (super.isConversionRequired())
		{
			if (requestDetector.isMatchingResponse(context))
			{
				return true;
			}
		}
		return false;
	}
}
