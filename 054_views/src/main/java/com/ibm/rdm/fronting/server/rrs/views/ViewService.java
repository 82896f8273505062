/*
 * Provides the REST entry point for the view service and plugs view-specific pieces into
 * RRSRestServiceBase. Through overrides it supplies the logger, the service provider and the
 * service name, turns on the query capability, and picks the internal domain service.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewService extends RRSRestServiceBase {

    private static Log logger = LogFactory.getLog(ViewService.class);

	@Override
	protected Log getLogger(){
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return new ViewServiceInternal();
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

    @Override
    protected String getServiceName(
            IInternalHttpServiceExecutionContext context) {

        // The service name from the context wins; the base class name is used only when the
        // context gives none.
        String serviceName = context.getServiceName();
        if( serviceName == null){
            serviceName = super.getServiceName(context);
        }
        
        return serviceName;
    }
	
    @Override
    protected boolean getAllowQueryCap(IInternalHttpServiceExecutionContext context) {    	
        return true;
    }
    
	// override to enable internal delegation per request verb and type.
	@Override
    protected IInternalDomainService getInternalRequestHandlerService(
            IInternalHttpServiceExecutionContext context) {
    	// Only internal RDP requests and requests with a valid OSLC header get a
    	// ViewServiceInternal; for every other request this returns null.
    	IInternalDomainService domainService = null;
    	
		if( context.isBasedOnInternalRdpRequest() || 
		    OslcViewExecutionRequest.hasValidOslcHeader(context) ) {
			// Each call builds a new ViewServiceInternal, so no state is kept between requests.
			domainService = getInternalRdpDomainService();
		}
		
		return domainService;
    }
}
