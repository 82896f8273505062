/*
 * Exposes the ReqPro migration as a REST service by filling in the hooks of RRSRestServiceBase.
 * The hooks supply this class's logger, the Activator as service provider, and a
 * ReqProMigrationServiceInternal as the domain service.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReqProMigrationService extends RRSRestServiceBase {

	private static Log logger = LogFactory
			.getLog(ReqProMigrationService.class);

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected com.ibm.rdm.fronting.server.core.internal.IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext context) {
		return getInternalRdpDomainService();
	}

	/**
	 * Creates a new ReqProMigrationServiceInternal on every call. Subclasses can override this to
	 * supply a different domain service.
	 */
	protected com.ibm.rdm.fronting.server.core.internal.IInternalDomainService getInternalRdpDomainService() {
		return new ReqProMigrationServiceInternal();
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}


}
