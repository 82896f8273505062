/*
 * Exposes the client-initialization REST endpoint on top of RRSRestServiceBase, which calls the
 * overrides here to find its collaborators. Every request goes to one static
 * ClientInitServiceInternal that all instances share. Services are looked up through the Activator
 * singleton, and the class-level logger is handed to the base for its output.
 */
package com.ibm.rdm.fronting.server.services.init;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.init.internal.ClientInitServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * REST service that initializes the client session by delegating to
 * {@link ClientInitServiceInternal}.
 */
public class ClientInitService extends RRSRestServiceBase {
	/** Standard log service */
	private static Log logger = LogFactory.getLog(ClientInitService.class);

	/** Service internal implementation */
	private static ClientInitServiceInternal clientInitializer = new ClientInitServiceInternal();

	@Override
	protected IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext context) {
		// The request handler and the RDP domain service are the same object, so the context is
		// ignored and every request goes to the shared initializer.
		return getInternalRdpDomainService();
	}

	/**
	 * 
	 * @return the RDP specific domain service implementation
	 */
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return clientInitializer;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected Log getLogger() {
		return logger;
	}
}
