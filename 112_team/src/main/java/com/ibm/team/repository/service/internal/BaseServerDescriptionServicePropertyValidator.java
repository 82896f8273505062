package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicHttpRequest;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Validator for the parts of the repository configuration that have to do with the server's identity.
 */
public class BaseServerDescriptionServicePropertyValidator extends AbstractRepositoryConfigurationPropertyValidator {

    private static final String JTS_IDENTIFIER = "http://galbenia.net/application/jts"; //$NON-NLS-1$
    private static final String SERVER_IDENTIFIER_ALIAS = "serverId"; //$NON-NLS-1$
    private static final String CONTENT_TYPE_PLAIN_TEXT = "text/plain"; //$NON-NLS-1$

    /**
     * Always returns a single entry keyed by "server.webapp.url", even when the value is blank or
     * fast mode skips the network checks, so callers get an empty status for those cases rather
     * than no entry.
     */
    public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
        List<IStatus> statuses = new ArrayList<IStatus>();
        String publicUri = (String) properties.get("server.webapp.url"); //$NON-NLS-1$
        // See if there's really a publicUri
        if (publicUri != null && publicUri.trim().length() > 0) {
            // Syntax-check the configured value
            syntaxValidateUri(statuses, publicUri, true, false);
            // Each stage runs only when the one before left no errors, so a malformed URI never
            // reaches the network and an unreachable host never gets the identity probes.
            if (!hasErrors(statuses)) {
                if (!fast) {
                    // Network-check the configured value (if no syntax errors to stop at)
                    networkValidateUri(statuses, publicUri);
                    if (!hasErrors(statuses)) {
                        // Check as far as we can that this is a JTS (if no network errors to stop at)
                        String appIdentifier = getApplicationType(statuses, publicUri);
                        // A null application type adds no error here; the check is simply skipped
                        // and the identity check still runs.
                        if (appIdentifier != null) {
                            ServerDescriptionService.ServerMode serverMode = ServerDescriptionService.determineServerMode((String) properties.get("server.mode")); //$NON-NLS-1$
                            // If not configured to be only an application, it really needs to be a JTS
                            if (serverMode != ServerDescriptionService.ServerMode.APPLICATION && !JTS_IDENTIFIER.equals(appIdentifier)) {
                                String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.PublicUriNotJTSApp"), publicUri); //$NON-NLS-1$
                                statuses.add(createError(msg));
                            }
                        }
                        // Since we're configuring the same address as we'll return, we might as well check that too
                        validateServerIdentity(statuses, publicUri);
                    }
                }
            }
        }
        MultiStatus multiStatus = createMultiStatus(statuses);
        Map<String, IStatus> propStatus = new HashMap<String, IStatus>(1);
        propStatus.put("server.webapp.url", multiStatus); //$NON-NLS-1$
        return propStatus;
    }

    /**
     *	Check that the server id provided by the defined Public Uri matches the actual server id,
     *  which implies that the public uri resolves to this server.
     */
    private void validateServerIdentity(List<IStatus> statuses, String publicUri) {
        String serverId = null;
        String serverIdentityUriStr = publicUri.endsWith("/") ? new StringBuilder(publicUri).append(SERVER_IDENTIFIER_ALIAS).toString() : new StringBuilder(publicUri).append('/').append(SERVER_IDENTIFIER_ALIAS).toString(); //$NON-NLS-1$
        HttpResponse serverIdResponse = null;
        try {
            URI serverIdentityUri = new URI(serverIdentityUriStr);
            // The request is sent to the host, port and scheme taken from the public URI itself,
            // so it checks where that address really resolves. A URI with no explicit port gives
            // -1 here.
            HttpHost physicalHost = new HttpHost(serverIdentityUri.getHost(), serverIdentityUri.getPort(), serverIdentityUri.getScheme());
            JazzHttpClient httpClient = HttpClientBuilder.buildDefaultHttpClient();
            HttpRequest serverIdRequest = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), serverIdentityUri.toString());
            serverIdRequest.addHeader("Accept", CONTENT_TYPE_PLAIN_TEXT); //$NON-NLS-1$
            serverIdResponse = httpClient.execute(physicalHost, serverIdRequest);
            // Only a 200 response is read; any other status leaves serverId null, which is
            // reported as a mismatch below.
            if (serverIdResponse.getStatusLine().getStatusCode() == 200) {
                BufferedHttpEntity buffer = new BufferedHttpEntity(serverIdResponse.getEntity());
                BufferedReader reader = new BufferedReader(new InputStreamReader(buffer.getContent()));
                // Only the first line of the body is compared, so trailing lines or a trailing
                // newline do not matter, while leading or trailing spaces on that line do.
                serverId = reader.readLine();
            }
        } catch (Exception e) {
            // Whatever, we don't have a server id to compare - emit the error
        }finally{
        	// Runs on every path, including failures, so the response is always passed back for
        	// release even when execute threw and it is still null.
        	HttpResponseUtil.finalize(serverIdResponse)	;
        }
        // A null id from any failure, whether a bad URI, a connection error, a non-200 status or
        // an empty body, yields the same error as a different server answering.
        if (serverId == null || !ServerIdentityRestService.getServerId().equals(serverId)) {
            String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.PublicUriIdentityCrisis"), publicUri); //$NON-NLS-1$
            statuses.add(createError(msg));
        }
    }

}
