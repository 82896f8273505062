/*
 * Exposes performance operations as a REST service by handing requests to one static
 * PerformanceServiceInternal instance, with the service provider taken from the Activator
 * singleton and logging through a class-level logger.
 */
package com.ibm.rdm.fronting.server.services;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.internal.PerformanceServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerformanceService extends RRSRestServiceBase
{
	
   private static Log logger = LogFactory.getLog(PerformanceService.class);

   public static final String RESOURCES = "resources";
   
	/**
	 * Being public, static and non-final, this instance is shared by every PerformanceService and
	 * can be reassigned elsewhere.
	 */
	public static PerformanceServiceInternal domainService = new PerformanceServiceInternal();
	
	protected IInternalDomainService getInternalRdpDomainService()
	{
		return domainService;
	}
	
	protected IInternalServiceProvider getInternalServiceProvider()
	{
		return Activator.getInstance();
	}
	
	protected Log getLogger() {
		return logger;
	}
}
