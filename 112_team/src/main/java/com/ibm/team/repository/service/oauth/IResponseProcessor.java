package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Handles the response of a request sent through the {@link IAuthenticatingClientService}.
 */
public interface IResponseProcessor {

    /**
     * Called with the provider's response; it may read the entity and throw either exception.
     */
    void processResponse(HttpResponse response) throws IOException, TeamRepositoryException;
}
