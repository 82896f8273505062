/*
 * REST endpoint for tag counts that hands requests to one shared TagCountServiceInternal and names
 * each request from its tag scope and baseline parameter.
 */
package com.ibm.rdm.fronting.server.services.tags;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.tags.internal.TagCountServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TagCountService extends RRSRestServiceBase {

    private static Log logger = LogFactory.getLog(TagCountService.class);
    /**
     * One static instance serves every TagCountService object through getInternalRdpDomainService.
     */
    public static TagCountServiceInternal domainService = new TagCountServiceInternal();
  
    public TagCountService() {
      super();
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
    protected Log getLogger()
    {
        return logger;
    }

    /**
     * Builds a name from a scope part and an optional suffix. For example, a PRIVATE scope with
     * inBaseline present gives getPrivateTagCountInBaseline, and a scope that is neither PUBLIC
     * nor PRIVATE gives getAllTagCount.
     */
    @Override
    protected String getServiceName(IInternalHttpServiceExecutionContext context) {
     	String inBaseline = RequestUtils.getFirstParameterValue(context.getRequest(), "inBaseline"); //$NON-NLS-1$
    	 StringBuffer serviceName = new StringBuffer();
    	 try {
    		 // getScope is the only call in the try block that can throw. When it does, nothing
    		 // has been appended yet, so the base class name is used alone.
    		 Scope scope = domainService.getScope(context);
    		 
    		 if (scope == Scope.PUBLIC)
    			 serviceName.append("getPublicTagCount"); //$NON-NLS-1$
    		 else if (scope == Scope.PRIVATE)
    			 serviceName.append("getPrivateTagCount"); //$NON-NLS-1$
    		 else
    			 serviceName.append("getAllTagCount"); //$NON-NLS-1$
    		 // Only the parameter's presence matters; its value is never examined.
    		 if (inBaseline!=null) {
    			 serviceName.append("InBaseline");
    		 }
    	 } catch (Exception e) {
    		 serviceName.append(super.getServiceName(context)); 
    	 }
         return serviceName.toString();

    }

}
