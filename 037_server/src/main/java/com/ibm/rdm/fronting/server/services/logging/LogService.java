/*
 * REST entry point for logging: it gives RRSRestServiceBase a single static LogServiceInternal as
 * the domain service, the Activator singleton as service provider and its own commons-logging
 * logger, and the base class does the request handling.
 */
package com.ibm.rdm.fronting.server.services.logging;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.logging.internal.LogServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogService extends RRSRestServiceBase {

    private static Log logger = LogFactory.getLog(LogService.class);
    
	/**
	 * Static and public, so every LogService instance shares this one domain service and other
	 * code can reach it directly.
	 */
	public static LogServiceInternal domainService = new LogServiceInternal();

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	/**
	 * Answers false to the base class's internal check.
	 */
	@Override
	protected boolean checkInternal() {
	    return false;
	}

    @Override
    protected Log getLogger() {
        return logger;
    }
}
