/*
 * Exposes the indexing REST service. It supplies the base class with the shared
 * IndexingServiceInternal, the Activator service provider, its logger and a fixed service name.
 */
package com.ibm.rdm.fronting.server.services.indexing;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.indexing.internal.IndexingServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexingService extends RRSRestServiceBase {
		
	/**
	 * Public and static, so one logger is shared by all instances and is readable outside the
	 * class.
	 */
	public static Log logger = LogFactory.getLog(IndexingService.class);
	public static IndexingServiceInternal domainService = new IndexingServiceInternal();
	
	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}	

	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		return "indexingPolling";
	}	
}
