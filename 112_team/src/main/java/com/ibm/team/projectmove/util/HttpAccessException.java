package com.ibm.team.projectmove.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

/**
 * The target server answered a project move request with an error; the response and, where the
 * body was JSON, the error it describes are kept.
 */
public class HttpAccessException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are transient, so they are not serialized and are null in a deserialized copy.
     */
    private final transient ServerResponse response;
    private final transient JSONObject errorObject;

    public HttpAccessException(ServerResponse response, String message, JSONObject errorObject) {
        super(message);
        this.response = response;
        this.errorObject = errorObject;
    }

    public ServerResponse getResponse() {
        return response;
    }

    /**
     * @return the error the body described, or null when it was not JSON
     */
    public JSONObject getErrorObject() {
        return errorObject;
    }

    public int getStatusCode() {
        // 0 stands for no response, as after deserialization.
        return response == null ? 0 : response.getStatusCode();
    }
}
