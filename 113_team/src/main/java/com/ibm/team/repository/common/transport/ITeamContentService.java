package com.ibm.team.repository.common.transport;

import java.io.IOException;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A team service that reads and stores contents by URI.
 */
public interface ITeamContentService {

    /**
     * @return the content of the given URI (its content id); the caller reads and closes its stream
     */
    TeamContent get(String uri) throws IOException, TeamRepositoryException;

    /**
     * Stores the content (its content id is given by the content).
     */
    void put(TeamContent content) throws IOException, TeamRepositoryException;
}
