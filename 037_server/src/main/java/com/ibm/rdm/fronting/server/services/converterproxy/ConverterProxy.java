/*
 * Exposes the converter pass-through as an RRS REST service. The base class is given one shared
 * ConverterProxyInternal as its domain service, the Activator as service provider and this class's
 * logger, and compact rendering is switched on.
 */
package com.ibm.rdm.fronting.server.services.converterproxy;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.converterproxy.internal.ConverterProxyInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RRS REST service that passes requests through to the converter application.
 */
public class ConverterProxy extends RRSRestServiceBase {

	public static Log logger = LogFactory.getLog(ConverterProxy.class);
	
	/**
	 * One static instance is shared by every ConverterProxy; its own fields are static constants
	 * and a logger, so requests do not share per-call state through it.
	 */
	public static ConverterProxyInternal domainService = new ConverterProxyInternal();
	
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}
	
	@Override
	protected boolean supportsCompactRendering(){
		return true;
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
