package com.ibm.team.projectmove.util;

import java.util.Collections;
import java.util.Map;

/**
 * The answer of the target server to a project move request: status code, headers (one value per
 * name) and body.
 */
public class ServerResponse {

    private final int statusCode;
    private final Map<String, String> headers;
    private final String content;

    public ServerResponse(int statusCode, Map<String, String> headers, String content) {
        this.statusCode = statusCode;
        // A null map becomes empty, so getHeader and getHeaders never meet null.
        this.headers = headers == null ? Collections.<String, String> emptyMap() : headers;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        // This is a read-only view, and the map passed in stays shared with the caller.
        return Collections.unmodifiableMap(headers);
    }

    /**
     * @return the value of the header, or null
     */
    public String getHeader(String name) {
        // The lookup is by exact key, so the case must match how the map was filled.
        return headers.get(name);
    }

    public String getContent() {
        return content;
    }
}
