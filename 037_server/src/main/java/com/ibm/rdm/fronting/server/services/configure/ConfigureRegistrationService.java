/*
 * Plugs the configure-registration endpoint into the fronting server's REST service base by
 * supplying its logger, the activator as service provider and one shared domain service. Both
 * handler lookups return the same static ConfigureRegistrationServiceInternal, whatever execution
 * context is passed in. service is overridden to report false without touching the request or
 * response.
 */
package com.ibm.rdm.fronting.server.services.configure;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureRegistrationServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ConfigureRegistrationService extends RRSRestServiceBase {

	
	@Override
	protected Log getLogger() {		
		return logger;
	}

	/**
	 * The execution context is ignored; every request resolves to the same shared handler.
	 */
	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext executionContext) {
		return getInternalRdpDomainService();
	}
	
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	/*
	 * We don't expect to return any error status codes from this service so just return false
	 * @see com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase#service(java.lang.String, org.apache.http.HttpRequest, org.apache.http.HttpResponse)
	 */
	public boolean service(String target, HttpRequest request, HttpResponse response) {
	    return false;
	}

	public static Log logger = LogFactory.getLog(ConfigureRegistrationService.class);
	/**
	 * Created once at class load and shared by every instance of this service, so it must not hold
	 * per-request state.
	 */
	public static ConfigureRegistrationServiceInternal domainService = new ConfigureRegistrationServiceInternal();
}
