/*
 * REST front for link types, built like LinkService: a static logger, the Activator instance as
 * service provider, and a LinkTypeServiceInternal as domain service.
 */
package com.ibm.rdm.fronting.server.services.links;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.links.internal.LinkTypeServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * A RestService that provides web services for managing link types.
 * 
 */
public class LinkTypeService extends RRSRestServiceBase
{
	
	private static Log logger= LogFactory.getLog(LinkTypeService.class);
		
	protected Log getLogger() {
		return logger;
	}
	
	protected IInternalDomainService getInternalRdpDomainService() {
		
		// Each call returns a new LinkTypeServiceInternal, so no instance is shared across calls.
		return new LinkTypeServiceInternal();
	}
	
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
	
	protected String getServiceName(IInternalHttpServiceExecutionContext httpServiceExeContext) {
		String serviceName= httpServiceExeContext.getServiceName();
		// A non-null service name from the context is used as is, and a null one defers to the
		// base class, so an empty string is kept rather than replaced.
		if (serviceName == null)
			serviceName= super.getServiceName(httpServiceExeContext);
		return serviceName;
	}
}
