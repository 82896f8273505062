/*
 * Plugs the DOORS domain into the shared REST service base, which obtains its logger, its domain
 * handler and its service provider through the three overrides here.
 */
package com.ibm.rdm.fronting.server.services.doors;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DoorsService extends RRSRestServiceBase {
	private static Log logger = LogFactory.getLog(DoorsService.class);

	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// A new DoorsServiceInternal is created on each call; no instance is kept here.
		return new DoorsServiceInternal();
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		// The service provider is the plugin's Activator singleton.
		return Activator.getInstance();
	}
}
