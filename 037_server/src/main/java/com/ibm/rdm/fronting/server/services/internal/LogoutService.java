package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * REST service for logging out, delegating to {@link LogoutServiceInternal}.
 */
public class LogoutService extends RRSRestServiceBase {
	/** Standard log service */
	public static Log logger = LogFactory.getLog(LogoutService.class);

	/**
	 * The logger is public because LogoutServiceInternal logs through it.
	 */
	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
  	// A new instance is returned on every call, so nothing carries over between requests.
  	return new LogoutServiceInternal();
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext context) {
		return getInternalRdpDomainService();
	}

	/**
	 * Always returns false and leaves the request and response untouched.
	 */
	@Override
	public boolean service(String method, HttpRequest request,
			HttpResponse response) {
		return false;
	}
    
	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		// prefer the service name set on the context for the current request;
		// if this is null we fall back to the base implementation
		String serviceName =  context.getServiceName();
		if (null == serviceName) {
			serviceName = super.getServiceName(context);
		}
		return serviceName;
	}

}
