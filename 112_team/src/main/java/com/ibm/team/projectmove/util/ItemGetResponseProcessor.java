package com.ibm.team.projectmove.util;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.apache.http.HttpResponse;

/**
 * Reads the answer to a request for an item on the target server, where "not found" (404) is an
 * answer rather than an error.
 */
public class ItemGetResponseProcessor extends ProjectMoveResponseProcessor {

    private static final int NOT_FOUND = 404;

    @Override
    public void handleErrorStatus(HttpResponse response, int status, String content) throws TeamRepositoryException {
        // A 404 returns without throwing, so a missing item is a normal answer. Every other error
        // status goes to the base class.
        if (status == NOT_FOUND) {
            return;
        }
        super.handleErrorStatus(response, status, content);
    }
}
