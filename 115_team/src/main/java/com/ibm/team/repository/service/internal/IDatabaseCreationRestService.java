package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

/**
 * The administrators' REST service that creates the repository database.
 */
public interface IDatabaseCreationRestService extends ITeamModelledRestService {

    /**
     * Starts creating the repository database (or finishing a partially created one).
     *
     * @return true when the creation was started, false when the database is already created
     */
    boolean postInitalizeDatabase() throws TeamRepositoryException;
}
