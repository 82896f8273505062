/*
 * REST service that supplies its own logger, looks up its internal domain service through the
 * Activator instance, and takes its service name from the request context.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.migration.internal.ProjectTemplateVerificationServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectTemplateVerificationService extends RRSRestServiceBase {
		
	private static Log logger = LogFactory.getLog( ProjectTemplateVerificationService.class );
	
	protected Log getLogger() {
		return logger;
	}
	
	protected IInternalDomainService
	getInternalRdpDomainService(){
		// The lookup result is cast to ProjectTemplateVerificationServiceInternal, so a provider
		// that returns another type fails here with ClassCastException.
		return (ProjectTemplateVerificationServiceInternal) this.getInternalServiceProvider().getService(ProjectTemplateVerificationServiceInternal.class);
	}

	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	protected String getServiceName(IInternalHttpServiceExecutionContext context){
		// Uses the name carried by the execution context, and falls back to the base class's name
		// only when the context gives null.
		String serviceName = context.getServiceName();
		if (serviceName == null) {
			serviceName = super.getServiceName(context);
		}
		return serviceName;
	}
	
}
