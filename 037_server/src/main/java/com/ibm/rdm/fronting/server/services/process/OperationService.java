/*
 * Exposes the operation REST service by plugging fixed parts into RRSRestServiceBase. These are
 * one static OperationServiceInternal shared by every OperationService object, the Activator
 * singleton as service provider, and a class logger.
 */
package com.ibm.rdm.fronting.server.services.process;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.process.internal.OperationServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OperationService extends RRSRestServiceBase {
	private static Log logger = LogFactory.getLog(OperationService.class);
	public static OperationServiceInternal domainService = new OperationServiceInternal();
	
	/**
	 * The context is ignored, so every request goes to the same shared domain service; reassigning
	 * the public static field changes the handler for all instances.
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
