package com.ibm.team.repository.common.transport;

import java.io.IOException;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A content service that hands the content to a receiver while the content is open, so the
 * receiver can write its bytes straight to where they go.
 */
public interface IDirectWritingContentService {

    /**
     * Receives a content; its stream is open only during the call.
     */
    interface ITeamContentReceiver {
        /**
         * Read or copy the stream before returning; a TeamContent kept for later has a stream that
         * is no longer open.
         */
        void receiveContent(TeamContent content) throws IOException, InternalRepositoryException;
    }

    /**
     * Opens the content of the given URI (its content id) and hands it to the receiver.
     */
    void getWithReceiver(String uri, ITeamContentReceiver receiver) throws IOException, TeamRepositoryException;
}
