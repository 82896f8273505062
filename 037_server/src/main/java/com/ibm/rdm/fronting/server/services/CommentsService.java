/*
 * Exposes comments as a REST service by handing every request to one static
 * CommentsServiceInternal instance, with the service provider taken from the Activator singleton
 * and compact rendering enabled.
 */
package com.ibm.rdm.fronting.server.services;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.comments.internal.CommentsServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommentsService extends RRSRestServiceBase
{

	public static Log logger = LogFactory.getLog(CommentsService.class);

	/**
	 * Being public, static and non-final, this instance is shared by every CommentsService and can
	 * be replaced by any code.
	 */
	public static CommentsServiceInternal domainService = new CommentsServiceInternal();

	protected IInternalDomainService getInternalRdpDomainService()
	{
		return domainService;
	}
	
	protected boolean supportsCompactRendering(){
		return true;
	}	

	protected IInternalServiceProvider getInternalServiceProvider()
	{
		return Activator.getInstance();
	}

	protected Log getLogger()
	{
		return logger;
	}

}
