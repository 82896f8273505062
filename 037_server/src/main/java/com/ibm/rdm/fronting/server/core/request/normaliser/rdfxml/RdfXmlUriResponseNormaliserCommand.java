/*
 * Re-serialises an RDF/XML response body around the URI of the resource it describes. getAbout
 * picks that URI, and both converters are rebuilt from it on each call. The source reads with it
 * as the base; the target is built with an empty first argument and the URI as the second.
 * Conversion runs only when the base class allows it and the detector's isMatchingResponse
 * matches.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml;

import com.ibm.rdm.fronting.server.common.util.IModelConv;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.ResponseModelNormaliserCommand;

public class RdfXmlUriResponseNormaliserCommand extends ResponseModelNormaliserCommand 
{
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
    {
    	return new RdfXmlUriResponseNormaliserCommand(context, domainService);
    }
    
    protected RdfXmlUriResponseNormaliserCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
    {
    	super(context, domainService, "application/rdf+xml");
    	setRequestDetector(RdfXmlRequestDetector.getInstance());
    }

	protected IModelConv getSourceConverter() 
	{
		String about = getAbout();
		return RdfXmlConv.getInstance(about);
	}

	protected IModelConv getTargetConverter() 
	{
		String about = getAbout();
		return RdfXmlConv.getInstance("", about);
	}

	/**
	 * The response's Location header takes precedence. Without one, the request's resource path is
	 * used instead.
	 */
	private String getAbout() 
	{
		String about = getResponseLocationHeader(httpContext);
		if (about == null) 
		{
			about = getResourceUriPath(httpContext);
		}
		return about;
	}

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
