/*
 * Serves CALM queries through RRSRestServiceBase by supplying a class logger, the Activator as
 * service provider and one shared CALMQueryServiceInternal as the domain service. The service name
 * comes from the execution context, with the base class's name used when the context returns null.
 */
package com.ibm.rdm.fronting.server.services.calm;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.calm.internal.CALMQueryServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CALMQueryService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(CALMQueryService.class);
	/**
	 * Public and static, so all instances of this service, and any other code, use this one
	 * handler.
	 */
	public static CALMQueryServiceInternal domainService = new CALMQueryServiceInternal();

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

}
