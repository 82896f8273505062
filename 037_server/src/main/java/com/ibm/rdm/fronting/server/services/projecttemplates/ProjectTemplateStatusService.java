/*
 * Binds this endpoint to one shared ProjectTemplateStatusServiceInternal through the
 * RRSRestServiceBase hooks, with the Activator singleton as provider and a per-class logger.
 * Unlike the sample-project service, it leaves the request-handler hook to the base class.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateStatusServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectTemplateStatusService extends RRSRestServiceBase {

    private static Log logger = LogFactory.getLog(ProjectTemplateStatusService.class);
    
    /**
     * Shared by all instances and built once at class load.
     */
    public static ProjectTemplateStatusServiceInternal domainService = new ProjectTemplateStatusServiceInternal();
    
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
