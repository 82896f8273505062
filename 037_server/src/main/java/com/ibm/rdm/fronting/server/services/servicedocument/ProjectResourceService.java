/*
 * Adapts the project-resources endpoint to the REST service base. It hands the base a shared
 * ProjectResourceServiceInternal as domain service, the Activator singleton as service provider
 * and a class-level logger; all request handling happens in the internal service.
 */
package com.ibm.rdm.fronting.server.services.servicedocument;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.servicedocument.internal.ProjectResourceServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectResourceService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(ProjectResourceService.class);

	/**
	 * Static, so every ProjectResourceService object hands the base this one internal instance.
	 */
	public static ProjectResourceServiceInternal domainService = new ProjectResourceServiceInternal();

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
