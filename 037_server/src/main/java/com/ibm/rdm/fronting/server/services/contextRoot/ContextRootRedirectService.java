/*
 * Answers GET requests with a 302 redirect to the context-root redirect URL read from the shared
 * Config instance. It plugs into RRSRestServiceBase by supplying the Activator as service provider
 * and its own logger, and supplies no domain service because doGet writes the whole response
 * itself.
 */
package com.ibm.rdm.fronting.server.services.contextRoot;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ContextRootRedirectService extends RRSRestServiceBase{

	private static Log logger = LogFactory.getLog(ContextRootRedirectService.class);
	
	public ContextRootRedirectService() {
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// No domain service is supplied; doGet below builds the redirect directly.
		return null;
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
	public void doGet(HttpRequest request, HttpResponse response) {
		String contextRootRedirectURL = Config.getInstance().getRDMContextRootRedirectUrl();
		// 302 marks a temporary redirect to the Location header.
		response.setStatusCode(302);
		// addHeader appends, so clearing earlier Location headers first leaves exactly one, the
		// configured URL.
		response.removeHeaders("Location");
		response.addHeader("Location", contextRootRedirectURL);
		
	}

}
