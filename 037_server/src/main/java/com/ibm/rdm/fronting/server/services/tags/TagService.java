/*
 * REST endpoint for single tags that hands requests to one shared TagServiceInternal and derives a
 * per-request name from the HTTP method and the tag query parameters. GET and DELETE are told
 * apart through the ITagHelper service looked up from the context; other methods use the base
 * class name.
 */
package com.ibm.rdm.fronting.server.services.tags;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TagService extends RRSRestServiceBase {
	
	public static Log logger = LogFactory.getLog(TagService.class);
	/**
	 * One static instance serves every TagService object through getInternalRdpDomainService.
	 */
	public static TagServiceInternal domainService = new TagServiceInternal();
	
	public TagService() {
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
	protected Log getLogger() {
		return logger;
	}
	
    @Override
    protected String getServiceName(IInternalHttpServiceExecutionContext context) {
    	String method = context.getRequest().getRequestLine().getMethod();
    	String inBaseline = RequestUtils.getFirstParameterValue(context.getRequest(), "inBaseline"); //$NON-NLS-1$
    	StringBuffer serviceName = new StringBuffer();
    	// For GET, the taggedResources key selects getTaggedResources, with an InBaseline suffix
    	// when inBaseline is present. A plain getTag ignores inBaseline.
    	if ("GET".equals(method)) { //$NON-NLS-1$
    		if (context.getService(ITagHelper.class).isTaggedResourcesRequest(context)) {
    			serviceName.append("getTaggedResources"); //$NON-NLS-1$
    			if (inBaseline!=null) {
    				serviceName.append("InBaseline"); //$NON-NLS-1$
    			}
    		} else {
    			serviceName.append("getTag"); //$NON-NLS-1$
    		}
    	} else if ("DELETE".equals(method)) { //$NON-NLS-1$
    		// For DELETE, a taggedResource value selects deleteTaggedResource, otherwise
    		// deleteTag. If the helper throws, because the key has no values, the stack trace is
    		// printed and an empty name is returned.
    		try {
    			String taggedResource = context.getService(ITagHelper.class).getTaggedResourceFromQuery(context);
    			if (taggedResource!=null) {
    				serviceName.append("deleteTaggedResource"); //$NON-NLS-1$
    			} else {
    				serviceName.append("deleteTag"); //$NON-NLS-1$
    			}
			} catch (RRSException e) {
				e.printStackTrace();
			} 
    	} else { 
    		// Methods other than GET and DELETE fall back to the name from the base class.
    		serviceName.append(super.getServiceName(context));
    	}
    	return serviceName.toString();
    }
}
