/*
 * Wires the DOORS configuration REST endpoint into the shared RRSRestServiceBase framework by
 * supplying its logger, its request handler and its service provider. The actual GET, PUT, DELETE,
 * POST and HEAD handling lives in DoorsConfigurationServiceInternal.
 */
package com.ibm.rdm.fronting.server.doors.configuration;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.doors.configuration.internal.DoorsConfigurationServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DoorsConfigurationService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(DoorsConfigurationService.class);
	
	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// A new handler is returned on each call. DoorsConfigurationServiceInternal declares only
		// static fields, so each instance behaves the same.
		return new DoorsConfigurationServiceInternal();
	}
	
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

}
