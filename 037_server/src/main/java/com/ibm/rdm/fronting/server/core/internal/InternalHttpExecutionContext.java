/*
 * Carries the HTTP state of one request between services: the request and response, an optional
 * servlet response, a buffered content provider, a request model, a service name, an owning
 * context and a page size. The constructor stores the request, cuts its Content-Type down to the
 * bare MIME type, wraps request and response in the content provider and reads the owning-context
 * header, so later code needs no parsing of its own. getService swaps in the pre-authorized client
 * wrapper while the pre-auth flag is set. Keyed state comes from InternalServiceContextBase.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.JFSServices;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.internal.HttpBufferedContentProvider;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;

public class InternalHttpExecutionContext extends InternalServiceContextBase implements IInternalHttpServiceExecutionContext
{
	
    /**
     * Built once from the request and response held at construction; setRequest and setResponse
     * leave it alone, so it keeps wrapping the originals.
     */
    private IHttpRepeatableContentProvider 		requestResponseBuffer;
    private HttpRequest					request;
    private HttpResponse 				response;
    private final HttpServletResponse   httpServletResponse;
    /**
     * Null until setRequestModel is called; nothing here parses the body.
     */
    private Model 						requestModel;
    private String 						serviceName;
    private String  					owningContext;
    private int                         pageSize = -1;

	/**
	 * Package-private, so code in this package can flip it directly; getService reads it on every
	 * client-wrapper lookup.
	 */
	boolean 					isPreAuth   	  = false;
	
	
    /**
     * Public constructors default the pre-auth flag to false and the servlet response to null when
     * they do not take them.
     */
    public InternalHttpExecutionContext(IInternalServiceProvider serviceProvider, HttpRequest request, HttpResponse response) throws IOException
    {
        this(serviceProvider, request, response, null, false);
    }
    
    public InternalHttpExecutionContext(IInternalServiceProvider serviceProvider, HttpRequest request, HttpResponse response, HttpServletResponse httpServletResponse)
            throws IOException
    {
    	this(serviceProvider, request, response, httpServletResponse, false);
    }


    public InternalHttpExecutionContext(IInternalServiceProvider serviceProvider, HttpRequest request, HttpResponse response, boolean isPreAuth)
    {
        this(serviceProvider, request, response, null, isPreAuth);
    }

    private InternalHttpExecutionContext(IInternalServiceProvider serviceProvider, HttpRequest request, HttpResponse response,
            HttpServletResponse httpServletResponse, boolean isPreAuth)
    {
        super(serviceProvider);

        // Assigned first because normalization and the owning-context read both go through this
        // field; a null request fails with a NullPointerException there.
        this.request = request;
        normalizeRequestContentTypeToMimeType();         // this method normalizes the content-type header for subsequent callers in the pipeline of logic
        this.response = response;
        this.isPreAuth = isPreAuth;
        this.httpServletResponse = httpServletResponse;
        requestResponseBuffer = new HttpBufferedContentProvider(getRequest(), getResponse());
        initializeOwningContext();
    }

	/**
	 * Swaps a non-repeatable request entity for a BufferedHttpEntity that holds its content in
	 * memory, so the body can be read again. Requests without an entity or with a repeatable one
	 * are untouched, and an IOException is rethrown unchecked.
	 */
	public void bufferRequest()
	{
		if (request instanceof HttpEntityEnclosingRequest)
		{
			HttpEntityEnclosingRequest httpEntityReq = (HttpEntityEnclosingRequest)request;
			HttpEntity entity = httpEntityReq.getEntity();
			if (entity != null && !entity.isRepeatable())
			{
				try
				{
					BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
					httpEntityReq.setEntity(bufferedEntity);
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
	}

	public void bufferResponseResponse()
	{
		throw new RuntimeException("Not Implemented - bufferResponseEntity");
	}
	
    @Override
    public <T> T getService(Class<T> clazz)
    {
    	// Only this lookup is redirected: with the pre-auth flag set, the provider is asked for
    	// the pre-authorized subtype, which extends IHttpClientWrapperService and so still fits T;
    	// every other class goes straight to the provider.
    	if (clazz == IHttpClientWrapperService.class)
    	{
    		IHttpClientWrapperService httpClient = null;
    		if (isPreAuth)
    			httpClient = super.getService(IPreAuthorizedHttpClientWrapperService.class);
    		else
    			httpClient = super.getService(IHttpClientWrapperService.class);
    		return (T)httpClient;
    	}
    	return super.getService(clazz);
    }
	
	/**
	 * Drops everything after the last semicolon, so "text/plain;charset=UTF-8" becomes
	 * "text/plain". A semicolon at index 0 is kept. As in the constructor, multipart form types
	 * keep their boundary parameter; unlike it, the owning context is not read again.
	 */
	public void setRequest(HttpRequest request)
	{

		//Remove charset from Content-Type header if present
        Header contentTypeHeader = request.getFirstHeader("Content-Type");
        if (contentTypeHeader != null) 
		{
		    String contentType = contentTypeHeader.getValue();
        	int charsetIndex = contentType.lastIndexOf(";");
			// Only the last parameter is cut, so "text/plain;a=1;b=2" becomes "text/plain;a=1",
			// whereas the constructor would leave "text/plain"; the rewritten header is appended
			// after any other headers.
			if (charsetIndex > 0 && !contentType.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType())) 
			{
				contentType = contentType.substring(0, charsetIndex);
				request.removeHeader(contentTypeHeader);
				request.addHeader("Content-Type", contentType);
			}
        }
        this.request = request;
    }


	public HttpRequest getRequest()
	{
        return request;
    }
    

	public void setResponse(HttpResponse response)
	{
        this.response = response;
    }


	public HttpResponse getResponse()
	{
        return response;
    }


	public String getServiceName()
	{
		return serviceName ;
	}


	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}


	public void setPreAuth(boolean preAuth)
	{
		this.isPreAuth = preAuth;
	}

	public boolean isPreAuth()
	{
		return this.isPreAuth;
	}	
	
	public IJFSServices getJFSServices(IInternalDomainService domainService)
	{
		
		// Creates a new JFSServices on each call, bound to the given domain service and this
		// context; nothing is cached.
		return new JFSServices(domainService, this);
	}    

	public IHttpRepeatableContentProvider getBufferedContentProvider()
	{
		return requestResponseBuffer;
	}

	public Model getRequestModel()
	{
		return requestModel;
	}

	public void setRequestModel(Model requestModel)
	{
		this.requestModel = requestModel;
	}

    public String getJfsOwningContext() {
        return this.owningContext;
    }

    /**
     * Leaves the field as it was when the header is absent, so it stays null for a fresh context,
     * and a repeated call after setRequest keeps the old value if the new request lacks the
     * header.
     */
    public void initializeOwningContext()  {
        Header resourceContextHeader = request.getFirstHeader("net.galbenia.jfs.owning-context");
        if (resourceContextHeader != null) {
            owningContext = resourceContextHeader.getValue();
        }
        
    }

    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }

    @Override
    public IProjectTypeSystem getProjectTypeSystem()
    {
        // The owning context serves as the project URL, so without that header the provider is
        // asked with null.
        return getProjectTypeSystem(getJfsOwningContext());
    }
    
    @Override
    public IProjectTypeSystem getProjectTypeSystem(String projectUrl)
    {
        // delegate to provider service
        IProjectTypeSystemProvider typeSystemProvider = this.getService(IProjectTypeSystemProvider.class);
        return typeSystemProvider.getProjectTypesystem(projectUrl);
    }

    @Override
    public boolean isBasedOnInternalRdpRequest() {
        // Checked in order: a "private" parameter decides true; else an existing request-type
        // header decides alone, true only for the value "private"; only when neither is there does
        // the configuration flag count. For example, header value "public" gives false even when
        // configuration enables private requests.
        boolean isInternalRdpDomainServiceRequest = false;
        HttpRequest request = getRequest();
        if (RequestUtils.containsParameter(request, "private")) {
            isInternalRdpDomainServiceRequest = true;
        } else if (request.containsHeader("DoorsRP-Request-Type")) {
            Header internalServiceHeader = request.getFirstHeader("DoorsRP-Request-Type");
            if ("private".equals(internalServiceHeader.getValue())) {
                isInternalRdpDomainServiceRequest = true;
            }
        } else {
            try {
                if (Config.getInstance().getRDMPrivateRequests())
                    isInternalRdpDomainServiceRequest = true;
            }
            catch (IllegalStateException ise) {
                // no configuration available - assume no private services configured
            }
        }
        
        return isInternalRdpDomainServiceRequest;
    }

    private void normalizeRequestContentTypeToMimeType()
    {
        // we want/need to extract the mime type from the header content type.
        // it travels like the following: application/json;charset=UTF-8"
        // rather than perform bespoke logic overtime we do it once, early in the request lifecycle and assume its done for the rest of 
        // the request processing.
        Header contentTypeHeader = request.getFirstHeader("Content-Type");
        if(contentTypeHeader != null){
            String headerValue = contentTypeHeader.getValue();
            // ensure we don't wreck a multiform.
            if(!headerValue.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType())) {
                // Keeps only the text before the first semicolon, so
                // "application/json;charset=UTF-8;q=1" becomes "application/json"; "text/plain;"
                // stays as it is, because split drops trailing empty strings and leaves one
                // segment.
                String[] headerValueSegments = headerValue.split(";");
                if(headerValueSegments.length > 1) {
                    // keep only the mime type, dropping parameters such as the charset.
                    String contentMimeType = headerValueSegments[0];
                    request.setHeader("Content-Type", contentMimeType);
                }
            }
        }
        
    }
    
    public int getPageSize() {
        return pageSize;
    }
    
    /**
     * Stored without a range check, so zero or negative values are kept as given; the initial -1
     * is returned until this is called.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    
    
}
