/*
 * A migration REST service that gets its internal domain service and its service provider from the
 * server's activator, and otherwise inherits its behaviour from RRSRestServiceBase.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.rrs.migration.internal.RRMMigrationServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class RRMMigrationService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(RRMMigrationService.class);

	protected Log getLogger() {	
		return logger;
	}

	protected boolean checkRepositoryState(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception {
		return false;
	}
	
	protected IInternalDomainService getInternalRdpDomainService() {
		// Looks the implementation up by class on the activator's provider; the cast throws
		// ClassCastException if the provider hands back an object of another type.
		return (RRMMigrationServiceInternal) getInternalServiceProvider().getService(RRMMigrationServiceInternal.class);
	}
	
	protected IInternalServiceProvider getInternalServiceProvider() {
		return com.ibm.rdm.fronting.server.Activator.getInstance();
	}

	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		// A null name from the context falls back to the base class's choice, while any non-null
		// value is used as it is.
		String serviceName = context.getServiceName();
		if (serviceName == null) {
			serviceName = super.getServiceName(context);
		} 
		return serviceName;
	}
	
}
