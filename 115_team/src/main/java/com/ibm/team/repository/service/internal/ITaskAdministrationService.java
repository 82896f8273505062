package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.service.internal.dto.TaskAdministrationDTO;

/**
 * The REST service that shows the asynchronous tasks of the server (scheduled and post-transaction
 * tasks) and their states.
 */
public interface ITaskAdministrationService extends ITeamModelledRestService {

    /**
     * @return the tasks known now, with their states and last errors
     */
    TaskAdministrationDTO getTaskAdministrationDTO() throws TeamRepositoryException;
}
