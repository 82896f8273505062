/*
 * Handles easy-configuration REST requests, but only once an OAuth consumer is configured; other
 * requests return false without reaching the base class. When enabled, requests go to the base
 * class. Its handler and domain lookups both return one static internal domain service. The
 * service provider comes from the Activator singleton.
 */
package com.ibm.rdm.fronting.server.services.easyConfig;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.easyConfig.internal.EasyConfigServiceInternal;
import com.ibm.rdm.fronting.server.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class EasyConfigService extends RRSRestServiceBase {
	private static Log logger = LogFactory.getLog(EasyConfigService.class);
	/**
	 * One instance, created at class load and shared by every EasyConfigService object; both
	 * domain-service lookups return it.
	 */
	public static EasyConfigServiceInternal domainService = new EasyConfigServiceInternal();

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext servicePoint) {
		return getInternalRdpDomainService();
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	@Override
	public boolean service(String subPath, HttpRequest req, HttpResponse res) {
		// enable REST service only if an oauth consumer is registered
		
		if (Config.getInstance().getOAuthConsumerProperties() == null) {
        // Returns before the base class runs, so nothing further is dispatched for this request.
        return false;
		}
		
		return super.service(subPath, req, res);
	}
	
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext servicePoint) {
		String serviceName = servicePoint.getServiceName();
		// The name carried by the execution context wins; the base class name is used only when
		// the context has none.
		if (null == serviceName) {
			serviceName = super.getServiceName(servicePoint);
		}
		return serviceName;
	}
}
