/*
 * Supplies the three hooks that RRSRestServiceBase declares for the multi-request service: its
 * internal domain service, the bundle's Activator as service provider, and a class-level logger.
 */
package com.ibm.rdm.fronting.server.services.multiRequest;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.MultiRequestServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiRequestService extends RRSRestServiceBase {

    private static Log logger = LogFactory.getLog(MultiRequestService.class);
    /**
     * A single static instance shared by every MultiRequestService, so each call to
     * getInternalRdpDomainService hands back this same object.
     */
    public static MultiRequestServiceInternal domainService = new MultiRequestServiceInternal();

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
