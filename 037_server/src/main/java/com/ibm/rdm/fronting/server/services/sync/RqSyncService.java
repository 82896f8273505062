/*
 * Connects the sync domain to the shared REST service base by supplying the three hooks that base
 * class calls: the internal sync domain service, the bundle activator as service provider, and
 * this class's logger.
 */
package com.ibm.rdm.fronting.server.services.sync;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.sync.internal.RqSyncServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RqSyncService extends RRSRestServiceBase {

	/**
	 * Default log.
	 */
	private static Log logger = LogFactory.getLog(RqSyncService.class);

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return RqSyncServiceInternal.getInstance();
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		// The activator instance also serves as the internal service provider the base class asks
		// for.
		return Activator.getInstance();
	}

	@Override
	protected Log getLogger() {
		return logger;
	}
}
