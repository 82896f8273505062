/*
 * Handles the project-resources endpoint. GET defers to the base class but turns an upstream 404
 * on a path ending in "configure" into a short text body that keeps the upstream status line and
 * headers; other unexpected responses are rethrown. POST creates and registers a resource through
 * ProjectResourceServiceUtil from the name, description and project parameters and the request
 * body. It then copies the upstream status and headers back against a URL rebuilt from the request
 * URI.
 */
package com.ibm.rdm.fronting.server.services.servicedocument.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.ProjectResourceServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class ProjectResourceServiceInternal extends InternalDomainServiceBase {

	private static Log logger = LogFactory.getLog(ProjectResourceServiceInternal.class);
	
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String PROJECT = "project";
	
	/**
	 * Path suffix for which an upstream 404 on GET is answered with a message instead of being
	 * rethrown.
	 */
	public static final String CONFIGURE_SERVICE_NAME = "configure";
		
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.ProjectResources;
	}
	
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		try{
			super.doGetInternal(context);
		} catch(UnexpectedResponseException e){
			int statuscode = e.getResponse().getStatusLine().getStatusCode();
			String requestUrl = RequestUtils.getRequestURI(context.getRequest());
			URL url = new URL(requestUrl);
			String path = url.getPath();
			// Only the URL path is tested, so a query string does not block a match:
			// .../configure?x=1 qualifies when the status is 404.
			if(statuscode == 404 && path.endsWith(CONFIGURE_SERVICE_NAME)) {
				//Ignore and return a short message describing the response
				logger.info(e.getMessage());				
				HttpClientUtil.setResponseHeaders( context.getResponse(), e.getResponse(), requestUrl);			
				// Copy the status line from the jfs response
				context.getResponse().setStatusLine( e.getResponse().getStatusLine() );
				// The body becomes text naming the upstream status line and the request line,
				// encoded as UTF-8.
				BasicHttpEntity outEntity = new BasicHttpEntity();
				context.getResponse().setEntity(outEntity);
				try {
					String returnMessage =  "Response: " + e.getResponse().getStatusLine() + " - for request: " + context.getRequest().getRequestLine();									
					InputStream is = new ByteArrayInputStream(returnMessage.getBytes( CharSet.Utf8.toString() ));
					outEntity.setContent(is);
				} catch (UnsupportedEncodingException ee) {
					
				}
			} else
				throw e;			
		}		
	}
	
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		String requestURI = RequestUtils.getRequestURI(request);
		// Drops the query and forces a trailing slash so that a file name can be appended; e.g.
		// /res?x=1 becomes /res/.
		if(requestURI.indexOf("?") > -1)
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));

		if (!requestURI.endsWith("/"))
			requestURI += "/";
		 
		String pName = RequestUtils.getFirstParameterValue(request, NAME);
		String pDescription = RequestUtils.getFirstParameterValue(request, DESCRIPTION);
		// Description defaults to empty; without both name and project the method returns, leaving
		// the response untouched.
		if(pDescription==null)
			pDescription="";
		String pProject = RequestUtils.getFirstParameterValue(request, PROJECT);
		if(pName!=null && pProject!=null)
		{
			// Buffers the whole body; the request must be entity-enclosing and carry Content-Type
			// and Content-Length headers.
			byte[] content = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest)request).getEntity().getContent());
			String conttype = request.getFirstHeader("Content-Type").getValue();
			long conlen = Long.valueOf(request.getFirstHeader("Content-Length").getValue());
			IHttpClientWrapperService jfs = context.getService(IHttpClientWrapperService.class);
			
			HttpResponse jfsResponse = ProjectResourceServiceUtil.createAndRegisterProjectResource(pName,pDescription,pProject,content,conlen,conttype,context);
		
			int rc = -1;
			try{
				if( jfsResponse != null ) { 
					rc = jfsResponse.getStatusLine().getStatusCode();
					Header cl = jfsResponse.getFirstHeader("Location");
					String newUrl = requestURI;
					if (cl != null) {
						// E.g. an upstream Location ending in /abc with request URI /res/ gives
						// /res/abc; without a Location header the request URI itself is used.
						String fileName = cl.getValue().substring(cl.getValue().lastIndexOf("/")+1);
						newUrl = requestURI + fileName;
					}
					HttpClientUtil.setResponseHeaders(response, jfsResponse, newUrl);
				} else {
					// A null result from creation is reported as 500.
					rc = 500;
				}
			} finally{
				// Runs even if header copying throws, handing the upstream response, possibly
				// null, back to the client wrapper.
				jfs.finalizeResponse(jfsResponse);
			}
			response.setStatusCode( rc );
		}		
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
}
