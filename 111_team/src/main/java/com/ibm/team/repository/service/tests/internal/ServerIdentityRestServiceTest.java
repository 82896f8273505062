/*
 * Checks that the server id returned by ILocalServerIdentityService matches the one served over
 * REST. The REST value comes from a GET to the repository URL with "serverId" appended, asking for
 * plain text. The first line of a 200 response is read as the id. Any other status leaves the REST
 * id null, so the assertNotNull after the request fails.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.repository.service.internal.ILocalServerIdentityService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicHttpRequest;

/**
 * Test for ILocalServerIdentityService
 */
public class ServerIdentityRestServiceTest extends AbstractRepositoryServiceTest {

    /**
     * Appended directly to getRepositoryURL() with no separator added.
     */
    private static final String SERVER_IDENTIFIER_ALIAS = "serverId";
    private static final String CONTENT_TYPE_PLAIN_TEXT = "text/plain";

    public ServerIdentityRestServiceTest(String name) {
        super(name);
    }

    public void testServerID() throws Exception {
        // get server ID via service
        ILocalServerIdentityService identityService = getService(ILocalServerIdentityService.class);
        String serverId = identityService.getServerId();
        assertNotNull("Internal serverId", serverId);
        String serverIdFromRest = null;
        // get server ID via rest request
        String serverIdentityUriStr = getRepositoryURL() + SERVER_IDENTIFIER_ALIAS;
        HttpResponse serverIdResponse = null;
        try {
            URI serverIdentityUri = new URI(serverIdentityUriStr);
            // The target host is rebuilt from the URI's host, port and scheme. URI.getPort() gives
            // -1 when the URL has no explicit port.
            HttpHost physicalHost = new HttpHost(serverIdentityUri.getHost(), serverIdentityUri.getPort(), serverIdentityUri.getScheme());
            HttpClient httpClient = getHttpClient(); 
            // The request line carries the full absolute URI string, not just the path.
            HttpRequest serverIdRequest = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), serverIdentityUri.toString());
            serverIdRequest.addHeader("Accept", CONTENT_TYPE_PLAIN_TEXT);
            serverIdResponse = httpClient.execute(physicalHost, serverIdRequest);
            if (serverIdResponse.getStatusLine().getStatusCode() == 200) {
                // Buffering copies the entity content into memory before it is read.
                BufferedHttpEntity buffer = new BufferedHttpEntity(serverIdResponse.getEntity());
                BufferedReader reader = new BufferedReader(new InputStreamReader(buffer.getContent()));
                // Only the first line is compared; readLine strips the line terminator, so a
                // trailing newline does not break the equality check.
                serverIdFromRest = reader.readLine();
            }
        } finally {
            // Runs even when execute throws or the status is not 200, in which case
            // serverIdResponse may still be null.
            HttpResponseUtil.finalize(serverIdResponse);
        }
        assertNotNull("Rest serverId", serverIdFromRest);
        assertEquals("Ids are equal", serverId, serverIdFromRest);
    }
}
