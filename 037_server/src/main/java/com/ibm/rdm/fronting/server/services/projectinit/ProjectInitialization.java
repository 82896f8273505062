/*
 * Exposes project area initialization as a REST service by filling the RRSRestServiceBase hooks.
 * Both the request handler lookup and the domain service lookup return one static
 * ProjectInitializationInternal. The plugin Activator serves as the service provider, and a
 * class-level logger is used.
 */
package com.ibm.rdm.fronting.server.services.projectinit;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.projectinit.internal.ProjectInitializationInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectInitialization extends RRSRestServiceBase 
{
    public static Log logger = LogFactory.getLog(ProjectInitialization.class);
    /**
     * Static, so every instance of this service and every request share this one handler, which
     * gets per-request data only through the execution context it is handed.
     */
    public static ProjectInitializationInternal domainService = new ProjectInitializationInternal();

    @Override
    protected IInternalDomainService getInternalRequestHandlerService(
            IInternalHttpServiceExecutionContext context) 
    {
        // The context is ignored, so every request goes to the same shared domain service returned
        // below.
        return this.getInternalRdpDomainService();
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
}
