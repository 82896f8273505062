/*
 * Hooks the friends REST service into the server framework by supplying a logger, the shared
 * FriendsServiceInternal domain service and the Activator singleton as service provider, while its
 * own service override handles nothing.
 */
package com.ibm.rdm.fronting.server.services.friends;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.services.friends.internal.FriendsServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class FriendsService extends RRSRestServiceBase {

    private static Log logger = LogFactory.getLog(FriendsService.class);

    /**
     * Static, so every FriendsService object hands back this same domain service instance from
     * getInternalRdpDomainService.
     */
    public static FriendsServiceInternal domainService = new FriendsServiceInternal();
    
    @Override
    protected Log getLogger() {
        return logger;
    }

    @Override
    protected IInternalDomainService getInternalRdpDomainService() {
        return domainService;
    }

    /**
     * Returns false for every method and request and never touches the response.
     */
    @Override
    public boolean service(String method, HttpRequest request,
            HttpResponse response) {
        return false;
    }

    @Override
    protected IInternalServiceProvider getInternalServiceProvider() {
        return Activator.getInstance();
    }

}
