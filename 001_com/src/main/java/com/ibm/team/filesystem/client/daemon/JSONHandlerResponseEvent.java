/*
 * Carries an HTTP request/response pair together with an optional byte payload, and decodes that
 * payload into a JSON object on demand using the supplied charset. Both constructors fix the byte
 * window that later parsing reads.
 */
package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class JSONHandlerResponseEvent extends JSONHandlerEvent {
    
    private final Charset payloadCharset;
    private final byte[] payload;
    private final int payloadSize; // -1 when there is no payload
    private final int payloadOffset; // -1 when there is no payload
    
    public JSONHandlerResponseEvent(HttpRequest req, HttpResponse resp, Charset payloadCharset, byte[] payload) {
        super(req, resp);
        this.payloadCharset = payloadCharset;
        this.payload = payload;
        // Uses the whole array, so a 10-byte payload gives offset 0 and size 10; a null payload
        // sets both to -1.
        this.payloadSize = (payload != null) ? payload.length : -1;
        this.payloadOffset = (payload != null) ? 0 : -1;
    }
    
    /**
     * Offset and size are stored as given, so the caller must keep them inside the array.
     */
    public JSONHandlerResponseEvent(HttpRequest req, HttpResponse resp, Charset payloadCharset, byte[] payload, int payloadOffset, int payloadSize) {
        super(req, resp);
        this.payloadCharset = payloadCharset;
        this.payload = payload;
        this.payloadSize = payloadSize;
        this.payloadOffset = payloadOffset;
    }
    
    public JSONObject getFormattedPayload() {
        // An empty array, a size of 0, or the -1 no-payload marker all skip parsing and yield
        // null.
        if (payload != null && payloadSize >= 1) {
            JSONObject json = null;
            try {
                json = JSONObject.parse(new InputStreamReader(new ByteArrayInputStream(payload, payloadOffset, payloadSize), payloadCharset));
            } catch (IOException e) {
                // A read or parse failure is logged, and null is returned instead of a partial
                // object.
                LoggingHelper.log("com.ibm.team.filesystem.client.daemon", new TeamRepositoryException("Exception decoding: " + e.getMessage() + '\n' + "Full text: "));
            }
            return json;
        }
        return null;
    }

}
