/*
 * Migration step over execution results. For each non-purged result, updateFields fetches the
 * result's step results and recomputes points and counts per step using the result's weight.
 * saveArtifact then stores the result unless it is a snapshot clone. A result whose script step
 * count is already non-zero counts as migrated.
 */
package com.ibm.rqm.execution.service.migration.async;

import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.process.migration.framework.AbstractArtifactMigrator;
import com.ibm.rqm.process.migration.framework.MigrationInitializationQuery;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

public class ScriptStepCountMigratorForTestResults extends AbstractArtifactMigrator {

    public void migrateArtifact(IExecutionResult result) throws TeamRepositoryException {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);

        List<IExecutionElementResultHandle> steps = result.getStepResults();
        // With a null or empty step list there is nothing to count from, so migrateArtifact leaves
        // the result unmodified.
        if (steps != null && steps.size() > 0) {
            List<IExecutionElementResult> stepResults = new ArrayList<IExecutionElementResult>();
            // Handles are fetched in list order, so stepResults lines up index by index with
            // getStepResults; for three handles, the list holds the three fetched step results in
            // the same order.
            for (int i = 0; i < steps.size(); i++) {
                IExecutionElementResult executionElementResult = (IExecutionElementResult) itemService.fetchItem(
                        steps.get(i), null);
                stepResults.add(executionElementResult);
            }
            // Recomputes points and counts on result from the fetched steps and the result's
            // weight; saving is left to saveArtifact.
            ExecutionRestServiceUtil.fillPointsAndCountsByStepForExecutionResult(stepResults, result,
                    result.getWeight(), false, true, itemService);
        }

    }

    @Override
    protected boolean isItemMigrated(IItem itemToMigrate) {
        if (((IExecutionResult) itemToMigrate).getScriptStepCount() != 0) {
            // a step count other than the default 0 means the item is already migrated
            return true;
        }
        return false;
    }

    @Override
    public void updateFields(IItem artifact) throws TeamRepositoryException {
        migrateArtifact((IExecutionResult) artifact);
    }

    @Override
    public IItem saveArtifact(IItem artifact) throws TeamRepositoryException {
        IExecutionResult result = (IExecutionResult) artifact;
        // Snapshot clones are returned without saving, so only the live result is written.
        if (result.isClonedForSnapshot()) {
            return artifact;
        }

        return getService(IExecutionResultService.class).save(result, false);
    }

    @Override
    public void collectInitializationQueries(List<MigrationInitializationQuery> initializationQueries) {
        // Candidates are all execution results that are not purged, paired with their creation
        // date attribute.
        initializationQueries.add(new MigrationInitializationQuery(
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT,
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT
                        .purged()
                        ._isFalse(),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT
                        .creationDate()));
    }

    @Override
    public IItemHandle createArtifactHandle(UUID artifactId) {
        // Ids become execution result handles, matching the casts in updateFields and
        // saveArtifact.
        return IExecutionResult.ITEM_TYPE.createItemHandle(artifactId, null);
    }
}
