/*
 * Connects the module REST service to its module-specific parts: the RRS base class asks for a
 * logger, a domain service, a service provider and a service name, and each override here supplies
 * one of them.
 */
package com.ibm.rdm.fronting.server.rrs.modules;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.rrs.modules.internal.ModuleServiceActivator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.ModuleServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleService extends RRSRestServiceBase  {
	private static Log logger = LogFactory.getLog(ModuleService.class);

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// A new ModuleServiceInternal is built on every call, so this class keeps no
		// domain-service state between calls.
		return new ModuleServiceInternal();
	}
	
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		// Returns the activator's static instance, which stays null until the bundle's start
		// method has run.
		return ModuleServiceActivator.getInstance();
	}

	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		String name = context.getServiceName();
		// A service name already set on the request context wins; the base class picks the name
		// only when the context gives null.
		if(name == null) {
			name = super.getServiceName(context);
		}
		return name;
	}
}
