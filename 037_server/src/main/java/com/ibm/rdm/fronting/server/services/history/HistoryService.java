/*
 * Hooks the history REST service into the server framework, supplying its shared
 * HistoryServiceInternal domain service, the Activator singleton as service provider, and a
 * logger. The logger is public and static, so the change log helpers in this package write their
 * errors through it.
 */
package com.ibm.rdm.fronting.server.services.history;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HistoryService extends RRSRestServiceBase {
    
    public static Log logger = LogFactory.getLog(HistoryService.class);

    /**
     * Static, so every HistoryService object returns this same domain service instance.
     */
    public static HistoryServiceInternal domainService = new HistoryServiceInternal();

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
