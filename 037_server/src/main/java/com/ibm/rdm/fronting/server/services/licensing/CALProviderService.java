/*
 * Exposes the license key file as a REST service by plugging a domain service into
 * RRSRestServiceBase. The overrides hand the base class a logger, the Activator instance as
 * service provider, and one CALProviderServiceInternal that does the work.
 */
package com.ibm.rdm.fronting.server.services.licensing;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.licensing.internal.CALProviderServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * 
 * A RestService that provides web services for reading the license key file.
 * 
 */
public class CALProviderService extends RRSRestServiceBase
{
	
	private static Log logger = LogFactory.getLog(CALProviderService.class);
	/**
	 * One instance, created when the class loads, is shared by every CALProviderService object and
	 * every request.
	 */
	private static CALProviderServiceInternal calProvider= new CALProviderServiceInternal();
	
	/**
	 * Returns false for every path and never reads the request or writes the response.
	 */
	public boolean service(String reqPath, HttpRequest req, HttpResponse resp) {
		return false;
	}

	@Override
	protected IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext httpServiceExeContext) {
		// Ignores the context, so each request goes to the same shared calProvider.
		return getInternalRdpDomainService();
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return calProvider;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected Log getLogger() {
		return logger;
	}

	
}
