/*
 * Wires the "debug" REST service into the shared base class. One static DebugServiceInternal
 * handles every request whatever the context, logging goes to a static logger, and the service
 * provider comes from the Activator singleton.
 */
package com.ibm.rdm.fronting.server.services.debug;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.debug.internal.DebugServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugService extends RRSRestServiceBase {
    
    public static Log logger = LogFactory.getLog(DebugService.class);
    /**
     * Created once when the class loads and shared by all instances and requests, so any state it
     * keeps is shared across them.
     */
    public static DebugServiceInternal domainService = new DebugServiceInternal();

    @Override
    protected Log getLogger() {
        return logger;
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
    protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext context) {
        // Ignores the context, so no request gets a different handler.
        return getInternalRdpDomainService();
    }
    
    @Override
    protected String getServiceName(IInternalHttpServiceExecutionContext context) {
        return "debug";
    }
}
