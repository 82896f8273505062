/*
 * Registers counter content as an RRS REST service by handing the base class one static
 * CounterContentServiceInternal shared by all instances, the Activator as service provider, and a
 * logger.
 */
package com.ibm.rdm.fronting.server.services.counters;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.counters.internal.CounterContentServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CounterContentService extends RRSRestServiceBase {

	/**
	 * Unlike domainService, the logger is an instance field.
	 */
	Log logger = LogFactory.getLog(CounterContentService.class);	
	
	/**
	 * Static, so every CounterContentService delegates to this same domain object.
	 */
	public static CounterContentServiceInternal domainService = new CounterContentServiceInternal();
	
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
	
}
