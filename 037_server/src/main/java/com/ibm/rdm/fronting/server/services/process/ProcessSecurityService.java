/*
 * Exposes the process security REST service on RRSRestServiceBase. It wires in one static
 * ProcessSecurityServiceInternal shared by every instance, the Activator singleton as service
 * provider, and a logger named after this class.
 */
package com.ibm.rdm.fronting.server.services.process;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.process.internal.ProcessSecurityServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessSecurityService extends RRSRestServiceBase {
    private static Log logger = LogFactory.getLog(ProcessSecurityService.class);
    public static ProcessSecurityServiceInternal domainService = new ProcessSecurityServiceInternal();

    /**
     * No per-request choice is made: the context is unused and the shared domain service handles
     * everything, so reassigning the public static field affects all instances at once.
     */
    @Override
    protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext context) {
        return getInternalRdpDomainService();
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
}
