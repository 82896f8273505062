/*
 * REST entry point for the types service. It supplies the base class with the shared
 * TypeServiceInternal, the plugin activator as service provider, and a class logger. Choosing a
 * handler is left to the base class first; when that finds none, requests marked as public or OSLC
 * calls go to a new ResourceShapeService.
 */
package com.ibm.rdm.fronting.server.services.types;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.types.internal.ResourceShapeService;
import com.ibm.rdm.fronting.server.services.types.internal.TypeServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

/**
 * <p>
 * RRS Domain Service for types service.
 * </p>
 */
public class TypeService extends RRSRestServiceBase {

	public static Log logger = LogFactory.getLog(TypeService.class);
	/**
	 * One static instance is shared by all TypeService objects and all requests.
	 */
	public static TypeServiceInternal domainService = new TypeServiceInternal();
	
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext requestContext) {
		IInternalDomainService serviceHandler = super.getInternalRequestHandlerService(requestContext);
		
		// The base class's handler always wins; the header checks run only when it returns null.
		if (serviceHandler == null)
		{			
			
			Header header = requestContext.getRequest().getFirstHeader("DoorsRP-Request-Type");
			// The value must equal "public 1.0" exactly, case included; any other value moves on
			// to the OSLC header check.
			if (header!=null && "public 1.0".equals(header.getValue()))
			{
				serviceHandler = new ResourceShapeService();
			}
			else
			{
				header = requestContext.getRequest().getFirstHeader("OSLC-Core-Version");
				// Any value of this header selects the resource shape service; with neither header
				// present the method returns null.
				if (header != null)
				{
					serviceHandler = new ResourceShapeService();					
				}
			}
		}

		return serviceHandler;
	}
	
	/**
	 * The internal service provider.
	 * 
	 * @return the internal service provider
	 */
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	/**
	 * The log object.
	 * 
	 * @return the log object
	 */
	protected Log getLogger()
	{
		return logger;
	}
}
