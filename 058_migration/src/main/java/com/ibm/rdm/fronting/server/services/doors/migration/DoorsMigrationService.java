/*
 * Exposes the migration REST service by giving the RRSRestServiceBase framework a
 * DoorsMigrationServiceInternal domain service, the Activator instance as service provider, and a
 * class-wide logger.
 */
package com.ibm.rdm.fronting.server.services.doors.migration;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.DoorsMigrationServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DoorsMigrationService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(DoorsMigrationService.class);

	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// A new internal service object is built on every call; none is cached here.
		return new DoorsMigrationServiceInternal();
	}
	
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
	
}
