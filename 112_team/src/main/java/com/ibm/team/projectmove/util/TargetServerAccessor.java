package com.ibm.team.projectmove.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService.ProviderStatus;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

/**
 * Sends the requests of a project move to the target server as the user, through the OAuth
 * consumer service (which signs them with the user's access token, getting one where needed).
 * Any status other than 200 ends in an {@link HttpAccessException}, unless the response
 * processor takes it.
 */
public class TargetServerAccessor {

    private static final String ACCEPT = "Accept"; //$NON-NLS-1$
    private static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$

    private final IOAuthConsumerService consumerService;

    /**
     * The consumer service must sign each request with the user's access token, getting one where
     * needed; every request goes through it.
     */
    public TargetServerAccessor(IOAuthConsumerService consumerService) {
        this.consumerService = consumerService;
    }

    /**
     * Each call gets its own processor, so the results of two requests never mix.
     */
    public ServerResponse performGet(String uri, String acceptType) throws TeamRepositoryException {
        return performGet(uri, acceptType, new ProjectMoveResponseProcessor());
    }

    /**
     * The processor's result is what is returned, so pass a new processor for each call.
     */
    public ServerResponse performGet(String uri, String acceptType, ProjectMoveResponseProcessor processor) throws TeamRepositoryException {
        HttpGet get = new HttpGet(uri);
        get.setHeader(ACCEPT, acceptType);
        return send(get, processor);
    }

    /**
     * Posts the body the producer writes while the request is sent.
     */
    public ServerResponse performPost(String uri, ContentProducer producer, String contentType, Map<String, String> additionalHeaders)
            throws TeamRepositoryException {
        HttpPost post = new HttpPost(uri);
        // The producer writes the body while the request is sent, not beforehand.
        EntityTemplate entity = new EntityTemplate(producer);
        entity.setContentType(contentType);
        post.setEntity(entity);
        // The additional headers are set afterwards, so one named Content-Type replaces this one.
        post.setHeader(CONTENT_TYPE, contentType);
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                post.setHeader(header.getKey(), header.getValue());
            }
        }
        return send(post, new ProjectMoveResponseProcessor());
    }

    private ServerResponse send(HttpRequest request, ProjectMoveResponseProcessor processor) throws TeamRepositoryException {
        String uri = request.getRequestLine().getUri();
        // The request goes to the host of its own URI. A malformed URI throws
        // IllegalArgumentException, not TeamRepositoryException.
        HttpHost host = URIUtils.extractHost(URI.create(uri));
        ProviderStatus status;
        try {
            status = consumerService.send(host, request, true, processor);
        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind("The request to {0} failed", uri), e); //$NON-NLS-1$
        }
        // Only PROVIDER_RESPONDED means the response reached the processor; any other status has
        // no result to return.
        if (status != ProviderStatus.PROVIDER_RESPONDED) {
            throw new TeamRepositoryException(NLS.bind("The target server did not answer {0}: {1}", uri, status)); //$NON-NLS-1$
        }
        // The result was filled in by the processor during the send.
        return processor.getResult();
    }
}
