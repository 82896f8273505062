/*
 * Routes GET requests on views to one of several commands, based on the OSLC-Core-Version header
 * and on any "oslc."-prefixed parameters.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;

public class ViewGetRequest extends RRSGetRequest {

	protected ViewGetRequest(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);
	}
	/**
	 * With a valid header, only requests with oslc.* parameters are accepted, and they go to OSLC
	 * execution. Without the header, oslc.* parameters cause a null return, query requests go to
	 * ViewQueryRequest, and everything else gets a plain resource GET.
	 */
	public static IRRSServiceCommand create( IInternalHttpServiceExecutionContext context, IInternalDomainService domainService )
	{
		// with an OSLC protocol version header only OSLC query executions are handled here;
		// without it, OSLC query parameters are not matched here
    	boolean oslcHeader = OslcViewExecutionRequest.hasValidOslcHeader(context);
    	boolean oslcExecution = OslcViewExecutionRequest.isOslcExecutionRequest(context);
    	// Returning null for a header without oslc.* parameters lets another factory take the
    	// request.
    	if (oslcHeader)
    	{
    		if (oslcExecution)
    			return OslcViewExecutionRequest.create(context, domainService);
    		else
    			return null;
    	}
    	else
    	{
    		if (oslcExecution)
    		{
    			return null;
    		}
    		else if (ViewQueryRequest.isQueryRequest(context))
    		{
    			return ViewQueryRequest.create(context, domainService);
    		}
    		else
    		{
    			return RRSGetRequest.create(context, domainService);
    		} 
    	}
	}

}
