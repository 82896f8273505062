/*
 * REST entry point for batch requirement requests. It gives the base class one shared
 * RequirementBatchServiceInternal as its domain service, the Activator instance as its service
 * provider, and a logger for this class.
 */
package com.ibm.rdm.fronting.server.services.requirements;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementBatchServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequirementBatchService extends RRSRestServiceBase {
	
	private static Log logger = LogFactory.getLog(RequirementBatchService.class);

	
	/**
	 * Public, static and created when the class loads, so every instance shares this one domain
	 * service, and outside code can replace it.
	 */
	public static RequirementBatchServiceInternal domainService = new RequirementBatchServiceInternal();
	
	public RequirementBatchService() {
		super();
	}

	protected IInternalDomainService getInternalRdpDomainService()
	{
		return domainService;
	}
	
	protected IInternalServiceProvider getInternalServiceProvider()
	{
		return Activator.getInstance();
	}

	protected Log getLogger()
	{
		return logger;
	}
}
