/*
 * Hooks the migration's postAddTables step. It queries every DBTrsModeContributionTree item and
 * deletes each one through the repository item service, then defers to the superclass.
 */
package com.ibm.team.gc.sdk.service.internal;

import com.ibm.team.gc.sdk.internal.model.gcsdk.query.BaseDBTrsModeContributionTreeQueryModel;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;

/**
 * Data migration handler that deletes the BaseDBTrsModeContributionTree cache entries after the tables
 * are added, so that the cache gets recalculated.
 */
public class GcSdkMigrationHandler extends AbstractMigrationHandler {
    private static final Log LOG = LogFactory.getLog(GcSdkMigrationHandler.class);

    protected void initializeMapping() {
        // This migration handler does not provide any mapping support.
    }

    /**
     * Deletion runs first, so an exception from it propagates and super.postAddTables is never
     * reached; on success the superclass's status is returned.
     */
    @Override
    public IStatus postAddTables() throws TeamRepositoryException {
        deleteTrsModeContributionCacheEntries();
        return super.postAddTables();
    }
    
    /**
     * Delete all of the BaseDBTrsModeContributionTree cache entries.
     */
    private void deleteTrsModeContributionCacheEntries() throws TeamRepositoryException {
        // The query has no filter, so every item of the model's root type matches.
        IItemQuery query = IItemQuery.FACTORY.newInstance(BaseDBTrsModeContributionTreeQueryModel.DBTrsModeContributionTreeQueryModel.ROOT);
        IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);
        IServerQueryService queryService = getService(IServerQueryService.class);
        // Try-with-resources closes the result even if a delete throws; items deleted before such
        // a failure stay deleted.
        try (IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS)) {
            while (queryResult.hasNext()) {
                IItemHandle handle = queryResult.nextHandle();
                repoItemService.deleteItem(handle);
                LOG.debug("Deleted item " + handle);
            }
        }
    }
}
