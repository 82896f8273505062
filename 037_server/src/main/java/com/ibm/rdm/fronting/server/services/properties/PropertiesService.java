/*
 * Exposes the properties REST service by plugging a shared PropertiesServiceInternal, the
 * Activator service provider and a class logger into the hooks RRSRestServiceBase calls. The
 * domain service and logger are static, so every instance of this class hands out the same
 * objects, and PropertiesServiceInternal also logs through this logger.
 */
package com.ibm.rdm.fronting.server.services.properties;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.properties.internal.PropertiesServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesService extends RRSRestServiceBase {
	
	public static Log logger = LogFactory.getLog(PropertiesService.class);
	
	public static PropertiesServiceInternal domainService = new PropertiesServiceInternal();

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
	protected boolean checkInternal() {
		return false;
	}
}
