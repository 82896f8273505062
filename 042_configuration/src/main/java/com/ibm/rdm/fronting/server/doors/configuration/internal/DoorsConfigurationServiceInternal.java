/*
 * Handles HTTP requests for the single stored DOORS configuration record by relaying them to JFS
 * storage through the context's HTTP client wrapper. GET returns the stored RDF/XML. When storage
 * reports the record missing, GET creates a default record through DoorsConfigurationUtils and
 * returns that instead. PUT forwards an RDF/XML body to overwrite the record, while DELETE and
 * POST are refused. Every handler except the PUT content-type rejection ends with
 * DoorsServiceInternal.afterRequestProcessing, and storage status codes are mapped onto the
 * caller's response rather than passed through.
 */
package com.ibm.rdm.fronting.server.doors.configuration.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsServiceInternal;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.util.Config;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

public class DoorsConfigurationServiceInternal extends InternalDomainServiceBase {
    
    private static Log logger = LogFactory.getLog(DoorsConfigurationServiceInternal.class);
    
    /**
     * Built once, when the class loads, from the storage URL in Config. The trailing slash lets
     * the converted record name be appended directly.
     */
    private static final String resourceURLPath = new StringBuilder(Config.getInstance().getJFSStorageUrl()).append(Service.DOORS.getNamespace()).append("/").toString();//$NON-NLS-1$
    
    @Override
    protected Service getServiceInfo(String requestURI) {
        // Every request URI maps to the same service descriptor, since this handler serves a
        // single resource.
        return Service.DOORSConfiguration;
    }
    
    /**
     * GET fetches the record from storage, then branches on the storage status code. The finally
     * block runs on every exit, including when getResource throws.
     */
    public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {        
        HttpRequest jfsRequest = context.getRequest();
        IHttpClientWrapperService httpClientGet = context.getService(IHttpClientWrapperService.class);
        HttpResponse clientGetResponse = null;
        
        logger.debug(NLS.bind(Messages.getString("DoorsConfigurationServiceInternal.GETDoorsConfigurationSendingWith"), resourceURLPath));  //$NON-NLS-1$
                
        // Retrieve our config record
        try{
            // The record URL is the storage path plus the converted config.xml name. The incoming
            // request is handed to the wrapper along with it.
            clientGetResponse = httpClientGet.getResource(new StringBuilder(resourceURLPath).append(ResourceNameUtils.doorsHttpToJazz(DoorsConfigurationConstants.NAME)).toString(), jfsRequest);
            
            int responseValue = clientGetResponse.getStatusLine().getStatusCode();
                    
            switch (responseValue)
            {
                case HttpServletResponse.SC_OK:
                {
                    // The stored body is read fully into a string and copied into a new entity, so
                    // the outgoing response no longer needs the storage stream that finally
                    // releases. No status is set in this branch, unlike the missing-record branch,
                    // which sets 200 explicitly.
                    String bits = StreamUtil.inputStreamToString(clientGetResponse.getEntity().getContent()); 
                    context.getResponse().setEntity(new StringEntity(bits));
                    context.getResponse().setHeader(HttpHeaders.CONTENT_TYPE, "application/rdf+xml"); //$NON-NLS-1$
                    break;
                }
                // Both 404 and 410 are treated as a missing record, and GET recovers by storing a
                // default record.
                case HttpServletResponse.SC_NOT_FOUND:
                case HttpServletResponse.SC_GONE:
                {
                    // record is missing, re-initialize values
                    ConfigurationRecord configRecord = new ConfigurationRecord(DoorsConfigurationConstants.Config.ServerID.getDefaultValue());
                    // Creation succeeds only on a 201 from storage. On success, the in-memory
                    // default record is serialised as the body rather than re-read from storage,
                    // and its rdf:about uses the fixed default URL.
                    boolean ret = DoorsConfigurationUtils.initialiseDoorsConfiguration(context, configRecord);
                    if (ret)
                    {
                        // return initial value as response
                        context.getResponse().setEntity(new StringEntity(configRecord.getRdfXml()));
                        context.getResponse().setStatusCode(HttpServletResponse.SC_OK); 
                        context.getResponse().setHeader(HttpHeaders.CONTENT_TYPE, "application/rdf+xml"); //$NON-NLS-1$
                        break;
                    }
                    
                    // failed to reinitialize default settings
                    context.getResponse().setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); 
                    context.getResponse().setReasonPhrase(Messages.getString("DoorsConfigurationServiceInternal.FailedToReInitialiseMissingConfigurationRecord")); //$NON-NLS-1$
                    context.getResponse().setHeader(HttpHeaders.CONTENT_TYPE, HttpContentTypes.HTML.getMimeType()); 
                    break;
                }
                default:
                {
                    // Any other storage status is logged and turned into a 500 that carries the
                    // storage reason phrase. For example, a 403 from storage reaches the caller as
                    // a 500 with storage's reason text.
                    logger.error(NLS.bind(Messages.getString("DoorsConfigurationServiceInternal.GETDoorsConfigurationUnexpectedReturnValueAndReason"), responseValue, clientGetResponse.getStatusLine().getReasonPhrase())); //$NON-NLS-1$
                    
                    context.getResponse().setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); 
                    context.getResponse().setReasonPhrase(clientGetResponse.getStatusLine().getReasonPhrase());
                    context.getResponse().setHeader(HttpHeaders.CONTENT_TYPE, HttpContentTypes.HTML.getMimeType());                     
                break;
                }
            }
        }
        finally{
            // Releases the storage response and runs the shared DOORS after-request step on every
            // path out of GET.
            httpClientGet.finalizeResponse(clientGetResponse);
            DoorsServiceInternal.afterRequestProcessing(context);
        }            
    }
    
    @Override
    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        HttpRequest jfsRequest = context.getRequest();
        // Only the first Content-Type header is checked, and only the media type before any
        // semicolon, case-insensitively. For example, "X; charset=UTF-8" is compared as "X". A
        // request without any Content-Type header is let through.
        Header hcontentType = jfsRequest.getFirstHeader(HttpHeaders.CONTENT_TYPE);			    		
        if(hcontentType != null && !HttpContentTypes.RdfXml.getMimeType().equalsIgnoreCase((hcontentType.getValue()).split(";")[0])){ //$NON-NLS-1$
            context.getResponse().setReasonPhrase(new StringBuilder(Messages.getString("DoorsConfigurationServiceInternal.IllegalContentTypeProvided")).append(hcontentType.getValue()).toString()); //$NON-NLS-1$
            // A mismatched type gets a 406 and returns before the try block, so neither the
            // storage call nor afterRequestProcessing runs on this path.
            context.getResponse().setStatusCode(HttpServletResponse.SC_NOT_ACCEPTABLE);	
            return;
        }
        
        logger.debug(new StringBuilder(Messages.getString("DoorsConfigurationServiceInternal.PUTSendingTo")).append(resourceURLPath).append(ResourceNameUtils.doorsHttpToJazz(DoorsConfigurationConstants.NAME)).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
    
        HttpResponse clientPutResponse = null;
        try {
            // Requires the incoming request to be a BasicHttpEntityEnclosingRequest with an
            // entity. The body is forwarded unchanged as a string and is not parsed into a
            // ConfigurationRecord, and the stored type is always plain RDF/XML whatever parameters
            // the incoming header had.
            String content = StreamUtil.inputStreamToString(((BasicHttpEntityEnclosingRequest) jfsRequest).getEntity().getContent());
            String contentType = HttpContentTypes.RdfXml.getMimeType();
            clientPutResponse = httpClient.putResource(new StringBuilder(resourceURLPath).append(ResourceNameUtils.doorsHttpToJazz(DoorsConfigurationConstants.NAME)).toString(), content, contentType, jfsRequest);
           
            int responseValue = clientPutResponse.getStatusLine().getStatusCode();
            
            switch (responseValue)
            {
                // Only 200 counts as success. Any other storage status, including other 2xx codes
                // such as 201 or 204, becomes a 500 below.
                case HttpServletResponse.SC_OK:
                {
                    context.getResponse().setStatusCode(HttpServletResponse.SC_OK);        	
                    break;
                }
                // Unlike GET, PUT does not recreate a missing record. A 404 or 410 from storage is
                // reported as a 500 with a missing-record reason.
                case HttpServletResponse.SC_NOT_FOUND:
                case HttpServletResponse.SC_GONE:
                {
                    logger.error(NLS.bind(Messages.getString("DoorsConfigurationServiceInternal.PUTDoorsConfigurationMissing"), responseValue)); //$NON-NLS-1$
                    context.getResponse().setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);        	
                    context.getResponse().setReasonPhrase(Messages.getString("DoorsConfigurationServiceInternal.MissingConfigurationRecord")); //$NON-NLS-1$
                    break;
                }
                default:
                {
                    logger.error(NLS.bind(Messages.getString("DoorsConfigurationServiceInternal.PUTDoorsConfigurationUnexpectedReturnValue"), responseValue)); //$NON-NLS-1$
                    context.getResponse().setStatusCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);        	
                    context.getResponse().setReasonPhrase(NLS.bind(Messages.getString("DoorsConfigurationServiceInternal.UnexpectedError"),responseValue)); //$NON-NLS-1$
                    break;
                }
            }
        }
        finally{
            // The null check is needed because clientPutResponse stays null when reading the body
            // or putResource throws.
            if (clientPutResponse != null) {
                httpClient.finalizeResponse(clientPutResponse);
            }
            DoorsServiceInternal.afterRequestProcessing(context);
        }	
    }
   
    
    @Override
    public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        // The client wrapper is fetched only to finalize the response this handler sets; storage
        // is never contacted.
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        
        // It is not permitted to delete the configuration
        context.getResponse().setStatusCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED); 
        context.getResponse().setReasonPhrase(Messages.getString("DoorsConfigurationServiceInternal.YouMayNotDeleteTheConfigurationRecord")); //$NON-NLS-1$
        httpClient.finalizeResponse(context.getResponse());
        DoorsServiceInternal.afterRequestProcessing(context);
    }
    
    @Override
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        
        // It is not permitted to post onto the configuration
        context.getResponse().setStatusCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED); 
        context.getResponse().setReasonPhrase(Messages.getString("DoorsConfigurationServiceInternal.YouMayNotPOSTTheConfigurationRecord")); //$NON-NLS-1$
        httpClient.finalizeResponse(context.getResponse());
        DoorsServiceInternal.afterRequestProcessing(context);			
    }
    
    @Override
    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        // HEAD uses the base class behaviour, then adds the shared DOORS after-request step like
        // the other handlers.
        super.doHeadInternal(context);		
        DoorsServiceInternal.afterRequestProcessing(context);		
    }
    
    @Override
    public boolean requiresLicenseCheck() {
        // Configuration requests are exempt from the license check.
        return false;
    }
}
