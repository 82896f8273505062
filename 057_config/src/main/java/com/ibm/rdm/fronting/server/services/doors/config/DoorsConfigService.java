/*
 * Exposes the Doors configuration REST service by plugging three pieces into RRSRestServiceBase: a
 * class-wide logger, the plug-in Activator as service provider, and the DoorsConfigServiceInternal
 * handler that does the request work.
 */
package com.ibm.rdm.fronting.server.services.doors.config;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.doors.config.internal.DoorsConfigServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bridge for Doors configuration services.
 */
public class DoorsConfigService extends RRSRestServiceBase {
	
	private static Log logger = LogFactory.getLog(DoorsConfigService.class);
	
	@Override
	protected Log getLogger() {
		return logger;
	}
	
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// A fresh handler is created on each call; its only fields are static.
		return new DoorsConfigServiceInternal();
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
}
