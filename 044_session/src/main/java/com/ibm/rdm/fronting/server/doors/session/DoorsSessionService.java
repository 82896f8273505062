/*
 * Gives the base REST service its logger, its handler for DOORS session requests and the activator
 * as service provider; the base class decides when each is called.
 */
package com.ibm.rdm.fronting.server.doors.session;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.doors.session.internal.DoorsSessionServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service responsible for query and creation of DOORS session records.
 *
 */
public class DoorsSessionService extends RRSRestServiceBase {
	
	/** Logger for diagnostic reporting */
	private static Log logger = LogFactory.getLog(DoorsSessionService.class);
	
    protected Log getLogger() {
    	return logger;
    }

	
   
	protected IInternalDomainService getInternalRdpDomainService() {	
		// A new handler object is built on every call, not cached, so no handler state carries
		// over between calls.
		return new DoorsSessionServiceInternal();
	}
	
	
    protected IInternalServiceProvider getInternalServiceProvider() {
    	return Activator.getInstance();
    }
    
}
