/*
 * Keeps a source URL, a target URL, the move status and the mapping service, and on execute passes
 * the first three to the service's addURLMapping in one call.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.service.IProjectMoveMappingService;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Records a URL mapping of the project move on the task thread.
 */
public class URLMappingInserterTask extends AbstractProjectMoveTask {

    /**
     * Source then target: execute hands them on in this order, so swapping them would record the
     * mapping the wrong way round.
     */
    private final String sourceURL;
    private final String targetURL;
    private final IProjectMoveStatusHandle projectMoveStatus;
    private final IProjectMoveMappingService mappingService;

    public URLMappingInserterTask(String sourceURL, String targetURL, IProjectMoveStatusHandle projectMoveStatus,
            IProjectMoveMappingService mappingService) {
        this.sourceURL = sourceURL;
        this.targetURL = targetURL;
        this.projectMoveStatus = projectMoveStatus;
        this.mappingService = mappingService;
    }

    @Override
    protected void execute() throws TeamRepositoryException {
        mappingService.addURLMapping(sourceURL, targetURL, projectMoveStatus);
    }
}
