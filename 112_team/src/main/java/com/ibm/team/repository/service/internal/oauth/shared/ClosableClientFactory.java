package com.ibm.team.repository.service.internal.oauth.shared;

import com.ibm.team.http.client.IHttpClientFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes one HTTP client of its own (with its own connections, not the shared pool) for a single
 * exchange, such as the legacy OAuth requests that carry the user's cookies;
 * {@link #shutdown()} closes its connections.
 */
public class ClosableClientFactory implements IHttpClientFactory {

    private DefaultHttpClient client;

    public synchronized HttpClient getHttpClient() {
        // The client is made on first use and reused: every call until shutdown answers the same
        // client.
        if (client == null) {
            client = new DefaultHttpClient();
        }
        return client;
    }

    /**
     * Closes the connections of the client made (if any).
     */
    public synchronized void shutdown() {
        if (client != null) {
            client.getConnectionManager().shutdown();
            // Cleared so that a later getHttpClient makes a new client instead of answering one
            // whose connections are closed.
            client = null;
        }
    }
}
