/*
 * Binds the archive restore service into the server's REST base class: it supplies the class-wide
 * logger, a DoorsArchiveServiceInternal that does the GET and POST work, and the result of
 * Activator.getInstance() as the internal service provider.
 */
package com.ibm.rdm.fronting.server.services.doors.archive;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.doors.archive.internal.DoorsArchiveServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DoorsArchiveService extends RRSRestServiceBase {

	private static Log logger = LogFactory.getLog(DoorsArchiveService.class); 
	
	protected Log getLogger() 
	{
		return logger;
	}
	
	protected IInternalDomainService getInternalRdpDomainService() 
	{
		// A new instance is built on every call, so no state is shared between calls through it.
		return new DoorsArchiveServiceInternal();
	}

	protected IInternalServiceProvider getInternalServiceProvider() 
	{
		return Activator.getInstance();
	}
}
