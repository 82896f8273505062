package com.ibm.rdm.fronting.server.rrs.views;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;

public class ViewDeleteRequest extends RRSGetRequest {

	protected ViewDeleteRequest(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);
	}
	/**
	 * Without an OSLC header this hands off to a plain delete request, although the class extends
	 * RRSGetRequest.
	 */
	public static IRRSServiceCommand create( IInternalHttpServiceExecutionContext context, IInternalDomainService domainService )
	{
		// if the client specified an OSLC protocol version then this delete is not matched here
		// because that means they expect OSLC version 2 protocol to be used
		boolean oslcHeader = OslcViewExecutionRequest.hasValidOslcHeader(context);
		if (oslcHeader)
		{
			return null;
		}
		else
		{
			return RRSDeleteRequest.create(context, domainService);
		}
	}

}
