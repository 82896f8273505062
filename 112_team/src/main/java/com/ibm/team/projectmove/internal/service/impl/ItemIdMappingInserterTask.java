/*
 * Stores the source and target items, both repository URLs, the move status and the mapping
 * service, and on execute passes them, in that order, to the service's addItemIdMapping in one
 * call; nothing is checked or changed first.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.service.IProjectMoveMappingService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Records on the task thread which item of the target repository a moved item became.
 */
public class ItemIdMappingInserterTask extends AbstractProjectMoveTask {

    /**
     * Source item first, target second: execute passes them in this order, so swapping them would
     * record the mapping backwards.
     */
    private final IItemHandle sourceItem;
    private final IItemHandle targetItem;
    private final String sourceRepositoryURL;
    private final String targetRepositoryURL;
    /**
     * Handed on so the service can tie the mapping to one move; the task itself never reads it.
     */
    private final IProjectMoveStatusHandle projectMoveStatus;
    private final IProjectMoveMappingService mappingService;

    public ItemIdMappingInserterTask(IItemHandle sourceItem, IItemHandle targetItem, String sourceRepositoryURL, String targetRepositoryURL,
            IProjectMoveStatusHandle projectMoveStatus, IProjectMoveMappingService mappingService) {
        this.sourceItem = sourceItem;
        this.targetItem = targetItem;
        this.sourceRepositoryURL = sourceRepositoryURL;
        this.targetRepositoryURL = targetRepositoryURL;
        this.projectMoveStatus = projectMoveStatus;
        this.mappingService = mappingService;
    }

    @Override
    protected void execute() throws TeamRepositoryException {
        mappingService.addItemIdMapping(sourceItem, targetItem, sourceRepositoryURL, targetRepositoryURL, projectMoveStatus);
    }
}
