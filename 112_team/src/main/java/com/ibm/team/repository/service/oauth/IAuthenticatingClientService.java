/*
 * Sends HTTP requests to a provider with authentication and reports the outcome as a
 * ProviderStatus, either handing the response to an IResponseProcessor or returning it wrapped in
 * an IClientResponse.
 */
package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import java.io.IOException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
public interface IAuthenticatingClientService {

    /**
     * The outcome of a request sent through the service.
     */
    public enum ProviderStatus {
        /**
         * The provider answered the request.
         */
        PROVIDER_RESPONDED,
        /** The provider asks for authentication before answering. */
        PROVIDER_REQUIRES_AUTH,
        /** The provider refused the credentials sent. */
        PROVIDER_DENIED_AUTH;
    }

    boolean hasAccessToken(HttpHost host, HttpRequest request) throws IOException,TeamRepositoryException;

    boolean hasAuthorizedRequestToken(HttpHost host, HttpRequest request) throws IOException,TeamRepositoryException;

    ProviderStatus send(HttpHost host, HttpRequest request, boolean handleAuthResponse, IResponseProcessor responseProcessor) throws IOException,TeamRepositoryException;

    ProviderStatus sendAsApplication(HttpHost host, HttpRequest request, IResponseProcessor responseProcessor) throws IOException,TeamRepositoryException;

    /**
     * Unlike the other senders, it takes a context string instead of a host.
     */
    ProviderStatus sendInContext(HttpRequest request, IResponseProcessor responseProcessor, String context) throws IOException,TeamRepositoryException;

    /**
     * The returned response wraps the HTTP response and must be closed, which consumes its entity.
     */
    IClientResponse sendWithResponse(HttpHost host, HttpRequest request, boolean handleAuthResponse) throws IOException,TeamRepositoryException;

    IClientResponse sendAsApplicationWithResponse(HttpHost host, HttpRequest request) throws IOException,TeamRepositoryException;
}
