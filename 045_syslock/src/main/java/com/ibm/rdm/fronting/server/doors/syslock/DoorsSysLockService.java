/*
 * Supplies the lock service's pieces to the REST service base class: a shared logger, a new
 * DoorsSysLockServiceInternal on every call to do the per-request work, and the Activator
 * singleton as the service provider.
 */
package com.ibm.rdm.fronting.server.doors.syslock;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.doors.syslock.internal.DoorsSysLockServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fronting service implementation for DOORS Sys Lock Service.
 */
public class DoorsSysLockService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(DoorsSysLockService.class);

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return new DoorsSysLockServiceInternal();
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
}
