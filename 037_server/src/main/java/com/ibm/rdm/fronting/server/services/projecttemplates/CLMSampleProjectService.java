/*
 * Exposes a REST endpoint that hands every request to one shared CLMSampleProjectServiceInternal,
 * supplying the hooks RRSRestServiceBase calls for its domain service, service provider and
 * logger. The request-handler hook ignores the execution context and returns that same object, so
 * every request reaches the same handler.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.CLMSampleProjectServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CLMSampleProjectService extends RRSRestServiceBase {

    private static Log logger = LogFactory.getLog(CLMSampleProjectService.class);
    
    /**
     * Public and static, so all instances and any outside code share one object, created when the
     * class loads.
     */
    public static CLMSampleProjectServiceInternal domainService = new CLMSampleProjectServiceInternal();
    
    @Override
    protected IInternalDomainService getInternalRdpDomainService() {
        return domainService;
    }
    
    @Override
    protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext ctx) {
        return getInternalRdpDomainService();
    }

    @Override
    protected IInternalServiceProvider getInternalServiceProvider() {
        return Activator.getInstance();
    }

    @Override
    protected Log getLogger() {
        return logger;
    }
}
