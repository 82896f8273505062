/*
 * Configurations REST service that plugs into RRSRestServiceBase. It supplies its logger, finds
 * its internal domain service through the Activator's service provider, and takes the service name
 * from the request context, falling back to the base class. It also opts out of the repository
 * state check and of data redirect.
 */
package com.ibm.rdm.fronting.server.services.configurations;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ConfigurationsService extends RRSRestServiceBase  {

	private static Log logger = LogFactory.getLog(ConfigurationsService.class);		
	
	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// The lookup goes through getInternalServiceProvider, so it resolves against the Activator
		// instance on each call.
		ConfigurationsServiceInternal configurationsServiceInternal = getInternalServiceProvider().getService(ConfigurationsServiceInternal.class);
		return configurationsServiceInternal;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
	
	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		 String serviceName = context.getServiceName();
		 // A null name from the context leaves the name to the base class's own derivation.
		 if (serviceName == null) {
			 //Try to get from the supertype
			 serviceName = super.getServiceName(context);
		 }
		 return serviceName;
	}

	@Override
	protected boolean checkRepositoryState(HttpRequest httpRequest,	HttpResponse httpResponse) throws Exception {
		//Repository state checks are disabled for this service
		return false;
	}
	
	public boolean allowsDataRedirect() {
		return false;
	}

	
}
