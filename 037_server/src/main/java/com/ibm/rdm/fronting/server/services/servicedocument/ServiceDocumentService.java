/*
 * Wires the global service-document endpoint into the REST service base. The shared
 * ServiceDocumentServiceInternal serves as both the domain service and the request handler, with
 * the Activator singleton as provider and a per-class logger.
 */
package com.ibm.rdm.fronting.server.services.servicedocument;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.servicedocument.internal.ServiceDocumentServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ServiceDocumentService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(ServiceDocumentService.class);
	
	public static ServiceDocumentServiceInternal domainService = new ServiceDocumentServiceInternal();
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}
	
	@Override
	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext context) {
		return getInternalRdpDomainService();
	}

	@Override
	public boolean service(String target, HttpRequest request,
			HttpResponse response) {
		return false;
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
