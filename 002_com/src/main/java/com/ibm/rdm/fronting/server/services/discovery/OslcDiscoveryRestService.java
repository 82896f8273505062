/*
 * Picks the discovery service for a request from its headers, alongside accessors for the service
 * name, logger and service provider. The Accept header is checked first, then
 * DoorsRP-Request-Type, then OSLC-Core-Version, and OSLC 2.0 is the final fallback.
 */
package com.ibm.rdm.fronting.server.services.discovery;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.discovery.internal.OSLC10DiscoveryService;
import com.ibm.rdm.fronting.server.services.discovery.internal.OSLC20DiscoveryService;
import com.ibm.rdm.fronting.server.services.discovery.internal.OSLCDiscoveryServiceInternal;
import com.ibm.rdm.fronting.server.services.discovery.internal.Papi10DiscoveryServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

public class OslcDiscoveryRestService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(OslcDiscoveryRestService.class);

	protected IInternalDomainService getInternalRequestHandlerService(InternalHttpExecutionContext context) {
		Header accept = context.getRequest().getFirstHeader("Accept");
		if (accept != null) {
			// Accept must equal a MIME type exactly, so a header listing several types or adding
			// parameters matches neither branch and falls through.
			if (HttpContentTypes.OslcRm10ServiceDescription.getMimeType().equals(accept.getValue()))
				return new OSLC10DiscoveryService();
			else if (HttpContentTypes.OslcRmServiceDescription.getMimeType().equals(accept.getValue()))
				return getInternalRdpDomainService();
		}
		// Fall back to the DoorsRP-Request-Type header.
		Header requestTypeHeader = context.getRequest().getFirstHeader("DoorsRP-Request-Type");
		if (requestTypeHeader != null) {
			String requestType = requestTypeHeader.getValue();
			// Only the exact value "public 1.0" selects the public API service; any other value
			// goes on to the OSLC checks.
			if (requestType.equals("public 1.0"))
				return new Papi10DiscoveryServiceInternal();
		}
		Header oslc = context.getRequest().getFirstHeader("OSLC-Core-Version");
		// Without an OSLC-Core-Version header, only an Accept of RDF/XML reaches OSLC 2.0; for
		// example, a request with none of these headers gets the RDP domain service.
		if (oslc == null && (accept==null || !HttpContentTypes.RdfXml.getMimeType().equals(accept.getValue())))
			return getInternalRdpDomainService();
		// Whenever the OSLC 2.0 service is chosen, the response declares version 2.0, even if the
		// request named no version.
		context.getResponse().addHeader("OSLC-Core-Version", "2.0");
		return new OSLC20DiscoveryService();

	}

	/**
	 * This is also returned for the OslcRmServiceDescription Accept type, so overriding it changes
	 * both paths.
	 */
	protected IInternalDomainService getInternalRdpDomainService() {
		return new OSLCDiscoveryServiceInternal();
	}

	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected String getServiceName(InternalHttpExecutionContext context) {
		String serviceName = context.getServiceName();
		// A name set on the context wins, and the superclass name is used only when there is none.
		if (serviceName == null)
			serviceName = super.getServiceName(context);
		return serviceName;
	}

	protected Log getLogger() {
		return logger;
	}
	
	/*
	 * Configuration resolution is handled by the service itself only for
	 * requests to the OSLC RM catalog.
	 */
	public boolean serviceHandlesConfigurationResolution(InternalHttpExecutionContext context){
		boolean handled = false;
		String parsedURI = context.getRestParams().getURI().toString();
		// This is a plain substring test, so deeper paths under the catalog also count.
		if (parsedURI.contains("oslc_rm/catalog")){
			handled = true;
		}
		return handled;
	}

}
