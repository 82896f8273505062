/*
 * Handles GET on the access-control service: the request path, taken relative to the service's
 * root URL, is treated as a project area id, and the answer is the plain-text word "true" or
 * "false" depending on whether that id matches one of the current user's project areas. HEAD,
 * POST, PUT and DELETE are rejected as not allowed. The service reports AccessControl for any URI,
 * refuses data redirects and asks for a license check.
 */
package com.ibm.rdm.fronting.server.services.oslc.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;

public class OSLCAccessControlServiceInternal extends InternalDomainServiceBase
{

	public static Log logger = LogFactory.getLog(OSLCAccessControlServiceInternal.class);
	
	@Override
	public void doGetInternal(final InternalHttpExecutionContext context) throws Exception
	{
		HttpRequest request = context.getRequest();

		// The media type check runs only when an Accept header is present. A request without one
		// goes straight on and still gets text/plain.
		if (request.containsHeader("Accept"))
		{
			if (!HttpParseUtil.isMimeTypeAcceptable(request, "text/plain", null))
			{
				throw RRSException.newUnsupportedMediaTypeException("The media type '"
						+ request.getFirstHeader("Accept").getValue() + "' is not supported");
			}
		}
		
		IConfig config = (IConfig)Activator.getInstance().getService(IConfig.class);
		
		// The service root is the front-side URL, then "/", the AccessControl service name and a
		// trailing "/". The id is whatever RelativeUriUtil derives from the request's base URI
		// measured against this root.
		String base = config.getRDMFrontSideURL() + "/" + RRCConstants.Service.AccessControl.getName() + "/";
		String baseUri = RequestUtils.getBaseUri(context.getRequest().getRequestLine().getUri(), false);
		String id = RelativeUriUtil.getRelativeUri(baseUri, base);

		boolean ok = false;
		
		List<IJAFProjectArea> areas = ((IProjectAreaService)Activator.getInstance().getService(
				IProjectAreaService.class)).getProjectAreasForCurrentUser();
		
		// The match is an exact String.equals on the id. An unknown id, or a user with no project
		// areas, leaves ok false; that is answered like a miss, not reported as an error.
		for (IJAFProjectArea area : areas)
		{
			if (area.getId().equals(id))
			{
				ok = true;
				break;
			}
		}
		
		HttpResponse response = context.getResponse();
		BasicHttpEntity entity = new BasicHttpEntity();
		response.setEntity(entity);
		// The body is the literal text of the boolean, so a client reads "true" or "false" rather
		// than a structured document.
		entity.setContent(new ByteArrayInputStream(String.valueOf(ok).getBytes()));
		entity.setContentType("text/plain");
		// The status is 200 whichever way the check went, so callers must read the body to learn
		// the outcome.
		response.setStatusCode(HttpStatus.SC_OK);			
	}

	@Override
	public void doHeadInternal(final InternalHttpExecutionContext context)
			throws Exception
	{
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPostInternal(final InternalHttpExecutionContext context) throws Exception
	{
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPutInternal(final InternalHttpExecutionContext context)
			throws Exception
	{
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doDeleteInternal(final InternalHttpExecutionContext context)
			throws Exception
	{
		throw RRSException.newMethodNotAllowException();
	}
	
	/**
	 * The request URI is ignored; every request to this class maps to the AccessControl service.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(final String requestURI)
	{
		return RRCConstants.Service.AccessControl;
	}
	
	@Override
	public boolean allowsDataRedirect()
	{
		return false;
	}
	
	@Override
	public boolean requiresLicenseCheck()
	{
		return true;
	}
}
