/*
 * REST entry point for the multi-fetch service. It hands the base class one shared
 * MultiFetchServiceInternal as its domain logic, a logger and the bundle Activator as its internal
 * service provider.
 */
package com.ibm.rdm.fronting.server.services.multifetch;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.multifetch.internal.MultiFetchServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiFetchService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(MultiFetchService.class);
	/**
	 * Static and public, so every instance of this service uses the same internal service object.
	 */
	public static MultiFetchServiceInternal domainService = new MultiFetchServiceInternal();

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	
	/**
	 * Lets other code log through this service's logger without holding an instance.
	 */
	public static Log getMultiFetchServiceLogger() {
		return logger;
	}
	
}
