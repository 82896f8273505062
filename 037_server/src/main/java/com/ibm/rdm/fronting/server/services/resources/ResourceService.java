/*
 * REST service that supplies RRSRestServiceBase with a shared ResourceServiceInternal domain
 * service, the Activator as service provider, and its own logger through three overridden hooks.
 */
package com.ibm.rdm.fronting.server.services.resources;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.resources.internal.ResourceServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceService extends RRSRestServiceBase{
	public static Log logger = LogFactory.getLog(ResourceService.class);
	/**
	 * Static, so every ResourceService instance returns the same domain service object.
	 */
	public static ResourceServiceInternal domainService = new ResourceServiceInternal();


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
