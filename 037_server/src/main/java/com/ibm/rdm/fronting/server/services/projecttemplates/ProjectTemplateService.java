/*
 * Supplies RRSRestServiceBase with a single static ProjectTemplateServiceInternal, the Activator
 * singleton as service provider, and a class logger; each hook returns the same object on every
 * call.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectTemplateService extends RRSRestServiceBase {
    
    public static Log logger = LogFactory.getLog(ProjectTemplateService.class);
    /**
     * Public and static, so every instance and any outside code share this one object, built at
     * class load.
     */
    public static ProjectTemplateServiceInternal domainService = new ProjectTemplateServiceInternal();

    public ProjectTemplateService() {
        super();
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
