/*
 * Wires the project service-document endpoint into the REST service base. The base gets the shared
 * ProjectServiceDocumentServiceInternal as its domain service, the Activator singleton as its
 * service provider and a per-class logger, so all document building happens in the internal class.
 */
package com.ibm.rdm.fronting.server.services.servicedocument;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.servicedocument.internal.ProjectServiceDocumentServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectServiceDocumentService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(ProjectServiceDocumentService.class);
	
	/**
	 * Static, so every instance of this endpoint hands the base the same internal service.
	 */
	public static ProjectServiceDocumentServiceInternal domainService = new ProjectServiceDocumentServiceInternal();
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
