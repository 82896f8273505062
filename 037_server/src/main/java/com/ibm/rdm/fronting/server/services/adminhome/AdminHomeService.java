/*
 * Plugs the admin home endpoint into RRSRestServiceBase by supplying its hooks. Every request
 * handler is a new AdminHomeServiceInternal, the service provider is the Activator singleton, and
 * logging uses this class's logger.
 */
package com.ibm.rdm.fronting.server.services.adminhome;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.adminhome.internal.AdminHomeServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminHomeService extends RRSRestServiceBase     {

    private static Log logger = LogFactory.getLog(AdminHomeService.class);

	@Override
	protected IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext context) {
		// The context is ignored, so every request gets the same kind of handler.
		return getInternalRdpDomainService();
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return new AdminHomeServiceInternal();
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
	
	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		
		String serviceName = context.getServiceName();
		
		
		// Falls back to the base class's name only when the execution context carries none.
		if (serviceName == null) {
			serviceName = super.getServiceName(context);
		}
		
		
		return serviceName;
	}
	
	
	@Override
	protected Log getLogger() {
		return logger;
	}

}
