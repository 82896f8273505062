/*
 * REST entry point for glossary requests. It plugs glossary-specific parts into RRSRestServiceBase
 * by returning its static logger, a new GlossaryServiceInternal as the domain service and the
 * activator singleton as the service provider. The service name is taken from the request context
 * when one is set.
 */
package com.ibm.rdm.fronting.server.rrs.glossary;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.rrs.glossary.internal.GlossaryServiceActivator;
import com.ibm.rdm.fronting.server.rrs.glossary.internal.GlossaryServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlossaryService extends RRSRestServiceBase {

	public static Log logger = LogFactory.getLog(GlossaryService.class);

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return new GlossaryServiceInternal();
	}
	
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return GlossaryServiceActivator.getInstance();
	}
	
	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		String serviceName = context.getServiceName();
		// Only a null name falls back to the base class naming. A non-null name, even an empty
		// one, is returned as is.
		if (serviceName == null) {
			serviceName = super.getServiceName(context);
		}
		return serviceName;
	}

}
