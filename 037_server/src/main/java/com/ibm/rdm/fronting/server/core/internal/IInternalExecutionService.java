/*
 * Declares the internal way to call domain services over HTTP with an OAuth access token. It reads
 * the correlation ID and the access token off an incoming request, builds execution contexts for
 * PUT, DELETE, POST, GET and describe calls, and sends POST or PUT requests that return the raw
 * HttpResponse. The context-taking doPost accepts an already built context together with a target
 * service. The other doPost and doPut overloads take the request parts directly. Every builder and
 * sender may throw any Exception.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * INTERNAL!    Do not use outside of core server code
 */
public interface IInternalExecutionService
{

    String getCorrelationIdFromRequest(HttpRequest request);

    OAuthAccessToken getAccessTokenFromRequest(HttpRequest request);

    /**
     * Unlike the other builders, this one takes a repository address string rather than a Service
     * value.
     */
    IInternalHttpServiceExecutionContext createCommandContextForPut( OAuthAccessToken accessToken, String repositoryAddress, byte[] requestBody, String contentType, Map<String, String> extraHeaders, String uri ) throws Exception;

    /**
     * The DELETE and GET builders take the body as a String, while the POST and PUT paths take
     * bytes or a stream.
     */
    IInternalHttpServiceExecutionContext createCommandContextForDelete( OAuthAccessToken accessToken, RRCConstants.Service service, String uri, Map<String, String> extraHeaders, String content ) throws Exception;

    IInternalHttpServiceExecutionContext createCommandContextForPost( OAuthAccessToken accessToken, RRCConstants.Service service, String contentType, byte[] requestBody, String uri, Map<String, String> extraHeaders, String targetType )
            throws Exception;

    IInternalHttpServiceExecutionContext createCommandContextForPost( OAuthAccessToken accessToken, RRCConstants.Service service, String contentType, InputStream in, String uri, Map<String, String> extraHeaders, String targetType )
            throws Exception;

    IInternalHttpServiceExecutionContext createCommandContextForPost( OAuthAccessToken accessToken, RRCConstants.Service service, String contentType, byte[] requestBody, String uri, Map<String, String> extraHeaders, Map<String, String[]> queryParameters, String targetType ) throws Exception;

    /**
     * This overload takes extra query parameters as one string; the one above takes them as a map
     * from name to value array.
     */
    IInternalHttpServiceExecutionContext createCommandContextForPost( OAuthAccessToken accessToken, RRCConstants.Service service, byte[] requestBody, String extraQueryParameters, Map<String, String> headers, String targetType ) throws Exception;

    HttpResponse doPost( OAuthAccessToken accessToken, RRCConstants.Service service, String contentType, byte[] content, String resourceName, Map<String, String> headers, String targetType ) throws Exception;

    HttpResponse doPost( OAuthAccessToken accessToken, RRCConstants.Service service, byte[] requestBody, String extraQueryParameters, Map<String, String> headers, String targetType ) throws Exception;

    HttpResponse doPost( OAuthAccessToken accessToken, RRCConstants.Service service, byte[] requestBody, String extraQueryParameters, Map<String, String> headers, Map<String, String[]> queryParameters, String targetType )
            throws Exception;

    /**
     * Sends a context that was built beforehand, so building and sending can happen as two
     * separate steps.
     */
    HttpResponse doPost( IInternalHttpServiceExecutionContext context, RRCConstants.Service target ) throws Exception;

    HttpResponse doPut( OAuthAccessToken accessToken, RRCConstants.Service service, String uri, byte[] content, String contentType, Map<String, String> headers, String targetType ) throws Exception;

    IInternalHttpServiceExecutionContext createCommandContextForGet( OAuthAccessToken accessToken, RRCConstants.Service service, String uri, Map<String, String> extraHeaders, String content ) throws Exception;

    IInternalHttpServiceExecutionContext createCommandContextForDescribe( OAuthAccessToken accessToken, RRCConstants.Service service, String uri, Map<String, String> extraHeaders, String targetType ) throws Exception;
}
