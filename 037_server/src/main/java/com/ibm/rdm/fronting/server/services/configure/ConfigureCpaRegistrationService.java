/*
 * Wires the CPA registration REST endpoint into the server's service framework. The base class
 * RRSRestServiceBase gets its handler, domain service, provider and logger through the overridden
 * hooks. Both the request handler hook and the domain service hook return one shared static
 * ConfigureCpaRegistrationServiceInternal instance.
 */
package com.ibm.rdm.fronting.server.services.configure;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureCpaRegistrationServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ConfigureCpaRegistrationService extends RRSRestServiceBase {

	public static Log logger = LogFactory.getLog(ConfigureCpaRegistrationService.class);
	/**
	 * Static, so every instance of this service hands the same internal handler to the base class.
	 */
	public static ConfigureCpaRegistrationServiceInternal domainService = new ConfigureCpaRegistrationServiceInternal();
	
	@Override
	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext context) {
		return this.getInternalRdpDomainService();
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return ConfigureCpaRegistrationService.domainService;
	}
	
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected Log getLogger() {
		return logger;
	}
	
	/**
	 * Does nothing with the method, request or response, and always returns false, meaning the
	 * request is not terminated here.
	 */
	public boolean service(String method, HttpRequest request, HttpResponse response) {
		boolean shouldTerminateRequest = false;
		
		return shouldTerminateRequest;
	}

}
