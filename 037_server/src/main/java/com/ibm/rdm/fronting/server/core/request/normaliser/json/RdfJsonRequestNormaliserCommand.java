/*
 * Rewrites an RDF/JSON request body as RDF/XML. The base class reads the body with the source
 * converter and writes it with the target converter, labelling the result with the RDF/XML MIME
 * type passed to super. The constructor installs the shared JSON detector before
 * isConversionRequired can consult it.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser.json;

import com.ibm.rdm.fronting.server.common.util.IModelConv;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.RequestModelNormaliserCommand;

public class RdfJsonRequestNormaliserCommand extends RequestModelNormaliserCommand
{
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
    {
    	return new RdfJsonRequestNormaliserCommand(context, domainService);
    }
    
    protected RdfJsonRequestNormaliserCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
    {
    	super(context, domainService, "application/rdf+xml");
    	setRequestDetector(JsonRequestDetector.getInstance());
    }

	protected IModelConv getSourceConverter() {
		return RdfJsonConv.getInstance();
	}

	protected IModelConv getTargetConverter() {
		return RdfXmlConv.getInstance();
	}

	/**
	 * Both checks must pass: the base class's own conditions and the detector's isMatchingRequest
	 * on this context. If either fails, the body is left untouched.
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
}
