/*
 * Exposes the server warmup REST service by filling the three hooks of RRSRestServiceBase: a
 * shared ServerWarmupServiceInternal as the domain service, the Activator singleton as the service
 * provider, and a logger bound to this class.
 */
package com.ibm.rdm.fronting.server.services;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.internal.ServerWarmupServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerWarmupService extends RRSRestServiceBase
{
    private static Log logger = LogFactory.getLog(ServerWarmupService.class);
    
    public final static String   RESOURCES = "resources";
    
    /**
     * One static instance is created when the class loads and is handed to every
     * ServerWarmupService. Being public, it can also be reached without going through a service
     * object.
     */
    public static ServerWarmupServiceInternal domainService = new ServerWarmupServiceInternal();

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

   
}//ServerWarmupService
