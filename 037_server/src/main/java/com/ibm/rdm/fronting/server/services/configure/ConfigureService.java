/*
 * Front-end REST service for configuration requests that diverts OAuth URIs to the authentication
 * service and hands every other URI to the base class's service method. For an OAuth URI it asks
 * the authentication service whether the request needs authorization and runs authorizeUser only
 * then, reporting the request as handled so the base method is skipped.
 * getInternalRdpDomainService supplies the shared static ConfigureServiceInternal. The service
 * name reported for a request comes from the execution context when set, else from the base class.
 */
package com.ibm.rdm.fronting.server.services.configure;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IAuthenticationService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class ConfigureService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(ConfigureService.class);
	
	@Override
	protected Log getLogger() {
		return logger;
	}
	
	public static ConfigureServiceInternal domainService = new ConfigureServiceInternal();
	
	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext executionContext) {
		return getInternalRdpDomainService();
	}
	
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;	
	}
	
	@Override
	public boolean service(String target, HttpRequest request, HttpResponse response) {
		
		try {
			// The constructed context is not kept; an IOException from it is only logged and the
			// request goes on to the URI check below.
			new InternalHttpExecutionContext(Activator.getInstance(), request, response);
		} catch (IOException ex) {
			logger.error(ex);
		}
		
		String serviceType = RequestUtils.getRequestURI(request);
		// Matches when the URI contains the Configure service name followed by /oauth anywhere,
		// not only as a prefix; with a name N, both /a/N/oauth and /a/N/oauth/x match.
		boolean oAuthCheck = serviceType.contains(new StringBuilder(String.valueOf(RRCConstants.Service.Configure.getName()))
											.append("/")
											.append("oauth")
											.toString());
		if (oAuthCheck) {
			try {
		        IAuthenticationService authService = getInternalServiceProvider().getService(IAuthenticationService.class);
		        
		        if (authService.requiresAuthorization(request, response)) {
		            authService.authorizeUser(request, response);
		        }
		        // True reports the request as handled whether or not authorization was needed.
		        return true;
			} catch (Exception ex) {
				// Any failure becomes an error response through the base handler and is still
				// reported as handled, so super.service never runs for an OAuth URI.
				handleInternalServiceException(ex, request, response);		
				return true;
			}
				
		}
		return super.service(target, request, response);		
	}
	
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
	
	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext executionContext) {
		// A null name from the context falls back to the base class's own derivation.
		String name = executionContext.getServiceName();
		if (name == null) {
			name = super.getServiceName(executionContext);
		}
		return name;
	}  

}
