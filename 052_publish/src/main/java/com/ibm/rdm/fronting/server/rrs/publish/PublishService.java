/*
 * Plugs the publishing domain service into the shared REST service base. The base class gets the
 * domain service, the service provider and the logger through these overrides. Every instance
 * hands out the same static PublishServiceInternal and the server activator. Before a request
 * reaches the domain service, it is tagged with a private request-type header.
 */
package com.ibm.rdm.fronting.server.rrs.publish;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;

public class PublishService extends RRSRestServiceBase {

	public static Log logger = LogFactory.getLog(PublishService.class);
	
	public static PublishServiceInternal domainService = new PublishServiceInternal();
	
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
    	// addHeader appends, so a request that already carries this header ends up with two
    	// values.
    	request.addHeader("DoorsRP-Request-Type", "private");
      	return getInternalRdpDomainService();
	}

	
}
