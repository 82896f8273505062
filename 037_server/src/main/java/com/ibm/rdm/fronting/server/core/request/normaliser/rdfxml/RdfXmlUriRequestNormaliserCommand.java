/*
 * Re-serialises an RDF/XML request body so that its URIs are expressed against the addressed
 * resource's path. The body is read with an empty base and written back through a converter built
 * for that path. The base class drives the read, the write and the isConversionRequired check.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml;

import com.ibm.rdm.fronting.server.common.util.IModelConv;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.RequestModelNormaliserCommand;

public class RdfXmlUriRequestNormaliserCommand extends RequestModelNormaliserCommand
{
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
    {
    	return new RdfXmlUriRequestNormaliserCommand(context, domainService);
    }
    
    protected RdfXmlUriRequestNormaliserCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
    {
    	super(context, domainService, "application/rdf+xml");
    	setRequestDetector(RdfXmlRequestDetector.getInstance());
    }

	/**
	 * Converts only when the base class allows it and the installed detector finds an RDF/XML
	 * request.
	 */
	protected boolean isConversionRequired() 
	{
		if (super.isConversionRequired())
		{
			if (requestDetector.isMatchingRequest(context))
			{
				return true;
			}
		}
		return false;
	}
	
	protected IModelConv getSourceConverter() 
	{
		return RdfXmlConv.getInstance("");
	}

	protected IModelConv getTargetConverter() 
	{
		// The request's resource path becomes the base for the written URIs.
		String about = getResourceUriPath(httpContext);
		String id = getUriPathIdentifier(httpContext);
		// When the path carries no identifier, a path such as "/p" becomes "/p/dummy", so the
		// writer still receives a path that ends in a segment of its own.
		if (id == null)
		{
			// no identifier in the path, append a placeholder segment
			about += "/dummy";
		}
		return RdfXmlConv.getInstance(about);
	}
}
