/*
 * Offers the token checks and the send of IAuthenticatingClientService, but its send takes and
 * returns the status and response processor types nested in IOAuthConsumerService.
 */
package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import java.io.IOException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
public interface ILegacyOAuthConsumerService {

    boolean hasAccessToken(HttpHost host, HttpRequest request) throws IOException,TeamRepositoryException;

    boolean hasAuthorizedRequestToken(HttpHost host, HttpRequest request) throws IOException,TeamRepositoryException;

    IOAuthConsumerService.ProviderStatus send(HttpHost host, HttpRequest request, boolean handleAuthResponse, IOAuthConsumerService.IResponseProcessor responseProcessor) throws IOException,TeamRepositoryException;
}
