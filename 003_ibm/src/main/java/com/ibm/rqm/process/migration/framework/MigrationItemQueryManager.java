/*
 * Builds and runs repository queries over migration item records, filtered by migrator, migration
 * flag, status, configuration and artifact. Each enum constant carries a fixed filter, and
 * updateQueryPredicate AND-s it with the caller's optional filters before one of three queries
 * runs: a query that loads whole items, a row count, or a query for item IDs. Two static helpers
 * build their own predicates directly. They find completed records in other configurations that
 * share an artifact state, and list the distinct migrators that have records for an artifact. The
 * code always adds a query parameter right after creating its placeholder, so values are added in
 * placeholder order.
 */
package com.ibm.rqm.process.migration.framework;

import com.ibm.rqm.common.IMigrationItem;
import com.ibm.rqm.common.service.util.QueryDataHelper;
import com.ibm.rqm.common.service.util.QueryHelper;
import com.ibm.rqm.common.service.util.QueryItemHelper;
import com.ibm.rqm.deployment.model.query.BaseMigrationItemQueryModel;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MigrationItemQueryManager {
	
	/**
	 * Named record selections: ALL sets no flag or status filter, MIGRATED and REMAINING filter
	 * only on the migrated flag, and ERROR requires unmigrated records whose status is ERROR.
	 */
	public enum MigrationItems {
		ALL, MIGRATED(Boolean.TRUE), REMAINING(Boolean.FALSE), ERROR(Boolean.FALSE, IMigrationItem.Status.ERROR);

		/**
		 * Null means the migrated flag is not filtered; otherwise records must match this value.
		 */
		public Boolean isMigrated = null;
		/**
		 * Null means status is not filtered; otherwise a record matches if its status equals any
		 * entry.
		 */
		public IMigrationItem.Status[] statuses = null;

		private MigrationItems() {
		}

		private MigrationItems(Boolean isMigrated) {
			this.isMigrated = isMigrated;
		}

		private MigrationItems(Boolean isMigrated, IMigrationItem.Status... states) {
			this.isMigrated = isMigrated;
			this.statuses = states;
		}
		
		/**
		 * Runs the same query as getMigrationMap, with no configuration or artifact filter; the
		 * two differ only in the declared return type.
		 */
		public Collection<IMigrationItem> getArtifactIds(String migratorId, IQueryService queryService, IRepositoryItemService itemService, final int fetchSize) throws TeamRepositoryException {
			return queryMigrationArtifacts(queryService, itemService, migratorId, null, null, fetchSize);
		}

		public List<IMigrationItem> getMigrationMap(String migratorId, IQueryService queryService, IRepositoryItemService itemService, final int fetchSize) throws TeamRepositoryException {
			return queryMigrationArtifacts(queryService, itemService, migratorId, null, null, fetchSize);
		}

		/**
		 * Counts matching records across all configurations by passing a null configuration
		 * handle.
		 */
		public int count(IQueryService queryService, final String migratorId) throws TeamRepositoryException {
			return count(queryService, migratorId, null);
		}

		/**
		 * Loads full migration items, oldest configuration first, AND-ing this constant's filters
		 * with the non-null arguments. For example, REMAINING with fetchSize 50 returns at most
		 * the 50 unmigrated records of that migrator whose configurations were created earliest.
		 */
		public List<IMigrationItem> queryMigrationArtifacts(IQueryService queryService, IRepositoryItemService itemService, String migratorId,
				IConfigurationHandle configurationHandle, UUID artifactItemId, final int fetchSize) throws TeamRepositoryException {
			QueryItemHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel> itemQueryHelper = new QueryItemHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel>(
					queryService, BaseMigrationItemQueryModel.MigrationItemQueryModel.ROOT);

			final List<IMigrationItem> migrationItems = new ArrayList<IMigrationItem>();
			// A fetchSize of -1 means no limit; any other value restricts the query to a single
			// page of that size.
			if (fetchSize != -1) {
				itemQueryHelper.setProcessSinglePage(true);
				itemQueryHelper.setPageSize(fetchSize);
				itemQueryHelper.query().setResultLimit(fetchSize);
			}
			// Sorting by the configuration's creation time makes a limited fetch return records
			// from the oldest configurations.
			itemQueryHelper.query().orderByAsc(itemQueryHelper.model().configuration().creationTime());
			updateQueryPredicate(itemQueryHelper, migratorId, configurationHandle, artifactItemId);

			QueryItemHelper.ItemQueryResult result = itemQueryHelper.executeItemQuery();
			// The collector appends each loaded item, so the list keeps the order in which
			// processItems delivers them.
			result.processItems(itemService, new QueryItemHelper.ItemQueryCollector<IMigrationItem>() {
				@Override
				public void handleItem(IMigrationItem item) throws TeamRepositoryException {
					migrationItems.add(item);
				}
			});
			return migrationItems;
		}

		/**
		 * Runs a count aggregate instead of loading items; the artifact filter is never applied
		 * here.
		 */
		public int count(IQueryService queryService, String migratorId, IConfigurationHandle configurationHandle) throws TeamRepositoryException {
			QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel> dataQueryHelper = new QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel>(
					queryService, BaseMigrationItemQueryModel.MigrationItemQueryModel.ROOT);
			// One-element array so the anonymous collector can write the result; it stays 0 if no
			// row is returned.
			final int[] count = new int[1];
			ISelectionElement[] selectors = { dataQueryHelper.query().count() };
			updateQueryPredicate(dataQueryHelper, migratorId, configurationHandle, null);

			dataQueryHelper.executeDataQuery(selectors, new QueryDataHelper.DataQueryCollector() {
				@Override
				public void handleRow(IDataRow row) {
					count[0] = row.getInt(0);
				}
			});
			return count[0];
		}

		/**
		 * Returns only the record item IDs, so no items are fetched from the item service.
		 */
		public UUID[] find(String migratorId, IQueryService queryService, IConfigurationHandle configurationHandle, UUID artifactItemId) throws TeamRepositoryException {
			QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel> dataQueryHelper = new QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel>(
					queryService, BaseMigrationItemQueryModel.MigrationItemQueryModel.ROOT);
			final List<UUID> results = new ArrayList<UUID>();
			ISelectionElement[] selectors = { dataQueryHelper.model().itemId() };
			updateQueryPredicate(dataQueryHelper, migratorId, configurationHandle, artifactItemId);

			dataQueryHelper.executeDataQuery(selectors, new QueryDataHelper.DataQueryCollector() {
				@Override
				public void handleRow(IDataRow row) {
					results.add(row.getUUID(0));
				}
			});

			return results.toArray(new UUID[results.size()]);
		}

		/**
		 * Each non-null argument and each set enum field adds one AND clause, so a null
		 * migratorId, handle or artifact ID widens the match. ALL with every argument null adds no
		 * clause.
		 */
		private void updateQueryPredicate(QueryHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel> dataQueryHelper, String migratorId,
				IConfigurationHandle configurationHandle, UUID artifactItemId) throws TeamRepositoryException {
			if (migratorId != null) {
				dataQueryHelper._and(dataQueryHelper.model().migratorId()._eq(dataQueryHelper.query().newStringArg()));
				dataQueryHelper.addParameter(migratorId);
			}
			if (this.isMigrated != null) {
				if (this.isMigrated.booleanValue())
					dataQueryHelper._and(dataQueryHelper.model().migrated()._isTrue());
				else {
					dataQueryHelper._and(dataQueryHelper.model().migrated()._isFalse());
				}
			}
			if (this.statuses != null) {
				// statuses are stored by ordinal; any of them matches
				IPredicate statusPredicate = null;
				for (IMigrationItem.Status status : this.statuses) {
					IPredicate predicate = dataQueryHelper.model().status()._eq(dataQueryHelper.query().newIntegerArg());
					dataQueryHelper.addParameter(status.ordinal());
					// Predicates are OR-ed left to right; with ERROR's single status the result is
					// just that one equality.
					statusPredicate = statusPredicate == null ? predicate : statusPredicate._or(predicate);
				}
				dataQueryHelper._and(statusPredicate);
			}
			if (configurationHandle != null) {
				dataQueryHelper._and(dataQueryHelper.model().configuration()._eq(dataQueryHelper.query().newItemHandleArg()));
				dataQueryHelper.addParameter(configurationHandle);
			}
			if (artifactItemId != null) {
				dataQueryHelper._and(dataQueryHelper.model().artifactItemId()._eq(dataQueryHelper.query().newUUIDArg()));
				dataQueryHelper.addParameter(artifactItemId);
			}
		}
	}

	/**
	 * Finds migrated records of the same migrator whose status is COMPLETE, COMPLETE_COPY or
	 * COMPLETE_PREVIOUS, whose configuration is not the given one, and whose artifactStateID
	 * equals the given ID. Only one page is processed, and no page size is set here.
	 */
	public static List<IMigrationItem> queryCopyFromCandidates(IQueryService queryService, IRepositoryItemService itemService, String migratorId,
			IConfigurationHandle configurationHandle, UUID artifactStateID) throws TeamRepositoryException {
		@SuppressWarnings("unchecked")
		QueryItemHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel> dataQueryHelper = new QueryItemHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel>(
				queryService, BaseMigrationItemQueryModel.MigrationItemQueryModel.ROOT);
		dataQueryHelper.setProcessSinglePage(true);

		dataQueryHelper._and(dataQueryHelper.model().migratorId()._eq(dataQueryHelper.query().newStringArg()));
		dataQueryHelper.addParameter(migratorId);

		dataQueryHelper._and(dataQueryHelper.model().migrated()._isTrue());

		IPredicate statusPredicate = null;
		// The same ordinal matching as in updateQueryPredicate, but over a fixed set of completed
		// statuses.
		for (IMigrationItem.Status status : new IMigrationItem.Status[] { IMigrationItem.Status.COMPLETE, IMigrationItem.Status.COMPLETE_COPY,
				IMigrationItem.Status.COMPLETE_PREVIOUS }) {
			IPredicate predicate = dataQueryHelper.model().status()._eq(dataQueryHelper.query().newIntegerArg());
			dataQueryHelper.addParameter(status.ordinal());
			statusPredicate = statusPredicate == null ? predicate : statusPredicate._or(predicate);
		}
		dataQueryHelper._and(statusPredicate);

		// The negated equality excludes records in the caller's own configuration, so only other
		// configurations can supply candidates.
		dataQueryHelper._and(dataQueryHelper.model().configuration()._eq(dataQueryHelper.query().newItemHandleArg())._not());
		dataQueryHelper.addParameter(configurationHandle);

		dataQueryHelper._and(dataQueryHelper.model().artifactStateID()._eq(dataQueryHelper.query().newUUIDArg()));
		dataQueryHelper.addParameter(artifactStateID);

		QueryItemHelper.ItemQueryResult result = dataQueryHelper.executeItemQuery();
		// getItems returns an untyped list, and the cast assumes that every result is an
		// IMigrationItem.
		@SuppressWarnings("unchecked")
		List<IMigrationItem> items = (List<IMigrationItem>) result.getItems(itemService);
		
		return items;
	}
	
	/**
	 * Returns the migrator ID of every record for this artifact item, across all configurations
	 * and statuses.
	 */
	public static List<String> getAllMigratorIdsForItem(IQueryService queryService, UUID artifactItemId) throws TeamRepositoryException {
		QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel> dataQueryHelper = new QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel>(
				queryService, BaseMigrationItemQueryModel.MigrationItemQueryModel.ROOT);
		dataQueryHelper._and(dataQueryHelper.model().artifactItemId()._eq(dataQueryHelper.query().newUUIDArg()));
		dataQueryHelper.addParameter(artifactItemId);
		// Distinct selection lists each migrator once even when it has records in several
		// configurations.
		dataQueryHelper.query().distinct();
		
		final List<String> migratorIds = new ArrayList<String>();
		
		// Only the migratorId column is selected, so each row's first value is that string.
		dataQueryHelper.executeDataQuery(dataQueryHelper.model().migratorId(), new QueryDataHelper.DataQueryCollector() {
			@Override
			public void handleRow(IDataRow row) throws TeamRepositoryException {
				migratorIds.add(row.getString(0));
			}
		});
		
		return migratorIds;
	}
}
