/*
 * Exposes the project REST service on RRSRestServiceBase with a shared static
 * ProjectServiceInternal, the Activator singleton as provider and a class logger. Unlike the other
 * process services it returns false from checkInternal and reports support for compact rendering.
 * It does not override request handler selection.
 */
package com.ibm.rdm.fronting.server.services.process;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectService extends RRSRestServiceBase {
	private static Log logger = LogFactory.getLog(ProjectService.class);
	public static ProjectServiceInternal domainService = new ProjectServiceInternal();
	
	@Override
	protected boolean checkInternal() {
		return false;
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
	protected Log getLogger() {
		return logger;
	}
	
	@Override
	public boolean supportsCompactRendering() {
		return true;
	}
}
