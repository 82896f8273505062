/*
 * Plugs data-lock handling into the shared REST service base by supplying its class logger, the
 * internal domain service that does the work, and the activator singleton as service provider.
 */
package com.ibm.rdm.fronting.server.doors.datalock;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.doors.datalock.internal.DoorsDataLockServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class DoorsDataLockService extends RRSRestServiceBase {

	static private Log logger = LogFactory.getLog(DoorsDataLockService.class);

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// A new internal service object is built on every call, so nothing is cached between calls
		// here.
		return new DoorsDataLockServiceInternal();
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
}
