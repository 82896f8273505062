/*
 * Exposes the publish REST service by giving its base class the three hooks it needs: one shared
 * PublishServiceInternal domain service, the Activator singleton as service provider, and a shared
 * logger.
 */
package com.ibm.rdm.fronting.server.services.publish;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.publish.internal.PublishServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishService extends RRSRestServiceBase
{
	public static Log logger = LogFactory.getLog(PublishService.class);

	/**
	 * Static, so every instance of this service hands out the same domain service object.
	 */
	public static PublishServiceInternal domainService = new PublishServiceInternal();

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
