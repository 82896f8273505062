/*
 * REST front for creating requirements. For each request the base class asks
 * getInternalRequestHandlerService which handler to use; a request marked as public 1.0 by header
 * gets a new Papi10FactoryServiceInternal, and every other request gets the shared
 * RequirementFactoryServiceInternal.
 */
package com.ibm.rdm.fronting.server.services.oslc;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.CommentsService;
import com.ibm.rdm.fronting.server.services.oslc.internal.RequirementFactoryServiceInternal;
import com.ibm.rdm.fronting.server.services.papi10.internal.Papi10FactoryServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

public class RequirementFactoryService extends RRSRestServiceBase {

	/**
	 * The logger is created under CommentsService's class, so messages from this service are
	 * logged under that category name.
	 */
	private static Log logger = LogFactory.getLog(CommentsService.class);
	public static RequirementFactoryServiceInternal domainService = new RequirementFactoryServiceInternal();

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	@Override
	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext context) {
		// The match is exact and case-sensitive. A missing header or any value other than "public
		// 1.0" falls through to the shared domain service, while a match builds a new handler for
		// each request.
		Header requestType = context.getRequest().getFirstHeader("DoorsRP-Request-Type");
		if(requestType != null && requestType.getValue().equals("public 1.0")) {
			return new Papi10FactoryServiceInternal();
		}
		return getInternalRdpDomainService();
	}

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

}
