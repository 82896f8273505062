/*
 * Exposes the baselines REST endpoint by plugging the shared BaselineServiceInternal, the
 * Activator service provider and this class's logger into RRSRestServiceBase request handling,
 * with compact rendering enabled.
 */
package com.ibm.rdm.fronting.server.services.baselines;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.baselines.internal.BaselineServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaselinesService extends RRSRestServiceBase {

	/**
	 * Public so that BaselineServiceInternal can log its outgoing baseline requests through it.
	 */
	public static Log logger = LogFactory.getLog(BaselinesService.class);
	/**
	 * Created once at class load and shared by every request routed through this class.
	 */
	public static BaselineServiceInternal domainService = new BaselineServiceInternal();
	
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
	protected boolean supportsCompactRendering() {
		return true;
	}

}
