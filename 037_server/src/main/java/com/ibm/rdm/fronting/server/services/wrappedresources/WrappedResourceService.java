/*
 * Exposes wrapped resources as a REST service on the shared RRS base class, which supports compact
 * rendering. It picks a handler for each request by the DoorsRP-Request-Type header. The value
 * "public 1.0" gets a new PapiWrappedResourceServiceInternal. Any other value, or no header, falls
 * back to the base class's choice. The shared static WrappedResourceServiceInternal is also
 * returned as the service's domain service.
 */
package com.ibm.rdm.fronting.server.services.wrappedresources;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.PapiWrappedResourceServiceInternal;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrappedResourceServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

public class WrappedResourceService extends RRSRestServiceBase 
{
    public static Log logger = LogFactory.getLog(WrappedResourceService.class);
    /**
     * A single static instance serves non-public requests and is also the logger's companion used
     * by the delete request, so it must hold no per-request state.
     */
    public static WrappedResourceServiceInternal domainService = new WrappedResourceServiceInternal();
    
    @Override
    protected IInternalDomainService getInternalRdpDomainService()
    {
        return domainService;
    }
    @Override
    protected IInternalServiceProvider getInternalServiceProvider()
    {
        return Activator.getInstance();
    }
    @Override
    protected boolean supportsCompactRendering()
    {
        return true;
    }
    @Override
    protected Log getLogger()
    {
        return logger;
    }
	@Override
	protected boolean checkInternal() {
		return false;
	}
	@Override
	protected IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext context) {
		
		IInternalDomainService serviceHandler = null;
		
		// Check for the Doors RP public api header
		Header dataRequestHeader = context.getRequest().getFirstHeader("DoorsRP-Request-Type");
		// The comparison is exact and case-sensitive, so "Public 1.0" or extra spaces fall through
		// to the default handler.
		if ( dataRequestHeader != null && dataRequestHeader.getValue().equals("public 1.0") ){

			// Dispatch to the Public Api handler
			serviceHandler = new PapiWrappedResourceServiceInternal();
		}
		else {
			// The base class decides the handler for all requests other than public API 1.0 ones.
			serviceHandler = super.getInternalRequestHandlerService(context);
		}

		return serviceHandler;
	}

}
