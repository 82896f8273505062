/*
 * REST front for links whose overrides match LinkService, except that the domain service comes
 * from the links.v20.internal package. Both classes are named LinksServiceInternal, so the import
 * decides which one is used.
 */
package com.ibm.rdm.fronting.server.services.links;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.links.v20.internal.LinksServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * A RestService that provides web services for managing links.
 * 
 */
public class LinkService20 extends RRSRestServiceBase
{
	
	private static Log logger= LogFactory.getLog(LinkService20.class);
		
	protected Log getLogger() {
		return logger;
	}
	
	protected IInternalDomainService getInternalRdpDomainService() {
		
		// Built anew on each call; per the import this is the v20 LinksServiceInternal, not the
		// links.internal one.
		return new LinksServiceInternal();
	}
	
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
	
	protected String getServiceName(IInternalHttpServiceExecutionContext httpServiceExeContext) {
		String serviceName= httpServiceExeContext.getServiceName();
		// Falls back to the base class only when the context's service name is null.
		if (serviceName == null)
			serviceName= super.getServiceName(httpServiceExeContext);
		return serviceName;
	}
}
