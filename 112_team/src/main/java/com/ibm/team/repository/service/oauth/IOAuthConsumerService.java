/*
 * Declares operations that send an HTTP request to a target host and hand the response to a
 * caller-supplied processor. Other operations ask whether tokens exist for a host and request.
 * send reports its outcome as one of three ProviderStatus values.
 */
package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IOAuthConsumerService {

    //
    // enumeration ProviderStatus
    //

    public enum ProviderStatus
    {
        PROVIDER_RESPONDED,
        PROVIDER_REQUIRES_AUTH,
        PROVIDER_DENIED_AUTH;
    }

    //
    // interface IResponseProcessor
    //

    public interface IResponseProcessor
    {
	void processResponse(HttpResponse response) throws IOException, TeamRepositoryException;
    }

    /**
     * The processor receives the HttpResponse and may itself throw IOException or
     * TeamRepositoryException, which send can pass on.
     */
    ProviderStatus send(
	HttpHost target,
	HttpRequest request,
	boolean authorizeIfNeeded,
	IResponseProcessor processor)
	throws IOException, TeamRepositoryException;

    boolean hasAccessToken(
	HttpHost target,
	HttpRequest request)
	throws IOException, TeamRepositoryException;

    boolean hasAuthorizedRequestToken(
	HttpHost target,
	HttpRequest request)
	throws IOException, TeamRepositoryException;

}
