/*
 * Proxies SPARQL queries to the JFS query service. GET appends the incoming query string to the
 * base query URL, and POST sends the request body and Content-Type to the query URL with the
 * incoming parameters appended. Both run verifyAccess first. Each then copies the entity, headers
 * and status line from the JFS response onto the fronting response. A finally block always
 * finalizes the JFS response, even when copying fails.
 */
package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HTTP;

/**
 * Forwards SPARQL query requests (GET and POST) to the JFS query service.
 * Access is restricted to Jazz admins unless debug mode is enabled.
 */
public class SparqlQueryServiceInternal extends InternalDomainServiceBase
{
    private static Log logger = LogFactory.getLog(SparqlQueryServiceInternal.class);

    @Override
    public void doGetInternal(IInternalHttpServiceExecutionContext indicator)throws Exception
    {
        // The access check comes before any outbound call, so a denied caller never reaches the
        // query service.
        verifyAccess(indicator);

        IHttpClientWrapperService clientWrapperService = indicator.getService(IHttpClientWrapperService.class);
        HttpRequest httpRequest = indicator.getRequest();
        HttpResponse httpResponse = indicator.getResponse();
        String fullRequestURIPath = RequestUtils.getRequestURI(httpRequest);
        String JFSResourceURL = null;

        // forward anything inside the URI parameters portion of the URL
        int indexOfParams = fullRequestURIPath.indexOf("?");
        if(indexOfParams != -1)
        {
            JFSResourceURL = Config.getInstance().getJFSBaseQueryUrl() +
                    fullRequestURIPath.substring(indexOfParams);
        }

        HttpResponse clientResponse = null;
        // The original request is passed along with the URL to getResource.
        clientResponse = clientWrapperService.getResource(JFSResourceURL, httpRequest);

        try
        {
            // OK, Not Modified, Partial Content and Service Unavailable are passed through to the caller.
            if (200 != clientResponse.getStatusLine().getStatusCode() &&
                304 != clientResponse.getStatusLine().getStatusCode() &&
                206 != clientResponse.getStatusLine().getStatusCode() &&
                503 != clientResponse.getStatusLine().getStatusCode())
            {
                // Any other status raises an exception that wraps the JFS response; the finally
                // block still finalizes that response.
                throw new UnexpectedResponseException(clientResponse);
            }
            else
            {
                // Responses such as 304 may carry no entity, so the body is copied only when one
                // exists.
                if (clientResponse.getEntity() != null)
                {
                    InputStream responseStream = clientResponse.getEntity().getContent();
                    setResponseEntity(httpResponse, responseStream);
                }

                // Headers are copied first, then the status line, so the caller receives the JFS
                // status unchanged, for example 503 stays 503.
                HttpClientUtil.setResponseHeaders(httpResponse, clientResponse, fullRequestURIPath);
                httpResponse.setStatusLine(clientResponse.getStatusLine());
            }
        }
        finally{
            if (clientResponse!=null)
                clientWrapperService.finalizeResponse(clientResponse);
        }
    }

    @Override
    public void doPostInternal(IInternalHttpServiceExecutionContext indicator) throws Exception
    {
        verifyAccess(indicator);

        HttpRequest frontingServerRequest = indicator.getRequest();
        HttpResponse frontingServerResponse = indicator.getResponse();

        String fullRequestURIPath = RequestUtils.getRequestURI(frontingServerRequest);

        String JFSResourceURL = null;

        // forward anything inside the URI parameters portion of the URL
        int indexOfParams = fullRequestURIPath.indexOf("?");
        // The '?' is dropped and the parameters are joined with '&'; for example "...?a=1" becomes
        // getJFSQueryUrl() + "&a=1".
        if(indexOfParams != -1)
        {
            JFSResourceURL = Config.getInstance().getJFSQueryUrl() + "&" +
                    fullRequestURIPath.substring(indexOfParams + 1);
        }else{
            JFSResourceURL = Config.getInstance().getJFSQueryUrl();
        }

        // Precondition: a POST must carry a Content-Type header and be an entity-enclosing
        // request, because both are used without checks.
        Header header = frontingServerRequest.getFirstHeader(HTTP.CONTENT_TYPE);
        String contentType = header.getValue();
        InputStream contentInputStream = ((BasicHttpEntityEnclosingRequest)frontingServerRequest).getEntity().getContent();

        // The whole body is buffered in memory so its exact length can be passed to postResource.
        byte[] content = StreamUtil.toBytes(contentInputStream);
        IHttpClientWrapperService client = indicator.getService(IHttpClientWrapperService.class);
        HttpResponse clientResponse = client.postResource(JFSResourceURL, content, content.length,
                contentType, null, frontingServerRequest);
        try
        {
            // Unlike GET, every JFS status is passed through here, with no
            // UnexpectedResponseException.
            if (clientResponse.getEntity() != null)
            {
                InputStream responseInputStream = clientResponse.getEntity().getContent();
                setResponseEntity(frontingServerResponse, responseInputStream);
            }

            HttpClientUtil.setResponseHeaders(frontingServerResponse, clientResponse, fullRequestURIPath);
            frontingServerResponse.setStatusLine(clientResponse.getStatusLine());
        }
        finally
        {
            client.finalizeResponse(clientResponse);
        }
    }

    /**
     * Only allow this service to Jazz Admins, unless debug is enabled
     */
    private void verifyAccess(IInternalHttpServiceExecutionContext indicator) throws RRSException {
    	// Debug mode is on only when the property exists and, once trimmed, equals "true" in any
    	// letter case; if the properties or the key are missing, debug is off.
    	boolean isTurnOnDebug = false;
			Properties frontingProperties = Config.getInstance().getFrontingProperties();
			if(frontingProperties != null){
				String debugProp = frontingProperties.getProperty("com.ibm.rdm.fronting.server.debug.enabled");
				isTurnOnDebug = debugProp != null && debugProp.trim().equalsIgnoreCase("true");
			}
		
    	// When debug is on, the role check is skipped entirely and any caller is allowed.
    	if(!isTurnOnDebug){
    	  boolean isAuthorized = false;
        // If the role check throws, the stack trace is printed and isAuthorized stays false, so
        // the request is refused as forbidden.
        try {
          isAuthorized = RepositoryRoleCheck.INSTANCE.hasRole(indicator, RepositoryRoleCheck.RepositoryRole.JazzAdmins);
        } catch (Exception e) {
          e.printStackTrace();
        }
        
        if(!isAuthorized){
          throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
        }
    	}
    }
    
    /**
     * Every request URI maps to the Query service descriptor.
     */
    @Override
    protected RRCConstants.Service getServiceInfo(String requestURI) {
      return RRCConstants.Service.Query;
    }

    /**
     * Unlike the warm-up service, callers of this service go through the license check.
     */
    @Override
    public boolean requiresLicenseCheck() {
      return true;
    }
    
}
