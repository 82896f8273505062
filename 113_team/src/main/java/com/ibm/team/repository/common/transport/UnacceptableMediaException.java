package com.ibm.team.repository.common.transport;

import java.io.IOException;

/**
 * No media type the client accepts can be served (answered with 406 Not Acceptable).
 */
public class UnacceptableMediaException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Being an IOException, this passes through stream-writing methods that declare only
     * IOException.
     */
    public UnacceptableMediaException(String message) {
        super(message);
    }
}
