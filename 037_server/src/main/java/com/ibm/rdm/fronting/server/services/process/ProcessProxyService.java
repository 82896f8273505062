/*
 * Exposes the process proxy REST service on RRSRestServiceBase. It supplies one static
 * ProcessProxyServiceInternal shared by all instances, the Activator singleton as service
 * provider, and a class logger.
 */
package com.ibm.rdm.fronting.server.services.process;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.process.internal.ProcessProxyServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessProxyService extends RRSRestServiceBase {
	private static Log logger = LogFactory.getLog(ProcessProxyService.class);
	public static ProcessProxyServiceInternal domainService = new ProcessProxyServiceInternal();
	
	/**
	 * Request handling ignores the context and always returns the shared domain service, so
	 * replacing the public static field redirects every request made through this class.
	 */
	@Override
	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext context) {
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
}
