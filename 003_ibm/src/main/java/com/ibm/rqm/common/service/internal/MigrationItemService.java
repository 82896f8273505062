/*
 * Persists migration items through the repository item service. The item is saved either directly
 * or only after a data query finds no stored item with the same configuration (when one is set),
 * migrator id and artifact item id. The conditional path runs that single-row query first and
 * reports whether it wrote anything.
 */
package com.ibm.rqm.common.service.internal;

import com.ibm.rqm.common.IMigrationItem;
import com.ibm.rqm.common.service.IMigrationItemService;
import com.ibm.rqm.common.service.util.QueryDataHelper;
import com.ibm.rqm.deployment.model.query.BaseMigrationItemQueryModel;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.concurrent.atomic.AtomicBoolean;

public class MigrationItemService extends AbstractService implements IMigrationItemService {

	@Override
	public void saveMigrationItem(IMigrationItem migrationItem) throws TeamRepositoryException {
		
		IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
		
		repositoryItemService.saveItem(migrationItem);
	}

	/**
	 * Returns true only when the item was saved; false means a matching item was found and nothing
	 * was written.
	 */
	@Override
	public boolean saveMigrationItemIfNotExists(IMigrationItem migrationItem) throws TeamRepositoryException {
		
		
		IQueryService queryService = getService(IQueryService.class);
		
		if (this.queryExists(queryService, migrationItem))
		{
			return false;
		}
		else
		{
			IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
			
			repositoryItemService.saveItem(migrationItem);
			return true;
		}
	}

	
	private boolean queryExists(IQueryService queryService, IMigrationItem migrationItem) throws TeamRepositoryException {
		
		QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel> queryHelper = new QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel>(queryService, BaseMigrationItemQueryModel.MigrationItemQueryModel.ROOT);
		
		// With a null configuration this condition is left out, so an item under any configuration
		// with the same migrator and artifact ids counts as a match.
		if (migrationItem.getConfiguration() != null)
		{		
			// Each condition adds a typed argument placeholder and then its value through
			// addParameter, keeping the values in the same order as the placeholders.
			queryHelper._and(queryHelper.model().configuration()._eq(queryHelper.query().newItemHandleArg()));
			queryHelper.addParameter(migrationItem.getConfiguration());
		}
		
		queryHelper._and(queryHelper.model().migratorId()._eq(queryHelper.query().newStringArg()));
		queryHelper.addParameter(migrationItem.getMigratorId());

		queryHelper._and(queryHelper.model().artifactItemId()._eq(queryHelper.query().newUUIDArg()));
		queryHelper.addParameter(migrationItem.getArtifactItemId());
		
		// One row is enough to prove existence.
		queryHelper.query().setResultLimit(1);
				
		// The anonymous collector cannot assign a captured local, so this holder carries the
		// result out of handleRow.
		final AtomicBoolean exists = new AtomicBoolean(false);
		queryHelper.executeDataQuery(queryHelper.model().artifactItemId(), new QueryDataHelper.DataQueryCollector(){

			@Override
			public void handleRow(IDataRow row)
			{
				exists.set(true);
				// Stops after the first row.
				this.stopProcessingRows();
			}
			
		});
		return exists.get();		
	}
}
