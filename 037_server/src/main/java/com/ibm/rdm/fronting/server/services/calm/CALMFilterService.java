/*
 * Exposes the CALM filter domain logic as a REST service by supplying to RRSRestServiceBase a
 * class logger, the Activator as service provider and one shared CALMFilterServiceInternal. The
 * service name is read from the execution context and falls back to the base class's name when the
 * context gives null.
 */
package com.ibm.rdm.fronting.server.services.calm;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.calm.internal.filter.CALMFilterServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CALMFilterService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(CALMFilterService.class);
	/**
	 * Public and static, so every instance shares this one handler, and any other code can replace
	 * it.
	 */
	public static IInternalDomainService domainService = new CALMFilterServiceInternal();

	@Override
	protected Log getLogger() {
		return logger;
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
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		String serviceName = context.getServiceName();
		if (serviceName == null) {
			serviceName = super.getServiceName(context);
		}
		return serviceName;
	}
	
	/**
	 * Ignores the context and always routes requests to the shared domain service.
	 */
	@Override
	protected IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext context) {
		return getInternalRdpDomainService();
	}

}
