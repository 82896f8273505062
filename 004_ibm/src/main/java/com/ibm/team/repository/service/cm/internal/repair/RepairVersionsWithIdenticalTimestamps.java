/*
 * Finds versions of an item that share a created timestamp within one configuration, and either
 * logs them or repairs them. The public entry reads all affected rows from the version table in
 * one read transaction and groups them by configuration and item. It then handles each group, and
 * only groups of exactly two rows are repaired. A pair is repaired either by deleting the row
 * flagged isCurrent 2 or by moving the non-current row's timestamp back one millisecond. Each
 * repair runs in its own write transaction, and the repairFailed field gathers failures across
 * groups so they can be checked once at the end.
 */
package com.ibm.team.repository.service.cm.internal.repair;

import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;
import com.ibm.team.repository.service.internal.dataaccess.VersionTable;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

/**
 * Apart from repairFailed, the fields only hold the logger and the caller-supplied services used
 * for the version table, item queries and transactions.
 */
public class RepairVersionsWithIdenticalTimestamps {

    private JazzLog log = JazzLog.getLog(RepairVersionsWithIdenticalTimestamps.class);

	private IComponentMetadataProviderManagerService cmpms;
	private IInternalTransactionService internalTxnService;
	private IServerQueryService queryService;
	/**
	 * Set to true by any group that cannot be repaired; the entry method reads it after all groups
	 * are processed to decide whether to throw.
	 */
	private boolean repairFailed = false;

	public RepairVersionsWithIdenticalTimestamps(IComponentMetadataProviderManagerService cmpms,
			IServerQueryService queryService, IInternalTransactionService internalTxnService) {
		this.cmpms = cmpms;
		this.internalTxnService = internalTxnService;
		this.queryService = queryService;
	}

	private IServerQueryService getServerQueryService() {
		return queryService;
	}

	/*
	 * Repairs versions of an artifact in the same configuration that share
	 * the same created timestamp.
	 *
	 * <==== when analyzeOnly is set to true, the affected rows are only
	 * logged so that the data can be looked at manually ==>
	 *
	 * Return value of this is the number of rows repaired.
	 * <==== If analyzeOnly is set, it returns the number of affected
	 * configuration/item pairs. Failure is reported by throwing
	 * TeamRepositoryException ====>
	 */
	public int repairVersionsWithIdenticalTimestamps(boolean analyzeOnly) throws TeamRepositoryException {
		// Timing covers both reading and repair, and the elapsed time is logged in finally even
		// when the work throws.
		long startTime = System.currentTimeMillis();
		Integer count = 0;
		info("Started repairing item(s) for configuration Aware types");
		try {
			// for fixing multiple versions of an item with same timestamp
			count = count + repairVersionsInternal(analyzeOnly);
			return count;
		} finally {
			// Cleared on every exit path, normal or exceptional, so this system property is
			// removed after the run whatever the outcome.
			System.clearProperty("com.ibm.team.repository.migration.internal.service.AbstractMigrationService.importInProgress");
			long endTime = System.currentTimeMillis();
			// In analyze mode groups are only logged and this call never sets repairFailed, so no
			// exception is raised for groups that could not be repaired.
			if(analyzeOnly) {
				info("%d configurations has items with identical timestamps. Time taken for analysis: %d ms",
						count, (endTime - startTime));
			} else {
				// Any failed group turns the whole call into a TeamRepositoryException after the
				// repaired-row count is logged, so the caller gets no return value in that case.
				if (repairFailed) {
					info("Finished repairing %d item(s) for configuration aware types. Duration: %d ms.", count,
							endTime - startTime);
					error("RepairVersionWithIdenticalTimestamps: Failed to repair all items. Please contact IBM support.");
					throw new TeamRepositoryException("RepairVersionWithIdenticalTimestamps: Failed to repair all items. Please contact IBM support");
				} else {
					info("Finished repairing %d item(s) for configuration aware types. Duration: %d ms", count,
							endTime - startTime);
				}
			}
		}
	}

	/**
	 * Works in two phases: one read transaction collects every affected row into memory, then each
	 * group is logged and, unless analyzing, repaired after that transaction ends. Returns the
	 * summed rows changed, or in analyze mode the number of groups; an empty result gives 0.
	 */
	private int repairVersionsInternal(boolean analyzeOnly) throws TeamRepositoryException {
		// configId, itemId => []
		Map<Key, List<RowData>> configs = new HashMap<>();

		// read all affected rows and group up by configs
		executeReadTxBlock(txMediator -> {
			try {
				try (QueryFetchRows rows = getVersionTable()
						.getVersionsWithIdenticalTimestamps(((RdbRepositoryDataMediator) txMediator).getTxConnection());) {
					while (rows.next()) {
						RowData data = new RowData();
						Object[] row = rows.currentRow();
						// Columns arrive as config id, item id, state id, item type DBID, created
						// timestamp and current flag; ids are strings parsed into UUIDs, and
						// numeric columns go through Number so any integral JDBC type is accepted.
						data.configId = UUID.valueOf((String) row[0]);
						data.itemId = UUID.valueOf((String) row[1]);
						data.stateId = UUID.valueOf((String) row[2]);
						data.itemTypeDbid = ((Number) row[3]).intValue();
						data.created = (Timestamp) row[4];
						data.isCurrent = ((Number) row[5]).intValue();

						// A new Key per row still finds the existing list because Key compares by
						// value, so rows of the same configuration and item land in one list.
						Key rowKey = new Key();
						rowKey.itemId = data.itemId;
						rowKey.configId = data.configId;
						if (!configs.containsKey(rowKey)) {
							configs.put(rowKey, new ArrayList<>());
						}
						List<RowData> keyRows = configs.get(rowKey);
						keyRows.add(data);
					}
				}
			} catch (SQLException e) {
				// Wrapping lets the checked SQLException leave the lambda as a
				// TeamRepositoryException.
				throw TeamRepositoryExceptionHelper.wrapException(e);
			}

			// The return value is unused; results go into the configs map captured by the lambda.
			return 0;
		});

		// dump all affected rows into information and depending on the size of
		// rows for
		// a key, call an appropriate method to do the repair
		int count = 0;
		for (Map.Entry<Key, List<RowData>> entry : configs.entrySet()) {
			Key key = entry.getKey();
			List<RowData> rows = entry.getValue();
			info("Processing ConfigId: %s, itemId: %s", key.configId, key.itemId);
			// Every row is logged with its state id, configuration and created time before any
			// change, leaving a record of the data as it was.
			rows.forEach(row -> info("\t %s", row));

			if (!analyzeOnly) {
				// Only pairs are handled; a group of one row or of three or more is logged and
				// marks the run as failed, but the remaining groups are still processed.
				switch (rows.size()) {
				case 2:
					count += repairVersionTimestamps_case2(key, rows);
					break;
				default:
					info("Failed to repair itemId: %s in ConfigId: %s", key.itemId, key.configId);
					repairFailed = true;
					break;
				}
			} else {
				// Assigned on each pass rather than added, so the result is the group count, e.g.
				// five groups yield 5.
				count = configs.size();
			}
		}

		return count;
	}

	/**
	 * If either row has isCurrent 2 the deleted-row repair runs, otherwise the timestamp shift.
	 * With both rows at 2 the deleted-row path is taken and fails for lack of a non-deleted row.
	 */
	private int repairVersionTimestamps_case2(Key key, List<RowData> rows) throws TeamRepositoryException {

		boolean deleted = false;
		for (RowData row : rows) {
			if (row.isCurrent == 2) {
				deleted = true;
				break;
			}
		}

		if (deleted) {
			// repair case 21
			return repairDeletedVersionWithIdenticalTimesatmp_case21(key, rows);
		}

		// repair case 22
		return repairForTwoVersionsWithIdenticalTimestamp_case22(key, rows);
	}

	/**
	 * Returns the count reported by deleteVersion, or 0 with repairFailed set when any check below
	 * fails.
	 */
	private int repairDeletedVersionWithIdenticalTimesatmp_case21(Key key, List<RowData> rows)
			throws TeamRepositoryException {
		// Case 21: one of the rows is a deleted version in the configuration.
		// The deleted version is removed, provided it is not the current one.

		RowData delVersion = null;
		RowData otherVersion = null;

		// When both rows have the same flag the later row wins the assignment, which is why
		// otherVersion is checked for null next.
		for (RowData row : rows) {
			if (row.isCurrent == 2) {
				delVersion = row;
			} else {
				otherVersion = row;
			}
		}

		if (otherVersion == null) {
			debug("case-21: Non deleted version is null for configuration %s. Cannot proceed with repair",
					key.configId);
			repairFailed = true;
			return 0;
		}

		// make sure we have a current stateId
		ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(rows.get(0).itemTypeDbid);
		IItemHandle handle = itemType.createItemHandle(rows.get(0).itemId, rows.get(0).stateId);
		// Reads the configuration's current state in a separate read transaction, taking the first
		// entry if several come back.
		UUID current = fetchCurrent((IConfigurationAwareItemHandle) handle, key.configId);
		if (current == null) {
			debug("case-21: Current version is null for item %s and configuration %s. Cannot proceed with repair", rows,
					key.configId);
			repairFailed = true;
			return 0;
		}

		// Deleting the row that holds the current state would remove the configuration's current
		// version, so that case is refused.
		if (delVersion.stateId.equals(current)) {
			debug("case-21: Deleted Version stateId matches with the Current Verison state for %s. Cannot proceed with repair",
					key.configId);
			repairFailed = true;
			return 0;
		}

		// Copied into a final local so the lambda can capture it.
		RowData deletedVersion = delVersion;
		// All identifying columns, including the created time and flag, are passed so
		// deleteVersion gets the exact row read earlier.
		int updatedCount = (Integer) executeWriteTxBlock(txMediator -> {
			Connection conn = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
			// remove the deleted version from the configuration
			return getVersionTable().deleteVersion(conn, deletedVersion.itemId, deletedVersion.stateId,
					deletedVersion.configId, deletedVersion.itemTypeDbid, deletedVersion.created,
					deletedVersion.isCurrent);
		});

		return updatedCount;
	}

	/**
	 * Returns the rows updated by the one-millisecond shift, or 0 with repairFailed set.
	 */
	private int repairForTwoVersionsWithIdenticalTimestamp_case22(Key key, List<RowData> rows)
			throws TeamRepositoryException {
		// Case:22 - at least one of the rows is current to the configuration
		// and the timestamps are identical. In that case we will move the
		// created timestamp of the non-current version back by one millisecond

		if (rows.get(0).isCurrent != 1 && rows.get(1).isCurrent != 1) {
			debug("case-22: The effected rows %s does not contain a current version in configuration %s. Cannot proceed with repair",
					rows, key.configId);
			repairFailed = true;
			return 0;
		}

		// If both rows are current, this loop finds no other row and the repair stops at the
		// check below.
		RowData nonCurrent = null;
		for (RowData row : rows) {
			if (row.isCurrent != 1) {
				nonCurrent = row;
				break;
			}
		}

		if (nonCurrent == null) {
			debug("case-22: The effected rows %s does not contain a non current version in configuration %s. Cannot proceed with repair",
					rows, key.configId);
			repairFailed = true;
			return 0;
		}

		int rowsUpdated = 0;

		// E.g. a created time of 1000 ms becomes 999 ms; only the non-current row moves, so the
		// current row keeps its timestamp and the pair no longer ties.
		Timestamp newTimestamp = new Timestamp(nonCurrent.created.getTime() - 1);
		RowData nonCurrentItem = nonCurrent;
		// first check if some baselines are there in this configuration
		// between the new and the old timestamp
		if (doesBaselineExistBetweenTimestamps(key.configId, newTimestamp, nonCurrent.created) == false) {
			// just push back by one
			rowsUpdated += (Integer) executeWriteTxBlock(txMediator -> {
				Connection conn = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
				// check that no other version of the item exists at the new timestamp
				boolean doesVersionExist = getVersionTable()
						.doesVersionExistWithGivenTimestampInConfiguration(conn, nonCurrentItem.itemId,
								newTimestamp, key.configId);
				// Returning 0 leaves the row unchanged and, through the check below, marks the run
				// failed.
				if (doesVersionExist) {
					return 0;
				}
				// The old created value and flag are passed with the ids to identify the row, and
				// newTimestamp is the value written.
				return getVersionTable().updateVersion(conn, newTimestamp, nonCurrentItem.itemId,
						nonCurrentItem.stateId, key.configId, nonCurrentItem.itemTypeDbid, nonCurrentItem.created,
						nonCurrentItem.isCurrent);
			});
		}

		// Zero covers both a found baseline and a clashing version, so this one message names both
		// causes.
		if (rowsUpdated == 0) {
			log.info("Failed to update. A baseline or another version of the item exist at the new timestamp that one of the item version was being updated to"); //$NON-NLS-1$
			repairFailed = true;
		}

		return rowsUpdated;
	}

	/**
	 * True when the query yields at least one matching configuration; only the first result is
	 * checked.
	 */
	private boolean doesBaselineExistBetweenTimestamps(UUID configId, Timestamp start, Timestamp end)
			throws TeamRepositoryException {
		// The configuration handle is built from its id with no state id and serves as the parent
		// argument of the query.
		EClass configEClass = ItemUtil.getEClass("Configuration", "com.ibm.team.vvc");
		ItemHandle configHandle = ItemUtil.createItemHandle(configEClass, configId, null);
		IItemQueryResult queryResult = getServerQueryService().queryItems(
				getItemQueryToCheckIfBaselineExistsBetweenTimestamps(), new Object[] { configHandle, start, end });
		if (queryResult.hasNext()) {
			return true;
		}
		return false;
	}

	private IItemQuery getItemQueryToCheckIfBaselineExistsBetweenTimestamps() {
		BaseConfigurationQueryModel.ConfigurationQueryModel configurationModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		// Matches configurations whose parent is the given handle, whose type is 1 or 5, and whose
		// creation time is after start and at or before end. Arguments bind in order: parent,
		// start, end. With start 999 and end 1000, one created at 1000 matches, one at 999 does
		// not.
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(configurationModel);
		// @formatter:off
		IPredicate predicate = configurationModel.parent()._eq(query.newItemHandleArg())
				._and(configurationModel.type()._eq(1)._or(configurationModel.type()
						._eq(5)))
						._and(configurationModel.creationTime()._gt(query.newDateTimeArg())._and(
								configurationModel.creationTime()._ltOrEq(query.newDateTimeArg())));
		// @formatter:on

		query.filter(predicate);
		return query;
	}

	/**
	 *
	 * @return null if it is not found, otherwise the stateId is returned
	 */
	private UUID fetchCurrent(IConfigurationAwareItemHandle handle, UUID configId) throws TeamRepositoryException {
		// A null or empty list gives null, and the first state is used when there are several.
		return executeReadTxBlock(txMediator -> {
			List<UUID> currents = getVersionTable()
					.getCurrentVersionStates(((RdbRepositoryDataMediator) txMediator).getTxConnection(), handle,
							configId);
			return currents != null && currents.size() > 0 ? currents.get(0) : null;
		});
	}

	private <T> T executeReadTxBlock(IRepositoryRunnable<T> txblock) throws TeamRepositoryException {
		// True selects a read transaction; the result is cast unchecked to the caller's type.
		return (T) internalTxnService.runInTransaction(true, txblock);
	}

	private <T> T executeWriteTxBlock(IRepositoryRunnable<T> txblock) throws TeamRepositoryException {
		// False selects a write transaction; callers cast the result to Integer, so each block
		// must return one.
		return (T) internalTxnService.runInTransaction(false, txblock);
	}

	// The logging methods only format the message when the corresponding
	// log level is enabled.
	protected void debug(String format, Object... args) {
		if (log.isDebugEnabled()) {
			String msg = String.format(format, args);
			log.debug(msg);
		}
	}

	protected void info(String format, Object... args) {
		if (log.isInfoEnabled()) {
			String msg = String.format(format, args);
			log.info(msg);
		}
	}

	protected void warn(String format, Object... args) {
		if (log.isWarnEnabled()) {
			String msg = String.format(format, args);
			log.warn(msg);
		}
	}

	protected void error(String format, Object... args) {
		if (log.isErrorEnabled()) {
			String msg = String.format(format, args);
			log.error(msg);
		}
	}

	/**
	 * Fetched from the service on each use rather than cached.
	 */
	private VersionTable getVersionTable() throws InternalRepositoryException {
		return cmpms.getVersionTable();
	}

	/**
	 * One fetched version row; the repair methods treat isCurrent 1 as current and 2 as deleted.
	 * toString leaves out item id, type and flag.
	 */
	private static class RowData {
		public UUID itemId;
		public UUID stateId;
		public UUID configId;
		public int isCurrent;
		public int itemTypeDbid;
		public Timestamp created;

		@Override
		public String toString() {
			return String.format("StateId: %s, ConfigId: %s, Created: %s", stateId, configId, created);
		}
	}

	/**
	 * Null-tolerant value equality over both ids lets HashMap lookups match keys built from
	 * separate rows; hashCode is 31*(31+hash(configId))+hash(itemId), with a null id counting as
	 * 0.
	 */
	private static class Key {
		public UUID configId;
		public UUID itemId;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((configId == null) ? 0 : configId.hashCode());
			result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (configId == null) {
				if (other.configId != null){
					return false;
				}
			} else if (!configId.equals(other.configId)){
				return false;
			}
			if (itemId == null) {
				if (other.itemId != null){
					return false;
				}
			} else if (!itemId.equals(other.itemId)){
				return false;
			}
			return true;
		}
	}
}
