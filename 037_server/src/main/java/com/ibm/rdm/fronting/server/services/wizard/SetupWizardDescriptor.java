/*
 * Registers the setup wizard descriptor as a REST service on the shared RRS base class. It
 * supplies the base class with its logger, with Activator as the service provider, and with one
 * static SetupWizardDescriptorInternal that handles every request. The service hook declines to
 * terminate any request, so handling is left to the base class's dispatch.
 */
package com.ibm.rdm.fronting.server.services.wizard;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.wizard.internal.SetupWizardDescriptorInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class SetupWizardDescriptor extends RRSRestServiceBase {
	public static Log logger = LogFactory.getLog(SetupWizardDescriptor.class);
	/**
	 * One instance, shared by all requests, so it must not hold per-request state.
	 */
	public static SetupWizardDescriptorInternal domainService = new SetupWizardDescriptorInternal();
	
  
	@Override
	protected IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext context) {
		// The request context is ignored; every request goes to the same domain service.
		return getInternalRdpDomainService();
	}
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}
	
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	public boolean service(String pathInfo, HttpRequest request,
			HttpResponse response) {
		// The flag is never set to true, so this method returns false for every path and request.
		boolean shouldTerminateRequest = false;		
		return shouldTerminateRequest;
	}

}
