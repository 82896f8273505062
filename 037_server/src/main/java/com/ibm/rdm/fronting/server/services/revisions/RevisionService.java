package com.ibm.rdm.fronting.server.services.revisions;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.revisions.internal.RevisionServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The revisions service (RRCConstants.Service.Revisions): a resource's revision history, which
 * the client's version views ask for with {@code revisions?url=<resource>}.
 */
public class RevisionService extends RRSRestServiceBase {
	/**
	 * One logger for the whole class, handed to the base class through getLogger.
	 */
	private static Log logger = LogFactory.getLog(RevisionService.class);

	/**
	 * One shared domain service instance serves every RevisionService.
	 */
	public static RevisionServiceInternal domainService = new RevisionServiceInternal();

	/**
	 * The static field is read on every call, so assigning a new instance to domainService changes
	 * the service for every RevisionService object at once.
	 */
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
