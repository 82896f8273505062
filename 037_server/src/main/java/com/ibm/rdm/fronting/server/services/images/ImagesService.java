/*
 * Exposes the images REST service. The base class calls these hooks to get the shared
 * ImagesServiceInternal, the Activator service provider and this class's logger. Request handling
 * first tags each request as private.
 */
package com.ibm.rdm.fronting.server.services.images;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.images.internal.ImagesServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;

public class ImagesService extends RRSRestServiceBase {
	private static Log logger = LogFactory.getLog(ImagesService.class);
	/**
	 * One static instance is shared by every ImagesService and is returned by both domain-service
	 * lookups.
	 */
	public static ImagesServiceInternal domainService = new ImagesServiceInternal();
	
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext context) {
        HttpRequest request = context.getRequest();
        // Tags the incoming request before it reaches the domain service. addHeader appends
        // another header rather than replacing an existing one of the same name.
        request.addHeader("DoorsRP-Request-Type", "private"); //$NON-NLS-1$ //$NON-NLS-2$
		return getInternalRdpDomainService();
	}
}
