/*
 * Picks which discovery implementation answers a request, judging by its headers, and turns away
 * root-services paths before deferring to the base class. service() splits the request path and
 * returns false when the last segment is "rootservices", so another servlet can take it. Otherwise
 * it defers to the base service method. getInternalRequestHandlerService tests the headers in a
 * fixed order: Accept for OSLC 1.0 or the RM service description, then the request-type header,
 * then the OSLC core version header or RDF/XML. It falls back to the default handler when none of
 * these matches.
 */
package com.ibm.rdm.fronting.server.services.discovery;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.discovery.internal.DiscoveryServiceInternal;
import com.ibm.rdm.fronting.server.services.discovery.internal.OSLC10DiscoveryService;
import com.ibm.rdm.fronting.server.services.discovery.internal.OSLC20DiscoveryService;
import com.ibm.rdm.fronting.server.services.discovery.internal.Papi10DiscoveryServiceInternal;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class DiscoveryService extends RRSRestServiceBase {

    private static Log logger = LogFactory.getLog(DiscoveryService.class);
    
    @Override
    protected IInternalDomainService getInternalRequestHandlerService(IInternalHttpServiceExecutionContext context) {
        
        //Start with various OSLC cases
        Header accept = context.getRequest().getFirstHeader("Accept");
        // Accept is compared only by exact string equality, so a value with parameters or several
        // types, such as "application/rdf+xml;q=0.9", matches none of the checks in this method.
        if (accept!=null) {
            if (HttpContentTypes.OslcRm10ServiceDescription.getMimeType().equals(accept.getValue())){
                //return the OSLC 1.0 Discovery Service...
                return new OSLC10DiscoveryService();
            }
            if (HttpContentTypes.OslcRmServiceDescription.getMimeType().equals(accept.getValue())){
                //OSLC RM service description, handled by the default implementation
                return getInternalRdpDomainService();
            }
        }
        
        //We next assume PAPI ... 
        Header reqType = context.getRequest().getFirstHeader("DoorsRP-Request-Type");
        // Any value other than exactly "public 1.0" falls through to the OSLC 2.0 and default
        // checks below.
        if (reqType!=null){
            String value = reqType.getValue();
            
            if(value.equals("public 1.0")) {
                return new Papi10DiscoveryServiceInternal();
            }
        }
        
            
        Header oslcCoreHeader = context.getRequest().getFirstHeader("OSLC-Core-Version");
        //OSLC 2.0 when the core version header is present or RDF/XML is accepted, otherwise the non-OSLC implementation
        
        if (oslcCoreHeader!=null || (accept!=null && HttpContentTypes.RdfXml.getMimeType().equals(accept.getValue()))){
            // Only the presence of the request header is tested, so a request sending
            // "OSLC-Core-Version: 1.0" still gets "2.0" back and the OSLC 2.0 handler.
            context.getResponse().addHeader("OSLC-Core-Version", "2.0");
            return new OSLC20DiscoveryService();
        }
        
        
        // Reached when no header matched; this is the same handler that the OSLC RM service
        // description case returns.
        return getInternalRdpDomainService();
    }

    @Override
    protected IInternalDomainService getInternalRdpDomainService() {
        // Each call builds a fresh instance, so handlers here keep no state between requests.
        return new DiscoveryServiceInternal();
    }

    @Override
    protected IInternalServiceProvider getInternalServiceProvider() {
        return com.ibm.rdm.fronting.server.Activator.getInstance();
    }
    @Override
    protected String getServiceName(IInternalHttpServiceExecutionContext context) {
        
        String serviceName = context.getServiceName();
        // The name already in the context wins; the base class name is used only when it is null.
        if (serviceName == null) {
            serviceName = super.getServiceName(context);
        }
        return serviceName;
    }
    
    @Override
    protected Log getLogger() {
        return logger;
    }
    
    
    
    @Override
    public boolean service(String method, HttpRequest request,
            HttpResponse response) {
        // Returning false tells the caller the request was not handled, so another servlet may
        // process it.
        boolean shouldTerminateRequest = false;
        try {
        	
        	String[] pathFragments = getPathFragmentsFromRequest(request);
            // "/a/rootservices" splits to ["", "a", "rootservices"], and the last element is
            // tested. A path of "/" splits to an empty array, so the index becomes -1 and the
            // resulting exception goes to the catch block.
            int lastFragmentIndex = pathFragments.length - 1;
            
            String lastPathFragment = pathFragments[lastFragmentIndex];
            //Requests to the root services are left for another servlet to handle
            if("rootservices".equalsIgnoreCase(lastPathFragment)){
            	return false;
            }

            //if the request was not handled, return false so other servlet can handle
            shouldTerminateRequest = super.service(method, request, response);
            
        } catch (Exception ex) {
            // Any exception, including one from the base service call, becomes an error response,
            // and the request is then reported as handled.
            super.handleInternalServiceException(ex, request, response);
            // A failed request is terminated here.
            shouldTerminateRequest = true;
        }
        return shouldTerminateRequest;
        
    }
    
    private String[] getPathFragmentsFromRequest(HttpRequest request) {
        String requestURIString = RequestUtils.getRequestURI(request);
        // A malformed URI string makes URI.create throw, and service() catches that. Only the path
        // is split, so the query string never reaches the segment check.
        URI requestURI = URI.create(requestURIString);

        return requestURI.getPath().split("/");
    }
    
    
}
