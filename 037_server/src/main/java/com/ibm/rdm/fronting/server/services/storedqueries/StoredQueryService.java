/*
 * Connects the stored query REST endpoint to the shared service base. Each hook supplies one
 * piece: a class-level logger, a new StoredQueryServiceInternal that does the request work, the
 * Activator as service provider, the service name, and compact rendering switched on.
 */
package com.ibm.rdm.fronting.server.services.storedqueries;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.StoredQueryServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StoredQueryService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(StoredQueryService.class); 
	
	@Override
	protected Log getLogger() {
		return logger;
	}
	
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// A new internal service is built on each call, but its loaded query list is held in a
		// static field, so it is not reloaded each time.
		return new StoredQueryServiceInternal();
	}
	
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();  
	}
	
	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		// A name already set on the context wins; the base class is asked only when the context
		// carries none.
		String serviceName = context.getServiceName();
		if (serviceName == null) {
			serviceName = super.getServiceName(context);
		}
		return serviceName;
	}
	
	@Override
	protected boolean supportsCompactRendering() {
		return true;
	}
}
