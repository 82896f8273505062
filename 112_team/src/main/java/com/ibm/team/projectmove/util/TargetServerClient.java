package com.ibm.team.projectmove.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService.ProviderStatus;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;

/**
 * Sends the control requests of a project move (start, finalize) to the target server as this
 * server (the application), not as a user. Any status other than 200 ends in an
 * {@link HttpAccessException}.
 */
public class TargetServerClient {

    private final IAuthenticatingClientService clientService;

    public TargetServerClient(IAuthenticatingClientService clientService) {
        this.clientService = clientService;
    }

    /**
     * Posts a request without body; what it asks is in the headers.
     */
    public ServerResponse performPost(String uri, Map<String, String> headers) throws TeamRepositoryException {
        // The request has no body, so only the headers carry what is asked.
        HttpPost post = new HttpPost(uri);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                post.setHeader(header.getKey(), header.getValue());
            }
        }
        HttpHost host = URIUtils.extractHost(URI.create(uri));
        // The processor is final so the lambda can capture it, and it is new for each call so
        // results stay apart.
        final ProjectMoveResponseProcessor processor = new ProjectMoveResponseProcessor();
        ProviderStatus status;
        try {
            // The request is sent as this server, not as a user.
            status = clientService.sendAsApplication(host, post, response -> processor.processResponse(response));
        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind("The request to {0} failed", uri), e); //$NON-NLS-1$
        }
        // Any other status means the processor never saw a response.
        if (status != ProviderStatus.PROVIDER_RESPONDED) {
            throw new TeamRepositoryException(NLS.bind("The target server did not answer {0}: {1}", uri, status)); //$NON-NLS-1$
        }
        return processor.getResult();
    }
}
