/*
 * Migration step over execution result groups (suite results). Candidates are the non-purged
 * groups from collectInitializationQueries, and a group with a non-zero script step count counts
 * as already migrated. Otherwise, updateFields reruns the shared rollup of state points and end
 * time. saveArtifact then stores the group unless it is a snapshot clone.
 */
package com.ibm.rqm.execution.service.migration.async;

import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.process.migration.framework.AbstractArtifactMigrator;
import com.ibm.rqm.process.migration.framework.MigrationInitializationQuery;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.List;

public class ScriptStepCountMigratorForSuiteResults extends AbstractArtifactMigrator {
    public void migrateArtifact(IExecutionResultGroup result) throws TeamRepositoryException {
        // Nothing is saved here; saveArtifact persists the group after this rollup.
        ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(getService(IRepositoryItemService.class),
                getService(IExecutionResultStateService.class),
                result, true, false);
    }

    @Override
    protected boolean isItemMigrated(IItem itemToMigrate) {
        if (((IExecutionResultGroup) itemToMigrate).getScriptStepCount() != 0) {
            // a step count other than the default 0 means the item is already migrated
            return true;
        }
        return false;
    }

    @Override
    public void updateFields(IItem artifact) throws TeamRepositoryException {
        // The cast expects a result group, which matches the handles built by
        // createArtifactHandle.
        migrateArtifact((IExecutionResultGroup) artifact);
    }

    @Override
    public IItem saveArtifact(IItem artifact) throws TeamRepositoryException {
        IExecutionResultGroup result = (IExecutionResultGroup) artifact;
        // Snapshot clones are returned unsaved, so only the live group is written.
        if (result.isClonedForSnapshot()) {
            return artifact;
        }

        return getService(IExecutionResultGroupService.class).save(result);
    }

    @Override
    public void collectInitializationQueries(List<MigrationInitializationQuery> initializationQueries) {
        // Selects every execution result group that is not purged, paired with its creation date
        // attribute.
        initializationQueries.add(new MigrationInitializationQuery(
                BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT,
                BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT
                        .purged()
                        ._isFalse(),
                BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT
                        .creationDate()));
    }

    @Override
    public IItemHandle createArtifactHandle(UUID artifactId) {
        return IExecutionResultGroup.ITEM_TYPE.createItemHandle(artifactId, null);
    }
}
