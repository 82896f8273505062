/*
 * Provides the links REST service to its base class: a logger, a new internal domain service
 * object, the service provider from the links activator, and a service name. The base class calls
 * these hooks; this class holds no state beyond the shared static logger.
 */
package com.ibm.rdm.fronting.server.rrs.links;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.rrs.links.internal.LinksService20Activator;
import com.ibm.rdm.fronting.server.rrs.links.internal.LinksService20Internal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinkService20 extends RRSRestServiceBase {

	public static Log logger = LogFactory.getLog(LinkService20.class);
	
	/**
	 * {@inheritDoc}
	 */
	protected Log getLogger() {
		return logger;
	}

	/**
	 * {@inheritDoc}
	 */
	protected IInternalDomainService getInternalRdpDomainService() {
		// A new LinksService20Internal is built on every call; nothing is cached here.
		return new LinksService20Internal();
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected IInternalServiceProvider getInternalServiceProvider() {
    	return LinksService20Activator.getInstance();
    }
    
    /**
     * {@inheritDoc}
     * Get service name from that assigned to the serviceExecutionContext, if any.
     * Assume the service name in the service definition otherwise.
     */
    @Override
    protected String getServiceName(IInternalHttpServiceExecutionContext serviceExecutionContext) {
    	String serviceName = serviceExecutionContext.getServiceName();
    	// The name set on the execution context takes priority; the base class's lookup from the
    	// service definition is used only when that name is null.
    	if ( serviceName == null ) {
    		serviceName = super.getServiceName(serviceExecutionContext);
    	}
    	return serviceName;
    }
}
