/*
 * Extends the generic service context with the HTTP side of one request. That covers the incoming
 * request and response, an optional servlet response, a replayable content provider, the owning
 * context read from a request header, a project type system, a pre-authorization flag and a page
 * size. InternalHttpExecutionContext implements it.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IInternalHttpServiceExecutionContext extends IInternalServiceExecutionContext
{
    public HttpRequest getRequest();
    
    public HttpResponse getResponse();
    
    public HttpServletResponse getHttpServletResponse();
	
	public IHttpRepeatableContentProvider getBufferedContentProvider();
    
	public IJFSServices getJFSServices(IInternalDomainService target);
	
	public String getServiceName();
		
	public String getJfsOwningContext();
	
    public void setServiceName(String resourceName);
    
    public boolean isPreAuth();

    void setPreAuth(boolean b);
    
    public IProjectTypeSystem getProjectTypeSystem();
    
    public IProjectTypeSystem getProjectTypeSystem(String projectUrl);
 

    /**
     * Reads the owning context from the request's net.galbenia.jfs.owning-context header.
     */
    void initializeOwningContext();
    
    boolean isBasedOnInternalRdpRequest();
    
    /**
     * InternalHttpExecutionContext returns -1 until setPageSize is called.
     */
    public int getPageSize();
    
    public void setPageSize(int pageSize);
}
