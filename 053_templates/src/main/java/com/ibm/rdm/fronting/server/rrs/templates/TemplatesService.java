/*
 * Plugs the templates REST service into RRSRestServiceBase by filling its three hooks: a new
 * TemplatesServiceInternal as the domain service on every call, Activator.getInstance() as the
 * service provider, and one class-wide commons-logging logger.
 */
package com.ibm.rdm.fronting.server.rrs.templates;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.rrs.templates.internal.TemplatesServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplatesService extends RRSRestServiceBase
{
    private static Log logger = LogFactory.getLog(TemplatesService.class);
    
    protected IInternalDomainService getInternalRdpDomainService()
    {
        return new TemplatesServiceInternal();
    }

    protected IInternalServiceProvider getInternalServiceProvider()
    {
        return Activator.getInstance();
    }

    protected Log getLogger()
    {
        return logger;
    }
}
