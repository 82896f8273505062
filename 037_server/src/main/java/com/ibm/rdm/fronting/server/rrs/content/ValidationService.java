/*
 * Wires a REST service base into this bundle. The plugin activator serves as the service provider,
 * the validation internal service looked up from it is the domain service, and a class-wide log is
 * used.
 */
package com.ibm.rdm.fronting.server.rrs.content;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.rrs.content.internal.ValidationServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidationService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(ValidationService.class);

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// If the provider returns some other type for this key, the cast throws
		// ClassCastException.
		return (ValidationServiceInternal)
			getInternalServiceProvider().getService(ValidationServiceInternal.class);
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
