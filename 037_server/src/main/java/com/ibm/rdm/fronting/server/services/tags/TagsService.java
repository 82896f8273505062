/*
 * REST endpoint for tag listings that hands requests to one shared TagsServiceInternal. For GET it
 * names each request from the taggedResource, scope and inBaseline parameters read through the
 * ITagHelper service; other methods use the base class name.
 */
package com.ibm.rdm.fronting.server.services.tags;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.tags.internal.TagsServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TagsService extends RRSRestServiceBase {
    
	
    private static Log logger = LogFactory.getLog(TagsService.class);
	/**
	 * One static instance serves every TagsService object through getInternalRdpDomainService.
	 */
	public static TagsServiceInternal domainService = new TagsServiceInternal();
	
	public TagsService() {
		super();
	}
	
	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}
	
	@Override
	protected Log getLogger()
	{
		return logger;
	}
	
    @Override
    protected String getServiceName(IInternalHttpServiceExecutionContext context) {
     	String method = context.getRequest().getRequestLine().getMethod();
     	String inBaseline = RequestUtils.getFirstParameterValue(context.getRequest(), "inBaseline"); //$NON-NLS-1$
    	StringBuffer serviceName = new StringBuffer();     	
    	if ("GET".equals(method)) { //$NON-NLS-1$
	    	try {
				// The scope is read before taggedResource, so an invalid scope value throws even
				// when a tagged resource is given.
				Scope scope = context.getService(ITagHelper.class).getAllTagsScope(context);
				String taggedResource = context.getService(ITagHelper.class).getTaggedResourceFromQuery(context);
				// A tagged resource takes priority over scope. A null scope, meaning no scope
				// parameter, gives getAllTags, and inBaseline appends a suffix; for example
				// scope=public with inBaseline gives getAllPublicTagsInBaseline.
				if (taggedResource!=null) {
					serviceName.append("getTagsForResource"); //$NON-NLS-1$
				}
				else if (scope == Scope.PUBLIC)
					serviceName.append("getAllPublicTags"); //$NON-NLS-1$
				else if (scope == Scope.PRIVATE)
					serviceName.append("getAllPrivateTags"); //$NON-NLS-1$
				else
					serviceName.append("getAllTags"); //$NON-NLS-1$
				if (inBaseline!=null) {
    			 	serviceName.append("InBaseline");
				}
			} catch (Exception e) {
				// When either parameter is invalid, no name is returned, so no counter is kept
				// for the request.
				serviceName = null; 
			}
    	} else {
    		// Methods other than GET use the base class name and never return null here.
    		serviceName.append(super.getServiceName(context));
    	}
     	return serviceName == null ? null : serviceName.toString();
    
    }
}
