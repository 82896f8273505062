/*
 * Recomputes per-step points for stored test execution results. The initialization query covers
 * execution results that are not purged, with creation date passed as the third query argument.
 * isItemMigrated skips any result whose script step count is already nonzero. updateFields loads
 * the result's step results and hands them to ExecutionRestServiceUtil. saveArtifact stores the
 * result unless it is a snapshot clone.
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

    /**
     * Loads the step results one at a time through the repository item service, keeping the handle
     * order. It then passes the loaded items, the result and the result's weight to
     * ExecutionRestServiceUtil to fill points by step. A null or empty step list leaves the result
     * untouched.
     */
    public void migrateArtifact(IExecutionResult executionResult) throws TeamRepositoryException {
        IRepositoryItemService ris = (IRepositoryItemService) getService(IRepositoryItemService.class);
        List<IExecutionElementResultHandle> stepResultHandles = executionResult.getStepResults();
       
        if(stepResultHandles != null && stepResultHandles.size() >0){
            List<IExecutionElementResult> stepResults = new ArrayList<IExecutionElementResult>(); 
            for(int i=0; i<stepResultHandles.size(); i++){
                // The cast assumes every handle resolves to an IExecutionElementResult; any other
                // item type raises a ClassCastException here.
                IExecutionElementResult ier = (IExecutionElementResult)ris.fetchItem(stepResultHandles.get(i), null);
                stepResults.add(ier);
            }
            ExecutionRestServiceUtil.fillPointsByStepForExecutionResult(stepResults, executionResult, executionResult.getWeight(), ris);
        }
    }

    /**
     * Any nonzero script step count, negative included, counts as already migrated, so only
     * results with a count of exactly zero reach updateFields.
     */
    @Override
    protected boolean isItemMigrated(IItem itemToMigrate) {
        if (((IExecutionResult)itemToMigrate).getScriptStepCount() != 0 ){
            return true;
        }
        return false;
    }

    @Override
    public void updateFields(IItem artifact) throws TeamRepositoryException {
        migrateArtifact((IExecutionResult)artifact);
    }
    
    @Override
    public IItem saveArtifact(IItem artifact) throws TeamRepositoryException {
        IExecutionResult result = (IExecutionResult)artifact;
        // A snapshot clone is returned as passed, with no save call made.
        if (result.isClonedForSnapshot())
            return artifact; // Skip snapshot.

        // Saves through IExecutionResultService with false as the second argument and returns the
        // item that the service hands back.
        return ((IExecutionResultService) getService(IExecutionResultService.class)).save((IExecutionResult)artifact, false);
    }
    
    @Override
    public void collectInitializationQueries(List<MigrationInitializationQuery> initializationQueries) {
        initializationQueries.add(new MigrationInitializationQuery(BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT,
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.purged()._isFalse(),
                BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.creationDate()));
    }

    @Override
    public IItemHandle createArtifactHandle(UUID artifactId) {
        // The handle is created with a null second argument, so it carries only the item ID.
        return IExecutionResult.ITEM_TYPE.createItemHandle(artifactId, null);
    }
}
