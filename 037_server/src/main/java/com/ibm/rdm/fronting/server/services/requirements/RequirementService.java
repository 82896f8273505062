/*
 * Serves requirement REST requests and chooses a content handler for each request when the base
 * class supplies none. The checks run in a fixed order, and the first match wins: an
 * OSLC-Core-Version header, a Papi 1.0 DoorsRP-Request-Type header, implementedBy or validatedBy
 * collection URLs, and then a media type header mapped through getOSLCHandler. The base class also
 * receives a shared static domain service, the Activator as provider, and this class's logger, and
 * compact rendering is switched on.
 */
package com.ibm.rdm.fronting.server.services.requirements;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC10ContentHandler;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.calm.internal.PreOSLCContentHandler;
import com.ibm.rdm.fronting.server.services.papi10.internal.Papi10RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

public class RequirementService extends RRSRestServiceBase {
	
	public static Log logger = LogFactory.getLog(RequirementService.class);
	

	public static RequirementServiceInternal domainService = new RequirementServiceInternal();

	public RequirementService() {
		super();
	}
	
	@Override
    protected boolean supportsCompactRendering() {
		return true;
	}

	protected IInternalDomainService getInternalRequestHandlerService(
			final IInternalHttpServiceExecutionContext context) {

		// The base class decides first; the header rules below apply only when it returns null.
		IInternalDomainService serviceHandler = super.getInternalRequestHandlerService(context);
		if (serviceHandler == null) 
		{
			//Look for a version header
			Header header = context.getRequest().getFirstHeader("OSLC-Core-Version"); //$NON-NLS-1$
			// Any OSLC-Core-Version value, even an empty one, selects the OSLC 2.0 handler before
			// any other rule is checked.
			if (header != null) {
				return new OSLC20ContentHandler();
			}
			
			//Look for a DoorsRP-Request-Type header, these are Papi1.0 requests
			header = context.getRequest().getFirstHeader("DoorsRP-Request-Type"); //$NON-NLS-1$
			if (header != null) {
				// The match is exact and case-sensitive; any other value falls through to the URL
				// checks.
				if (header.getValue().equals("public 1.0")) //$NON-NLS-1$
				{
					return new Papi10RequirementServiceInternal();
				}
			}
			
		    String requestURI = RequestUtils.getRequestURI(context.getRequest());
			// The match is on the end of the request URI, so a path such as
			// .../implementedByCollection takes the pre-OSLC handler whatever its headers.
			if (requestURI.endsWith("/implementedByCollection") || requestURI.endsWith("/validatedByCollection")) //$NON-NLS-1$ //$NON-NLS-2$
			{
				return new PreOSLCContentHandler();
			}
			
		    String method = context.getRequest().getRequestLine().getMethod();
		    // Only PUT is decided by its Content-Type; every other method, POST included, is
		    // decided by its Accept header.
		    if (HttpConstants.HttpMethod.PUT.name().equals(method)) {
		    	header = context.getRequest().getFirstHeader("Content-Type"); //$NON-NLS-1$
		    	serviceHandler = getOSLCHandler(header, context);
		    }
			else			
			{
				header = context.getRequest().getFirstHeader("Accept"); //$NON-NLS-1$
				serviceHandler = getOSLCHandler(header, context);
			}
		}
		return serviceHandler;
	}

	private IInternalDomainService getOSLCHandler(final Header header, final IInternalHttpServiceExecutionContext context) {
		IInternalDomainService oslcHandler = null;
		// A missing header, or a value that matches none of the types, leaves null, which is
		// returned as the overall result.
		if (header != null)
		{
			// The whole header value must equal the MIME type string, so a header that lists
			// several types or adds parameters matches only if it is identical.
			if (HttpContentTypes.OslcRm10Requirement.getMimeType().equals(header.getValue()) ||
					HttpContentTypes.OslcRm10RequirementCollection.getMimeType().equals(header.getValue()))
			{
				oslcHandler = new OSLC10ContentHandler();
			}
			else if (HttpContentTypes.OslcRmRequirement.getMimeType().equals(header.getValue()) ||
					HttpContentTypes.OslcRmRequirementCollection.getMimeType().equals(header.getValue()))
			{
	    		// The unversioned OSLC RM requirement types go to the pre-OSLC handler, not to the
	    		// 1.0 handler.
	    		oslcHandler = new PreOSLCContentHandler();
	    	}
			else if (HttpContentTypes.RdfXml.getMimeType().equals(header.getValue()) ||
					HttpContentTypes.ApplicationXml.getMimeType().equals(header.getValue()))
			{
				// Plain RDF/XML or XML selects the OSLC 2.0 handler.
				oslcHandler = new OSLC20ContentHandler();
			}
		}
		return oslcHandler;
	}

	protected IInternalDomainService getInternalRdpDomainService()
	{
		return domainService;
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
