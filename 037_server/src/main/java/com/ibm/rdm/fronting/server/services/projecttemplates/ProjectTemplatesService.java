/*
 * Connects this endpoint to one static ProjectTemplatesServiceInternal through the
 * RRSRestServiceBase hooks, returning that object, the Activator singleton as provider and a
 * class-level logger; no per-request state lives here.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplatesServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectTemplatesService extends RRSRestServiceBase {

    private static Log logger = LogFactory.getLog(ProjectTemplatesService.class);
    
    /**
     * One instance, created at class load, is shared by every ProjectTemplatesService and by any
     * code that reads or reassigns this public field.
     */
    public static ProjectTemplatesServiceInternal domainService = new ProjectTemplatesServiceInternal();
    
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
