/*
 * Exposes the mail resource as a REST service named "mail". The base class handles requests and
 * hands them to one shared MailServiceInternal, with the Activator instance as the service
 * provider and a class-level logger.
 */
package com.ibm.rdm.fronting.server.services.mail;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.mail.internal.MailServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Mail service provides a resource for sending mail through the JFS mailer.
 */
public class MailService extends RRSRestServiceBase
{
	private static Log logger = LogFactory.getLog(MailService.class);

	/**
	 * Static and public, so every MailService instance hands its requests to this same domain
	 * service object.
	 */
	public static MailServiceInternal domainService = new MailServiceInternal();

	@Override
	protected Log getLogger()
	{
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService()
	{
		return domainService;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider()
	{
		return Activator.getInstance();
	}

	@Override
	protected String getServiceName(IInternalHttpServiceExecutionContext context)
	{
		// The name is fixed, and the context argument is not consulted.
		return "mail";
	}
}
