/*
 * Connects the review domain service to the REST base class. The overrides give the base the one
 * static ReviewServiceInternal, the Activator singleton as service provider, and this class's
 * logger.
 */
package com.ibm.rdm.fronting.server.services.reviews;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.reviews.internal.ReviewServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * REST entry point for reviews and approvals. Requests are handled by the shared
 * ReviewServiceInternal held in a static field.
 */
public class ReviewService extends RRSRestServiceBase {

	public static Log logger = LogFactory.getLog(ReviewService.class);

	/**
	 * This field is public and static, so every ReviewService instance shares one domain service,
	 * and so does any class that reads it. Assigning a new value changes what every instance
	 * returns from getInternalRdpDomainService.
	 */
	public static ReviewServiceInternal domainService = new ReviewServiceInternal();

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
