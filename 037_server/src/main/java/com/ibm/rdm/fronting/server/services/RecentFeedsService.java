/*
 * Exposes the recent-feeds REST service by filling the three hooks that RRSRestServiceBase asks
 * for. It supplies the domain service that does the feed work, the service provider taken from the
 * Activator singleton, and a class-level logger.
 */
package com.ibm.rdm.fronting.server.services;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.RecentFeedsServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecentFeedsService extends RRSRestServiceBase
{
    private static Log logger = LogFactory.getLog(CommentsService.class);

    /**
     * This field is public and static, so one RecentFeedsServiceInternal is created at class load.
     * That single instance is returned to every RecentFeedsService, and other code can reach it
     * directly.
     */
    public static RecentFeedsServiceInternal domainService = new RecentFeedsServiceInternal();


    public RecentFeedsService()
    {
        super();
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
