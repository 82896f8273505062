package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * This class is an implementation of a POST request for the RRS client API.
 * It forwards the request to the JFS, and proxies the content of the response from JFS back to the client
 */
public class RRSPostRequest extends RRSHttpCommandBase {
	private ChangeSet changeSet;

	protected RRSPostRequest(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService) {
		// Without a change set, the resource is created outside any change set.
		this(null,httpContext,domainService);
	}
		
	protected RRSPostRequest(ChangeSet changeSet,IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService) {
		super(httpContext, domainService);
		this.changeSet=changeSet;
	}
	
	/**
	 * Create a new instance of RRSPostRequest
	 * 
	 * @param httpContext
	 *            - the http context for this request
	 * @param domainService
	 *            - the domain service for this request
	 * @return a new RRSPostRequest command object
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService) {
		return new RRSPostRequest(httpContext, domainService);
	}
	
	/**
	 * Create a new instance of RRSPostRequest
	 * 
	 * @param changeSet
	 *            - the change set to create the resource in, or null
	 * @param httpContext
	 *            - the http context for this request
	 * @param domainService
	 *            - the domain service for this request
	 * @return a new RRSPostRequest command object
	 */
	public static IRRSServiceCommand create(ChangeSet changeSet,IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService) {
		return new RRSPostRequest(changeSet,httpContext, domainService);
		
	}	

	@Override
	protected void execute() throws Exception {
		byte[] contentBytes = jfsServices.getRequestContentBytes();
		doJfsPost(contentBytes);
	}

	protected void doJfsPost(byte[] contentBytes) throws Exception {
		String requestURI = RequestUtils.getRequestURI(this.frontingServerRequest);
		// the post goes to the containing/parent resource; any query 
		// parameters on the front-end request are ignored.
		if (requestURI.indexOf("?")>-1) {		
			// Strips the query, so "/c?x=1" posts to "/c".
			requestURI=requestURI.substring(0,requestURI.indexOf("?"));
		}
		String slug = getSlug(this.frontingServerRequest);

		IServiceInfoRegistry serviceInfoReg = this.httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping storageMapping = serviceInfoReg.getResourceMapping(requestURI);
		
		HttpResponse jfsStorageResponse=null;
		// The change set decides which createResource overload is used.
		if(this.changeSet != null ) {
			jfsStorageResponse = jfsServices.createResource(changeSet, storageMapping, slug,jfsServices.getRequestContentType(), contentBytes);
		} else {
			jfsStorageResponse = jfsServices.createResource(storageMapping, slug,jfsServices.getRequestContentType(), contentBytes);
		}
		try {
			// The response headers are only set if the response contains a
			// Location header; a response may not return one.
			Header header = jfsStorageResponse.getFirstHeader("Location");
			// Without a Location header, no response headers or status line are copied, and the
			// front response keeps what it had.
			if (header != null) {
				// The last path segment of Location is appended to the front request URI to give
				// the front-side URL of the created resource.
				String name = header.getValue().substring(header.getValue().lastIndexOf("/")+1);
				String frontURL = requestURI+"/"+name;
				HttpClientUtil.setResponseHeaders(this.frontingServerResponse, jfsStorageResponse, frontURL);
				this.frontingServerResponse.setStatusLine(jfsStorageResponse.getStatusLine());
			}
		} finally {
			// Always finalized, even when copying the headers fails.
			jfsServices.finalizeResponse(jfsStorageResponse);
		}
	}

	@Override
	protected void validate() throws Exception {
		// null bytes: the permission check here does not see the POST body.
		checkPermissions(httpContext,null);
	}


	protected String getSlug(HttpRequest request){
        String slug = null;
        // Any NullPointerException while reading the header yields a null slug.
        try{
            if (request.getFirstHeader("Slug")!=null){
                slug = request.getFirstHeader("Slug").getValue();
            }
            return slug;
        } catch (NullPointerException npe){
           return null;
        }
     }

	public ChangeSet getChangeSet() {
		return changeSet;
	}

	public void setChangeSet(ChangeSet changeSet) {
		this.changeSet = changeSet;
	}

	
}
